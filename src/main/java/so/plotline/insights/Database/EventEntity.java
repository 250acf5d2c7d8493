package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Keyed by event name, so each event has one row holding its count, first and last use, and fire
 * times.
 */
@Entity(tableName = "events")
public class EventEntity {

    // Event name, used as the unique key
    @NonNull
    @PrimaryKey
    public String eventName;

    @ColumnInfo(name = "count")
    public Integer count;

    @ColumnInfo(name = "first_used")
    public Long firstUsed;

    @ColumnInfo(name = "last_used")
    public Long lastUsed;

    // JSON array of the times the event fired
    public String timestamps;

    @ColumnInfo(name = "properties")
    public String payload;
}
