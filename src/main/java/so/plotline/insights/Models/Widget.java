/*
 * Builds a widget campaign from JSON on top of the common Campaign parsing. It forces type to
 * "WIDGET" and takes its id from "widgetId" when that key is present. widgetType decides which
 * payload is parsed: a single Step for "DEFAULT" or a StoryContent for "STORIES".
 */
package so.plotline.insights.Models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends Campaign {
    public Step widgetStep;
    public StoryContent content = new StoryContent();

    public String widgetType = "DEFAULT"; // default cant be null
    public String clientElementId;
    public Long ttl = 86400000L; // TTL in Milliseconds; default is 24 hrs

    public Widget(JSONObject campaignJson) {
        super(campaignJson);
        try {
            type = "WIDGET";

            if (campaignJson.has("widgetId")) campaignId = campaignJson.getString("widgetId");
            // clientElementId is required. If it is missing, the JSONException skips every later
            // statement, leaving widgetType "DEFAULT", ttl at 24 hours and widgetStep null.
            clientElementId = campaignJson.getString("clientElementId");

            if (campaignJson.has("userFilters"))  userFilters = Condition.parseConditions(campaignJson.getJSONArray("userFilters"));
            else userFilters = new ArrayList<>();

            if (campaignJson.has("widgetType")) widgetType = campaignJson.getString("widgetType");
            if (campaignJson.has("ttl")) ttl = campaignJson.getLong("ttl");

            // Any other widgetType leaves widgetStep null and content as the empty default
            // StoryContent.
            switch (widgetType) {
                case "DEFAULT": {
                    widgetStep = new Step(campaignJson.getJSONObject("widgetStep"));
                    break;
                }
                case "STORIES":
                    content = new StoryContent(campaignJson.getJSONObject("content"));
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
