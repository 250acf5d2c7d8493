package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attributes")
public class AttributeEntity {

    // Attribute name, used as the unique key
    @NonNull
    @PrimaryKey
    public String name;

    /**
     * May be null, unlike the name.
     */
    public String value;
}
