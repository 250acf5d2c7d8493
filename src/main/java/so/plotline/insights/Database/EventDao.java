/*
 * Room queries on the events table by event name: insert new rows, read one row or several, and
 * overwrite the count, last use and timestamps of an existing row.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {

    @Insert
    void insert(EventEntity... events);

    /**
     * The update changes nothing when no row has that name, so a name's first occurrence has to go
     * through insert instead.
     */
    @Query("UPDATE events SET count = :eventCount, last_used = :lastUsedTime, timestamps = :timestamps WHERE eventName = :eventName")
    void updateEvent(String eventName, Integer eventCount, Long lastUsedTime, String timestamps);

    @Query("SELECT * FROM events where eventName = :eventName LIMIT 1")
    EventEntity getEvent(String eventName);

    @Query("SELECT * FROM events where eventName IN (:eventNameValues)")
    List<EventEntity> getEvents(List<String> eventNameValues);
}
