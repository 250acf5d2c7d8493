/*
 * Stores and reads cached widget payloads in the Room table widget_data, one row per
 * clientElementId holding a text payload and an optional timestamp. Each operation shares the one
 * RoomDatabase held in __db: inserts go through a precompiled insertion adapter, deletes through a
 * reusable shared statement, and lookups build a pooled query that is mapped into a WidgetData.
 * Writes run inside a transaction, so either all of their rows change or none do.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WidgetDataDaoImpl implements WidgetDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WidgetData> __insertionAdapterOfWidgetData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WidgetDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the three placeholders in the order of the column list. With OR ABORT, a constraint
    // conflict throws, and insert then skips setTransactionSuccessful, so the whole batch rolls
    // back.
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // Null fields are bound as SQL NULL rather than skipped, so every placeholder always gets
        // a value.
        if (value.clientElementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientElementId);
        }
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.data);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    // Compiled once and handed out through acquire and release, so repeated deleteAll calls reuse
    // the same statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM widget_data";
        return _query;
      }
    };
  }

  @Override
  public void insert(final WidgetData... widgetData) {
    // Room check that throws if this blocking call runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetData.insert(widgetData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction opens and is released in the finally block
    // after endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public WidgetData getWidgetData(String clientElementId) {
    // LIMIT 1 returns at most one row. A null id binds NULL, and NULL never matches with =, so
    // that lookup yields null.
    final String _sql = "SELECT * FROM widget_data where clientElementId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientElementId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientElementId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are found by name and throw if missing. The payload is read from widgetData into
      // the data field.
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final WidgetData _result;
      if(_cursor.moveToFirst()) {
        _result = new WidgetData();
        _result.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _result.data = _cursor.getString(_cursorIndexOfData);
        // getLong would turn NULL into 0, so the null check keeps a missing timestamp as null.
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        // No matching row gives null rather than an empty object.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to Room's pool on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
