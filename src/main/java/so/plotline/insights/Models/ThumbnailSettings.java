/*
 * Settings for story thumbnails, read from a JSON object in which every key is optional and an
 * absent key keeps the default shown. The title styles are parsed with Styles, and their isValid
 * is not checked here.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThumbnailSettings {
    public String unseenBorderUrl = "";
    public String seenBorderUrl = "";
    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE";
    public String loadingUrl = "";
    public String closeButtonUrl = "";
    public int[] padding = new int[4];
    public Styles storyTitleStyle = new Styles();
    public Styles slideTitleStyle = new Styles();
    /**
     * Plain ints taken as given from the JSON, with 54, 61 and 16 as the defaults.
     */
    public int thumbnailSize = 54;
    public int borderSize = 61;
    public int interStorySpacing = 16;

    public ThumbnailSettings(JSONObject stylesObject) {
        // One try covers every read, so the first failing key stops the rest, leaving earlier
        // fields as read and later ones at their defaults.
        try {
            if (stylesObject.has("unseenBorderUrl"))
                unseenBorderUrl = stylesObject.getString("unseenBorderUrl");
            if (stylesObject.has("seenBorderUrl"))
                seenBorderUrl = stylesObject.getString("seenBorderUrl");
            if (stylesObject.has("thumbnailType"))
                thumbnailType = stylesObject.getString("thumbnailType");
            if (stylesObject.has("closeButtonUrl"))
                closeButtonUrl = stylesObject.getString("closeButtonUrl");
            if (stylesObject.has("loadingUrl"))
                loadingUrl = stylesObject.getString("loadingUrl");
            if (stylesObject.has("padding")) {
                JSONArray paddings = stylesObject.getJSONArray("padding");
                // Copied by position into four slots; a shorter array leaves the remaining slots
                // at 0.
                padding = new int[4];
                for (int i=0; i<paddings.length(); i++)
                    padding[i] = paddings.getInt(i);
            }
            if (stylesObject.has("storyTitleStyle"))
                storyTitleStyle = new Styles(stylesObject.getJSONObject("storyTitleStyle"));
            if (stylesObject.has("slideTitleStyle"))
                slideTitleStyle = new Styles(stylesObject.getJSONObject("slideTitleStyle"));

            if (stylesObject.has("thumbnailSize"))
                thumbnailSize = stylesObject.getInt("thumbnailSize");
            if (stylesObject.has("borderSize"))
                borderSize = stylesObject.getInt("borderSize");
            if (stylesObject.has("interStorySpacing"))
                interStorySpacing = stylesObject.getInt("interStorySpacing");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps every default, including empty title Styles whose isValid is false.
     */
    public ThumbnailSettings() {}
}
