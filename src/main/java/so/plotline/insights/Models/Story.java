/*
 * Parses stories, with their user filters and slides, from JSON and keeps the source object so
 * toString can return it.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {
    public Boolean isValid = false;
    public String storyId;
    public String thumbnailImg;
    public String storyTitle = "";
    public List<Condition> userFilters = new ArrayList<>();
    public List<Slide> slides = new ArrayList<>();
    public JSONObject rawJson = new JSONObject();

    public Story(JSONObject story) {
        try {
            // Set first, so toString returns the input JSON even when a later read fails.
            rawJson = story;
            storyId = story.getString("storyId");
            thumbnailImg = story.getString("thumbnailImg");
            storyTitle = story.getString("storyTitle");
            userFilters = Condition.parseConditions(story.getJSONArray("userFilters"));
            slides = Slide.parseSlides(story.getJSONArray("slidesData"));
            // Valid only if every key was read; invalid slides were already dropped, so a valid
            // story can have fewer slides than its JSON, or none.
            isValid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the valid stories, in input order.
     */
    public static List<Story> parseStories(JSONArray storiesData) {
        List<Story> stories = new ArrayList<>();
        for (int i=0; i<storiesData.length(); i++) {
            try {
                JSONObject storyData = storiesData.getJSONObject(i);
                Story story = new Story(storyData);
                if (story.isValid) stories.add(story);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stories;
    }

    @NonNull
    @Override
    public String toString() {
        // Serializes the stored input object, so later changes to the parsed fields do not appear
        // here.
        return rawJson.toString();
    }
}
