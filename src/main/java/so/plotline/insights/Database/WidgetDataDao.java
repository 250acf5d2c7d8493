/*
 * Room DAO for cached widget rows keyed by client element ID: insert rows, clear the whole table,
 * and read a single row.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface WidgetDataDao {

    @Insert
    void insert(WidgetData... widgetData);

    @Query("DELETE FROM widget_data")
    void deleteAll();

    @Query("SELECT * FROM widget_data where clientElementId = :clientElementId LIMIT 1")
    WidgetData getWidgetData(String clientElementId);
}
