/*
 * Keeps parsed journeys by ID, together with an index from each trigger event to the IDs of the
 * journeys it starts. loadJourneys fills both maps from a JSON array, and removeJourney takes a
 * journey's ID back out of the event index.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class JourneyManager {
    // Keep journeys in a map by journey ID
    public Map<String, Journey> journeys = new HashMap<>();
    // Have a structure to keep track of all journeys each event triggers
    public Map<String, Set<String>> journeyIdsByEvent = new HashMap<>();

    /**
     * Only the event-index sets lose the ID; the journey stays in journeys, and emptied sets
     * remain as keys.
     */
    public void removeJourney(String journeyId) {
        if (journeyId == null || !journeys.containsKey(journeyId)) return;
        Journey journey = journeys.get(journeyId);
        if (journey == null || journey.triggerEvents == null) return;
        for (String triggerEvent: journey.triggerEvents) {
            if (journeyIdsByEvent.containsKey(triggerEvent)) {
                if (journeyIdsByEvent.get(triggerEvent).contains(journeyId)) {
                    journeyIdsByEvent.get(triggerEvent).remove(journeyId);
                }
            }
        }
    }

    public void loadJourneys(JSONArray journeyObjects) {
        for (int i=0; i< journeyObjects.length(); i++) {
            try {
                Journey j = new Journey(journeyObjects.getJSONObject(i));
                // Entries with a null ID, triggers or filters, or with an empty ID, are skipped; a
                // parse error skips only that element.
                if (j.campaignId == null || j.triggerEvents == null || j.userFilters == null || j.campaignId.equals("")) continue;

                journeys.put(j.campaignId, j);
                for (String triggerEvent: j.triggerEvents) {
                    // A set is created the first time an event is seen; repeated events or IDs
                    // collapse into a single set entry.
                    if (!journeyIdsByEvent.containsKey(triggerEvent))
                        journeyIdsByEvent.put(triggerEvent, new HashSet<String>());
                    journeyIdsByEvent.get(triggerEvent).add(j.campaignId);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
