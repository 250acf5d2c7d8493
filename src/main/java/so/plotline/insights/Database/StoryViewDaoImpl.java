/*
 * Reads and writes `storyview` rows through Room's SQLite layer. The constructor prepares an
 * insert adapter and one shared UPDATE statement on the given database. Inserts and updates each
 * run in their own transaction, while the two reads bind their IDs, map each row into a new
 * `StoryView`, and close the cursor and release the query before returning.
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

public final class StoryViewDaoImpl implements StoryViewDao {
	public final RoomDatabase __db;

	/**
	 * Binds each `StoryView` into the prepared INSERT in column order: id, slide index, update
	 * time.
	 */
	public final EntityInsertionAdapter __insertionAdapterOfStoryView;

	/**
	 * Reused UPDATE statement; every `acquire` must be matched by a `release`.
	 */
	public final SharedSQLiteStatement __updateStatement;

	public StoryViewDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfStoryView = new EntityInsertionAdapter<StoryView>(__db) {
			@Override
			public String createQuery() {
				// With OR ABORT, inserting a `storyId` that already exists violates the primary
				// key and throws instead of overwriting the row.
				return "INSERT OR ABORT INTO `storyview`(`storyId`,`last_viewed_slide_index`,`lastUpdated`) VALUES (?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, StoryView value) {
				// A null index or update time is stored as SQL NULL, not as 0.
				if (value.storyId == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.storyId);
				}

				if (value.lastViewedSlideIndex == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindLong(2, value.lastViewedSlideIndex);
				}

				if (value.lastUpdated == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindLong(3, value.lastUpdated);
				}
			}
		};
		this.__updateStatement = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// The key comes last in the SQL, so `storyId` is bound at position 3 after the two
				// SET values.
				final String _query = "UPDATE storyview SET last_viewed_slide_index = ?, lastUpdated = ?  WHERE storyId = ?";
				return _query;
			}
		};
	}

	@Override
	public void insert(final StoryView... storyViews) {
		__db.assertNotSuspendingTransaction();
		// A single transaction covers the whole array, so a failure on any element rolls back the
		// ones already inserted.
		__db.beginTransaction();
		try {
			__insertionAdapterOfStoryView.insert(storyViews);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void updateLastViewed(String storyId, Integer lastViewedSlideIndex, Long lastUpdated) {
		__db.assertNotSuspendingTransaction();
		// Takes the shared statement from the pool; it is rebound on every call, so values from an
		// earlier call do not carry over.
		final SupportSQLiteStatement _stmt = __updateStatement.acquire();
		int _argIndex = 1;
		if (lastViewedSlideIndex == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindLong(_argIndex, lastViewedSlideIndex);
		}
		_argIndex = 2;
		if (lastUpdated == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindLong(_argIndex, lastUpdated);
		}
		_argIndex = 3;
		// A null ID binds as NULL, which `=` never matches, so the update changes nothing.
		if (storyId == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindString(_argIndex, storyId);
		}
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			// Done in `finally` after the transaction ends, so the statement is returned even if
			// the update throws.
			__updateStatement.release(_stmt);
		}
	}

	@Override
	public StoryView getStoryView(String storyId) {
		final String _sql = "SELECT * FROM storyview where storyId = ? LIMIT 1";
		// One placeholder for the single story ID.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (storyId == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, storyId);
		}
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false);
		try {
			final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
			final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
			final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
			final StoryView _result;
			// When the cursor is empty the method returns null rather than a blank `StoryView`.
			if(_cursor.moveToFirst()) {
				_result = new StoryView();
				_result.storyId = _cursor.getString(_cursorIndexOfStoryId);
				// The slide index stays null for a NULL column; reading it with `getInt` would
				// turn it into 0.
				if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
					_result.lastViewedSlideIndex = null;
				} else {
					_result.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
				}
				if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
					_result.lastUpdated = null;
				} else {
					_result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			// Returns the pooled query object once the cursor is closed.
			_statement.release();
		}
	}

	@Override
	public List<StoryView> getStoryViews(List<String> storyIdList) {
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT * FROM storyview where storyId IN (");
		final int _inputSize = storyIdList.size();
		// Placeholders match the list length, for example two IDs give `IN (?,?)`; a null list
		// throws at `size()`.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		// IDs are bound from position 1 in list order to line up with the placeholders.
		for (String _item : storyIdList) {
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
			final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
			final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
			final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
			// Result capacity matches the number of rows found, which can be smaller than the
			// number of IDs asked for, because IDs with no stored row produce nothing.
			final List<StoryView> _result = new ArrayList<StoryView>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final StoryView _item_1;
				_item_1 = new StoryView();
				_item_1.storyId = _cursor.getString(_cursorIndexOfStoryId);
				if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
					_item_1.lastViewedSlideIndex = null;
				} else {
					_item_1.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
				}
				if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
					_item_1.lastUpdated = null;
				} else {
					_item_1.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
				}
				_result.add(_item_1);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}
}
