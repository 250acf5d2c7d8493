/*
 * Room entity for the `storyview` table, one row per story ID, recording the last slide index
 * viewed and when that row was last written.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "storyview")
public class StoryView {
    @PrimaryKey
    @NonNull
    public String storyId;

    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;

    public Long lastUpdated;
}
