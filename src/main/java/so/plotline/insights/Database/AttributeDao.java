/*
 * Room access to the attributes table: an insert with an existing name replaces that row, and a
 * lookup returns every row whose name is in the list.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AttributeEntity... attributes);

    @Query("SELECT * FROM attributes where name IN (:names)")
    List<AttributeEntity> getByNames(List<String> names);
}
