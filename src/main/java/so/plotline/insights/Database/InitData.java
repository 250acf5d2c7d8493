package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

// last init answer of the server
@Entity(tableName = "init_data")
public class InitData {
    /**
     * Ids grow with each insert; getLast reads the highest one.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String initData;
}
