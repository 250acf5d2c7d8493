/*
 * Loads the last viewed slide index for a list of stories off the main thread and hands the result
 * to a listener as a map keyed by story ID. `doInBackground` queries all requested IDs in one DAO
 * call, and `onPostExecute` passes the map, which is never null, to the listener.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class StoryViewDataLoader extends AsyncTask<Void, Void, Map<String, Integer>> {

    public final List<Story> stories;
    public final StoryViewDataListener listener;

    /**
     * Constructor to give us the list of stories we need to load last viewed slide indices of
     */
    public StoryViewDataLoader(List<Story> stories, StoryViewDataListener storyViewDataListener) {
        super();
        this.stories = stories;
        listener = storyViewDataListener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        try {
            List<String> requestedStoryIds = new ArrayList<>();
            // Adds one ID for each story; a story with a null ID adds a null entry, which matches
            // no row.
            for (Story story : stories) { requestedStoryIds.add(story.storyId); }
            UserDatabase db = Plotline.getInstance().getDb();
            List<StoryView> storyViews = db.storyViewDao().getStoryViews(requestedStoryIds);
            if (storyViews == null) {
                return new HashMap<>();
            }

            // put into a map with key as storyId and value as lastViewedSlideIndex
            Map<String, Integer> returnMap = new HashMap<>();
            for (StoryView storyView : storyViews) {
                // Stories with no stored row are left out of the map, while a stored NULL index
                // appears as a key mapped to null.
                returnMap.put(storyView.storyId, storyView.lastViewedSlideIndex);
            }

            return returnMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    @Override
    public void onPostExecute(Map<String, Integer> storyViewData) {
        super.onPostExecute(storyViewData);
        // Runs on the main thread after the background work; with no listener the result is
        // dropped.
        if (listener != null) {
            listener.onStoryViewDataLoaded(storyViewData);
        }
    }

    public interface StoryViewDataListener {
        void onStoryViewDataLoaded(Map<String, Integer> storyViewData);
    }
}
