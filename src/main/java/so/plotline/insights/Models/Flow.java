/*
 * A Campaign that describes a flow tied to a client element. The parent constructor first parses
 * the optional campaign keys. This constructor then sets the type to FLOW and reads triggerEvents,
 * flowId, flowType, clientElementId and userFilters as required keys. The flowId becomes
 * campaignId.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.EventLogger;

public class Flow extends Campaign {
    public String flowType;
    public Boolean shouldSendOnlyTrue = false;
    public String clientElementId;
    public String clientFragmentId = "";
    public String journeyId;
    public JSONArray marginFilter;


    public Flow(JSONObject elementData) {
        super(elementData);

        try {
            // Set before any key is read, so the type is FLOW even if parsing fails later.
            this.type = "FLOW";
            // This overwrites the value the parent may have set, and it throws when the key is
            // missing.
            this.triggerEvents = EventLogger.toStringList(elementData.getJSONArray("triggerEvents"));
            this.campaignId = elementData.getString("flowId");
            this.flowType = elementData.getString("flowType");
            this.clientElementId = elementData.getString("clientElementId");

            if (elementData.has("clientFragmentId")) {
                this.clientFragmentId = elementData.getString("clientFragmentId");
            }

            if (elementData.has("journeyId")) {
                this.journeyId = elementData.getString("journeyId");
            }

            if (elementData.has("shouldSendOnlyTrue")) {
                this.shouldSendOnlyTrue = elementData.getBoolean("shouldSendOnlyTrue");
            }

            // Required here though optional in Campaign; if the key is missing, the exception also
            // skips marginFilter.
            this.userFilters = Condition.parseConditions(elementData.getJSONArray("userFilters"));

            if (elementData.has("marginFilter")) {
                this.marginFilter = elementData.getJSONArray("marginFilter");
            }

        } catch (JSONException e) {
            // The exception is only printed, so a failed parse still leaves a Flow with its
            // defaults and any values read before the failure.
            e.printStackTrace();
        }
    }

}
