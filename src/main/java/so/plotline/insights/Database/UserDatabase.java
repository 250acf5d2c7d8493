/*
 * Room database, version 4, with tables for events, attributes, widget data, init answers and
 * story views. Room generates the attribute and init daos, while the other three are hand-written
 * implementations, and a new one is built on each call.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {EventEntity.class, AttributeEntity.class, WidgetData.class, InitData.class, StoryView.class}, version = 4)
public abstract class UserDatabase extends RoomDatabase {

    public abstract AttributeDao attributeDao();

    public abstract InitDataDao initDataDao();

    // these daos are written by hand
    public EventDao eventDao() {
        return new EventDaoImpl(this);
    }

    public StoryViewDao storyViewDao() {
        return new StoryViewDaoImpl(this);
    }

    public WidgetDataDao widgetDataDao() {
        return new WidgetDataDaoImpl(this);
    }
}
