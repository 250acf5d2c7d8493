/*
 * Builds a study campaign from JSON after the Campaign constructor runs, setting the type to STUDY
 * and then the trigger events, the user filters and the ID from studyId.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.EventLogger;

public class Study extends Campaign {
    public Study(JSONObject studyData) {
        super(studyData);
        try {
            this.type = "STUDY";
            // A missing key ends the reads, so a failed userFilters read also leaves campaignId
            // unread here.
            this.triggerEvents = EventLogger.toStringList(studyData.getJSONArray("triggerEvents"));
            this.userFilters = Condition.parseConditions(studyData.getJSONArray("userFilters"));
            this.campaignId = studyData.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
