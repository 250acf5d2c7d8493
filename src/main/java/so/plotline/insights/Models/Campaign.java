/*
 * Turns a campaign's JSON into its trigger events, user filters and user attributes, and keeps the
 * raw JSON for later use. Each key is optional. checkEligibility runs an EligibilityChecker on the
 * AsyncTask thread pool and reports through the callback.
 */
package so.plotline.insights.Models;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityChecker;
import so.plotline.insights.Helpers.EventLogger;

public class Campaign {
    public String campaignId = "";
    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Stays null when the JSON has no "userFilters", unlike the list fields, which default to
     * empty.
     */
    public List<Condition> userFilters;
    public List<String> userAttributes = new ArrayList<>();
    public String type = "";
    public JSONObject json = null;

    public Campaign(JSONObject campaignJson) {
        this.json = campaignJson;
        try {
            if (campaignJson.has("triggerEvents")) {
                this.triggerEvents = EventLogger.toStringList(campaignJson.getJSONArray("triggerEvents"));
            }
            if (campaignJson.has("userFilters")) {
                this.userFilters = Condition.parseConditions(campaignJson.getJSONArray("userFilters"));
            }

            if (campaignJson.has("userAttributes")) {
                this.userAttributes = EventLogger.toStringList(campaignJson.getJSONArray("userAttributes"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        // Returns at once, and results arrive later through the callback.
        new EligibilityChecker(campaigns, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
