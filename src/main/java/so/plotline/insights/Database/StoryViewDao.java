/*
 * Room DAO for `storyview` rows: insert new rows, overwrite one story's slide index and update
 * time, and read one or several rows by story ID.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {

    @Insert
    void insert(StoryView... storyViews);

    /**
     * Changes both columns of the row whose `storyId` matches and leaves the table alone when no
     * row matches.
     */
    @Query("UPDATE storyview SET last_viewed_slide_index = :lastViewedSlideIndex, lastUpdated = :lastUpdated  WHERE storyId = :storyId")
    void updateLastViewed(String storyId, Integer lastViewedSlideIndex, Long lastUpdated);

    @Query("SELECT * FROM storyview where storyId = :storyId LIMIT 1")
    StoryView getStoryView(String storyId);

    @Query("SELECT * FROM storyview where storyId IN (:storyIdList)")
    List<StoryView> getStoryViews(List<String> storyIdList);
}
