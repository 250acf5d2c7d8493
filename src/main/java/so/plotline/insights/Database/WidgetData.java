package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Entity of a widget and some related data
 */
@Entity(tableName = "widget_data")
public class WidgetData {
    /**
     * One row per clientElementId. data holds a JSON array of every saved widget for that element.
     */
    @PrimaryKey
    @NonNull
    public String clientElementId;

    @ColumnInfo(name = "widgetData")
    public String data;

    public Long lastUpdated;
}
