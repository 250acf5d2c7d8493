package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds parsed campaigns keyed by id, plus a reverse index from trigger event name to campaign
 * ids. Loading again adds to both maps and never clears them, so an id seen before is overwritten
 * in campaigns but keeps its old trigger entries.
 */
public class CampaignStore {
    // Map of Campaigns by Id
    public Map<String, Study> campaigns = new HashMap<>();

    // Map of Campaign Ids by Trigger event
    public Map<String, Set<String>> campaignIdsByTrigger = new HashMap<>();

    // From Raw survey JsonArray data, parses each of them to Surveys, and stores them in campaigns and campaignIdsByTrigger
    public void loadCampaigns(JSONArray surveyRawData) {
        for (int i = 0; i < surveyRawData.length(); i++) {
            try {
                JSONObject campaignJson = surveyRawData.getJSONObject(i);
                Study campaign = new Study(campaignJson);

                // Entries with no id, trigger events or user filters, or with an empty id, are
                // left out of both maps.
                if (campaign.campaignId == null || campaign.triggerEvents == null || campaign.userFilters == null || campaign.campaignId.equals("")) {
                    continue;
                }

                // Load campaign into ID to usecase model
                campaigns.put(campaign.campaignId, campaign);

                // Load trigger event name to usecase map for easy lookup
                for (String triggerEvent : campaign.triggerEvents) {
                    // Ids go into a set, so a campaign listing the same trigger twice is indexed
                    // once.
                    if (!campaignIdsByTrigger.containsKey(triggerEvent)) {
                        campaignIdsByTrigger.put(triggerEvent, new HashSet<String>());
                    }
                    Set<String> campaignSet = campaignIdsByTrigger.get(triggerEvent);
                    campaignSet.add(campaign.campaignId);
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, and the remaining entries still load.
                e.printStackTrace();
            }
        }
    }
}
