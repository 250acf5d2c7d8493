/*
 * Records how far a story has been viewed, off the main thread. The first view inserts a row
 * stamped with the current time. After that the index only moves forward: stored 2 and new 3
 * updates the row, while new 1 or a null index on either side leaves it unchanged.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Plotline;

public class StoryViewSaveTask extends AsyncTask<Void, Void, Void> {
    public String storyId;
    public Integer lastViewedSlideIndex;

    public StoryViewSaveTask(String storyId, Integer lastViewedSlideIndex) {
        this.storyId = storyId;
        this.lastViewedSlideIndex = lastViewedSlideIndex;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        // Does nothing if the database has not been set up yet.
        if (plotline.getDb() == null) return null;

        try {
            UserDatabase db = plotline.getDb();
            StoryViewDao storyViewDao = db.storyViewDao();
            StoryView storyView = storyViewDao.getStoryView(storyId);
            // If story was never viewed before
            if (storyView == null) {
                // The null check only covers the case where no row exists, so an insert here does
                // not hit the primary-key abort.
                storyView = new StoryView();
                storyView.storyId = storyId;
                storyView.lastViewedSlideIndex = lastViewedSlideIndex;
                storyView.lastUpdated = System.currentTimeMillis();
                storyViewDao.insert(storyView);
            }
            else {
                // if story's last viewed index is lesser than current updated index, save it
                if (lastViewedSlideIndex != null && storyView.lastViewedSlideIndex != null && lastViewedSlideIndex > storyView.lastViewedSlideIndex) {
                    storyViewDao.updateLastViewed(storyId, lastViewedSlideIndex, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            // DAO errors are printed and ignored; the task returns no result either way.
            e.printStackTrace();
        }

        return null;
    }
}
