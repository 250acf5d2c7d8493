/*
 * Builds a journey campaign from JSON after the Campaign constructor runs, setting the type to
 * JOURNEY and then the trigger events, the ID from journeyId and the user filters.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.EventLogger;

public class Journey extends Campaign {
    public Journey(JSONObject journeyData) {
        super(journeyData);
        // A missing key ends the reads, so the fields after it are not set here; the error is only
        // printed.
        try {
            this.type = "JOURNEY";
            this.triggerEvents = EventLogger.toStringList(journeyData.getJSONArray("triggerEvents"));
            this.campaignId = journeyData.getString("journeyId");
            this.userFilters = Condition.parseConditions(journeyData.getJSONArray("userFilters"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
