/*
 * Parses a stories payload into a list of Story objects plus thumbnail settings, with hasStories
 * marking usable content. The no-argument form is an empty instance with no stories.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryContent {
    public List<Story> stories = new ArrayList<>();
    public ThumbnailSettings settings = new ThumbnailSettings();
    public boolean hasStories = false;

    public StoryContent() { }

    public StoryContent(JSONObject json) {
        try {
            if (json.has("storiesData") && json.has("storySettings")) {
                stories = Story.parseStories(json.getJSONArray("storiesData"));
                settings = new ThumbnailSettings(json.getJSONObject("storySettings"));
                // hasStories stays false when either key is absent or the list is empty. It also
                // stays false when the settings parse throws after the stories were already
                // assigned.
                if (stories.size() > 0) {
                    hasStories = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
