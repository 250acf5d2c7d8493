/*
 * Room access to cached init answers: insert one, delete all, and read the row with the highest
 * id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {

    @Insert
    void insert(InitData initData);

    @Query("DELETE FROM init_data")
    void deleteAll();

    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    InitData getLast();
}
