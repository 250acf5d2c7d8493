/*
 * Persists and reads rows of the `events` table through Room's SQLite layer: one name-keyed row
 * per event holding a count, first and last use times, a timestamps string and a properties
 * string. The constructor builds two reusable statements, an insert adapter and a parameterised
 * UPDATE, on the shared database. The write methods run inside a transaction. Both read methods
 * copy every column of each matching row into new `EventEntity` objects and close the cursor and
 * return the query before they exit.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
	/**
	 * Database that every statement and query in this DAO runs against; the same instance is
	 * handed to both statement helpers.
	 */
	public final RoomDatabase __db;

	/**
	 * Builds the INSERT once and binds each `EventEntity` into it, field by field, in column
	 * order.
	 */
	public final EntityInsertionAdapter __insertionAdapterOfEventEntity;

	/**
	 * One UPDATE statement reused across calls; `acquire` and `release` must be paired so it can
	 * be handed out again.
	 */
	public final SharedSQLiteStatement __updateStatement;

	public EventDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
			@Override
			public String createQuery() {
				// OR ABORT makes a row that breaks a key or constraint fail the statement with an
				// exception instead of replacing the stored row.
				return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, EventEntity value) {
				// Positions 1 to 6 follow the column list above, so reordering either side
				// silently writes values into the wrong columns; the Java field `payload` is
				// stored in the `properties` column.
				if (value.eventName == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.eventName);
				}

				if (value.count == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindLong(2, value.count);
				}

				if (value.firstUsed == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindLong(3, value.firstUsed);
				}

				if (value.lastUsed == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindLong(4, value.lastUsed);
				}

				if (value.timestamps == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.timestamps);
				}

				if (value.payload == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.payload);
				}
			}
		};
		this.__updateStatement = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// SET columns come before the WHERE key, so the event name is bound last at
				// position 4.
				final String _query = "UPDATE events SET count = ?, last_used = ?, timestamps = ? WHERE eventName = ?";
				return _query;
			}
		};
	}

	@Override
	public void insert(final EventEntity... events) {
		__db.assertNotSuspendingTransaction();
		// Wrapping the whole array in one transaction means a failure on any element rolls back
		// the ones already inserted.
		__db.beginTransaction();
		try {
			__insertionAdapterOfEventEntity.insert(events);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void updateEvent(String eventName, Integer eventCount, Long lastUsedTime,
			String timestamps) {
		__db.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = __updateStatement.acquire();
		// Each null argument is bound as SQL NULL; a null `eventName` matches no row because `=
		// NULL` is never true, so nothing is updated.
		int _argIndex = 1;
		if (eventCount == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindLong(_argIndex, eventCount);
		}
		_argIndex = 2;
		if (lastUsedTime == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindLong(_argIndex, lastUsedTime);
		}
		_argIndex = 3;
		if (timestamps == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindString(_argIndex, timestamps);
		}
		_argIndex = 4;
		if (eventName == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindString(_argIndex, eventName);
		}
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			// Released in `finally` after the transaction ends, so the shared statement goes back
			// to the pool even when the update throws.
			__updateStatement.release(_stmt);
		}
	}

	@Override
	public EventEntity getEvent(String eventName) {
		// Event names are looked up by equality and at most one row is read.
		final String _sql = "SELECT * FROM events where eventName = ? LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (eventName == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, eventName);
		}
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false);
		try {
			// Column positions are resolved by name once, before any row is read, and a missing
			// column throws rather than reading the wrong slot.
			final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
			final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
			final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
			final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
			final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
			final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
			final EventEntity _result;
			// No matching row gives null rather than an empty entity.
			if(_cursor.moveToFirst()) {
				_result = new EventEntity();
				_result.eventName = _cursor.getString(_cursorIndexOfEventName);
				// Count and both times are boxed, so a NULL column stays null instead of becoming
				// 0.
				if (_cursor.isNull(_cursorIndexOfCount)) {
					_result.count = null;
				} else {
					_result.count = _cursor.getInt(_cursorIndexOfCount);
				}
				if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
					_result.firstUsed = null;
				} else {
					_result.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
				}
				if (_cursor.isNull(_cursorIndexOfLastUsed)) {
					_result.lastUsed = null;
				} else {
					_result.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
				}
				_result.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
				_result.payload = _cursor.getString(_cursorIndexOfPayload);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			// Returns the pooled query object; it must not be touched after this point.
			_statement.release();
		}
	}

	@Override
	public List<EventEntity> getEvents(List<String> eventNameValues) {
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT * FROM events where eventName IN (");
		final int _inputSize = eventNameValues.size();
		// One placeholder per list entry, for example three names give `IN (?,?,?)`; a null list
		// throws at `size()` before any query is built.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		// Binding starts at 1 and advances in list order to match the placeholders; repeated names
		// still return each stored row once, and the rows come back in no guaranteed order because
		// there is no ORDER BY.
		for (String _item : eventNameValues) {
			if (_item == null) {
				_statement.bindNull(_argIndex);
			} else {
				_statement.bindString(_argIndex, _item);
			}
			_argIndex++;
		}
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false);
		try {
			final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
			final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
			final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
			final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
			final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
			final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
			// Sized from the cursor's row count, so the list needs no resizing while rows are
			// added.
			final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final EventEntity _item_1;
				_item_1 = new EventEntity();
				_item_1.eventName = _cursor.getString(_cursorIndexOfEventName);
				if (_cursor.isNull(_cursorIndexOfCount)) {
					_item_1.count = null;
				} else {
					_item_1.count = _cursor.getInt(_cursorIndexOfCount);
				}
				if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
					_item_1.firstUsed = null;
				} else {
					_item_1.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
				}
				if (_cursor.isNull(_cursorIndexOfLastUsed)) {
					_item_1.lastUsed = null;
				} else {
					_item_1.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
				}
				_item_1.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
				_item_1.payload = _cursor.getString(_cursorIndexOfPayload);
				_result.add(_item_1);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}
}
