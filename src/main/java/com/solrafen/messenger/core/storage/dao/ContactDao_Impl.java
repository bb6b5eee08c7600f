/*
 * Implements ContactDao for the contacts table, turning ContactEntity objects into SQL rows and
 * back. Writes go through one insertion adapter and four reusable update statements built in the
 * constructor. Each write runs in its own transaction through CoroutinesRoom.execute and resolves
 * to Unit. The all and isBlocked reads run once as suspend calls. The other reads return Flows
 * that Room re-queries whenever the contacts table changes. Every read that builds entities maps
 * the same nine columns by name: 1/0 integers become booleans, and SQL NULL becomes a null
 * accountId or routingToken.
 */
package com.solrafen.messenger.core.storage.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solrafen.messenger.core.storage.entities.ContactEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // Database used by every method here; write transactions begin and end on it, and the Flow reads
  // observe its contacts table.
  private final RoomDatabase db;

  // Binds one ContactEntity into the nine-placeholder INSERT; upsertAll passes it a whole list and
  // it reuses the statement for each element.
  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

  // Holds the compiled markMatched UPDATE so calls borrow it with acquire and hand it back with
  // release instead of recompiling.
  private final SharedSQLiteStatement __preparedStmtOfMarkMatched;

  // Shared compiled statement for toggleStar, borrowed and returned the same way as the
  // markMatched one.
  private final SharedSQLiteStatement __preparedStmtOfToggleStar;

  // Shared compiled statement for toggleBlock, borrowed and returned per call.
  private final SharedSQLiteStatement __preparedStmtOfToggleBlock;

  // Shared compiled statement for setTrustLevel, borrowed and returned per call.
  private final SharedSQLiteStatement __preparedStmtOfSetTrustLevel;

  // Only builds the statement holders; no SQL reaches the database until a DAO method uses one of
  // them.
  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row whose key conflicts is deleted and the new one inserted, so every
        // column, including starred, blocked and trustLevel, takes the entity's value rather than
        // keeping the stored one.
        return "INSERT OR REPLACE INTO `contacts` (`phoneE164`,`displayName`,`accountId`,`routingToken`,`hasApp`,`lastSyncedAtMs`,`starred`,`blocked`,`trustLevel`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        // Placeholder indexes follow the column order in the INSERT above; swapping two indexes of
        // the same type would store values in the wrong columns without any error.
        statement.bindString(1, entity.getPhoneE164());
        statement.bindString(2, entity.getDisplayName());
        // A null accountId is stored as SQL NULL; the readers check isNull so it comes back as
        // null rather than a string.
        if (entity.getAccountId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAccountId());
        }
        if (entity.getRoutingToken() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRoutingToken());
        }
        // Booleans are stored as 1 or 0, the two values that the 1 - x expressions in the toggle
        // queries swap between.
        final int _tmp = entity.getHasApp() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // Stored as the raw long, with no conversion in either direction.
        statement.bindLong(6, entity.getLastSyncedAtMs());
        final int _tmp_1 = entity.getStarred() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        final int _tmp_2 = entity.getBlocked() ? 1 : 0;
        statement.bindLong(8, _tmp_2);
        // Any int is stored; nothing here limits the range of trust levels.
        statement.bindLong(9, entity.getTrustLevel());
      }
    };
    this.__preparedStmtOfMarkMatched = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only updates an existing row; a phone with no row changes nothing and inserts nothing.
        // The literal hasApp = 1 moves a matched row out of streamUnmatched and into
        // streamAppContacts on their next emission.
        final String _query = "UPDATE contacts SET accountId = ?, routingToken = ?, hasApp = 1, lastSyncedAtMs = ? WHERE phoneE164 = ?";
        return _query;
      }
    };
    this.__preparedStmtOfToggleStar = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // 1 - starred flips whatever is stored, so two calls restore the original value. A phone
        // with no row updates nothing.
        final String _query = "UPDATE contacts SET starred = 1 - starred WHERE phoneE164 = ?";
        return _query;
      }
    };
    this.__preparedStmtOfToggleBlock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same flip as starred, applied to blocked; isBlocked reads the value this leaves behind.
        final String _query = "UPDATE contacts SET blocked = 1 - blocked WHERE phoneE164 = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetTrustLevel = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites the stored trustLevel with the bound value, regardless of the old one.
        final String _query = "UPDATE contacts SET trustLevel = ? WHERE phoneE164 = ?";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed; every column is converted inline with plain string, long and
    // null bindings.
    return Collections.emptyList();
  }

  @Override
  public Object upsertAll(final List<ContactEntity> contacts,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable on Room's transaction executor; the caller suspends until
    // the insert commits or throws.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction covers the whole list, so either every entity is written or, if an
        // insert throws, setTransactionSuccessful is skipped and endTransaction rolls all of them
        // back.
        db.beginTransaction();
        try {
          // Binds and executes once per element; an empty list runs no statements and commits an
          // empty transaction.
          __insertionAdapterOfContactEntity.insert(contacts);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markMatched(final String phone, final String accountId, final String routingToken,
      final long syncedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The outer finally returns this statement to the holder even when the update or the
        // transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMatched.acquire();
        // Bind order must match the placeholders: accountId, routingToken, syncedAt, then phone
        // for the WHERE clause.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, routingToken);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, syncedAt);
        _argIndex = 4;
        _stmt.bindString(_argIndex, phone);
        try {
          db.beginTransaction();
          try {
            // The changed-row count is discarded, so callers cannot tell a matched row from a
            // missing phone.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkMatched.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object toggleStar(final String phone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The only parameter is the phone in the WHERE clause; the flip itself needs no bound
        // value.
        final SupportSQLiteStatement _stmt = __preparedStmtOfToggleStar.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, phone);
        try {
          db.beginTransaction();
          try {
            // As with markMatched, zero rows changed is not reported back to the caller.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfToggleStar.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object toggleBlock(final String phone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrowed here and released in the outer finally, mirroring toggleStar.
        final SupportSQLiteStatement _stmt = __preparedStmtOfToggleBlock.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, phone);
        try {
          db.beginTransaction();
          try {
            // A second call flips blocked back, so callers that need a definite state cannot ask
            // for one through this method.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfToggleBlock.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setTrustLevel(final String phone, final int level,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetTrustLevel.acquire();
        int _argIndex = 1;
        // The int level is widened to long for binding; placeholder 1 is trustLevel and
        // placeholder 2 is the phone.
        _stmt.bindLong(_argIndex, level);
        _argIndex = 2;
        _stmt.bindString(_argIndex, phone);
        try {
          db.beginTransaction();
          try {
            // No row for the phone means nothing changes and no error is raised.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetTrustLevel.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ContactEntity>> streamAppContacts() {
    // NOCASE sorts "adam" before "Zoe".
    final String _sql = "SELECT * FROM contacts WHERE hasApp = 1 ORDER BY displayName COLLATE NOCASE ASC";
    // Zero arguments; this statement stays acquired for the life of the returned Flow because
    // every emission re-runs it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag skips the transaction executor for reads. Listing contacts makes Room re-run
    // call and emit a fresh list after any write to that table.
    return CoroutinesRoom.createFlow(db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        // Each run opens a new cursor over the same statement; no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order SELECT * returns them in does not matter;
          // a missing column throws.
          final int _cursorIndexOfPhoneE164 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneE164");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfHasApp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasApp");
          final int _cursorIndexOfLastSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAtMs");
          final int _cursorIndexOfStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfTrustLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "trustLevel");
          // The row count presizes the list; an empty result emits an empty list, not null.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPhoneE164;
            _tmpPhoneE164 = _cursor.getString(_cursorIndexOfPhoneE164);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpAccountId;
            // isNull is checked first so a NULL column comes back as null rather than the value
            // getString would give.
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpRoutingToken;
            if (_cursor.isNull(_cursorIndexOfRoutingToken)) {
              _tmpRoutingToken = null;
            } else {
              _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            }
            final boolean _tmpHasApp;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasApp);
            // Any non-zero integer reads as true, matching the 1/0 written by the insertion
            // adapter.
            _tmpHasApp = _tmp != 0;
            final long _tmpLastSyncedAtMs;
            _tmpLastSyncedAtMs = _cursor.getLong(_cursorIndexOfLastSyncedAtMs);
            final boolean _tmpStarred;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStarred);
            _tmpStarred = _tmp_1 != 0;
            final boolean _tmpBlocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_2 != 0;
            final int _tmpTrustLevel;
            _tmpTrustLevel = _cursor.getInt(_cursorIndexOfTrustLevel);
            // Constructor argument order must follow the ContactEntity constructor; the nine
            // values are passed positionally.
            _item = new ContactEntity(_tmpPhoneE164,_tmpDisplayName,_tmpAccountId,_tmpRoutingToken,_tmpHasApp,_tmpLastSyncedAtMs,_tmpStarred,_tmpBlocked,_tmpTrustLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement must outlive it for the next
          // emission.
          _cursor.close();
        }
      }

      // The statement is released when this callable is garbage-collected, since the Flow may call
      // it again at any time before that.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<ContactEntity>> $completion) {
    // No ORDER BY, so rows come back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM contacts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute alongside the callable; the cursor query
    // itself receives null.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read without a transaction; it returns one snapshot and does not
    // track later changes.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneE164 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneE164");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfHasApp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasApp");
          final int _cursorIndexOfLastSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAtMs");
          final int _cursorIndexOfStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfTrustLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "trustLevel");
          // An empty table yields an empty list, not null.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPhoneE164;
            _tmpPhoneE164 = _cursor.getString(_cursorIndexOfPhoneE164);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpRoutingToken;
            if (_cursor.isNull(_cursorIndexOfRoutingToken)) {
              _tmpRoutingToken = null;
            } else {
              _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            }
            final boolean _tmpHasApp;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasApp);
            _tmpHasApp = _tmp != 0;
            final long _tmpLastSyncedAtMs;
            _tmpLastSyncedAtMs = _cursor.getLong(_cursorIndexOfLastSyncedAtMs);
            final boolean _tmpStarred;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStarred);
            _tmpStarred = _tmp_1 != 0;
            final boolean _tmpBlocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_2 != 0;
            final int _tmpTrustLevel;
            _tmpTrustLevel = _cursor.getInt(_cursorIndexOfTrustLevel);
            _item = new ContactEntity(_tmpPhoneE164,_tmpDisplayName,_tmpAccountId,_tmpRoutingToken,_tmpHasApp,_tmpLastSyncedAtMs,_tmpStarred,_tmpBlocked,_tmpTrustLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs once, so its statement is released here, unlike the Flow reads, which
          // release in finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ContactEntity>> streamAppContactsOrdered() {
    // hasApp DESC puts app users first, then sorts by name within each group. For example, an
    // app user "Zed" comes before a phone-only "Amy".
    final String _sql = "SELECT * FROM contacts ORDER BY hasApp DESC, displayName COLLATE NOCASE ASC";
    // Unlike streamAppContacts there is no WHERE clause, so rows with hasApp = 0 are emitted too,
    // after the app users.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on every write to contacts and emits the full, re-sorted list each time.
    return CoroutinesRoom.createFlow(db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneE164 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneE164");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfHasApp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasApp");
          final int _cursorIndexOfLastSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAtMs");
          final int _cursorIndexOfStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfTrustLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "trustLevel");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPhoneE164;
            _tmpPhoneE164 = _cursor.getString(_cursorIndexOfPhoneE164);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpRoutingToken;
            if (_cursor.isNull(_cursorIndexOfRoutingToken)) {
              _tmpRoutingToken = null;
            } else {
              _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            }
            final boolean _tmpHasApp;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasApp);
            _tmpHasApp = _tmp != 0;
            final long _tmpLastSyncedAtMs;
            _tmpLastSyncedAtMs = _cursor.getLong(_cursorIndexOfLastSyncedAtMs);
            final boolean _tmpStarred;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStarred);
            _tmpStarred = _tmp_1 != 0;
            final boolean _tmpBlocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_2 != 0;
            final int _tmpTrustLevel;
            _tmpTrustLevel = _cursor.getInt(_cursorIndexOfTrustLevel);
            _item = new ContactEntity(_tmpPhoneE164,_tmpDisplayName,_tmpAccountId,_tmpRoutingToken,_tmpHasApp,_tmpLastSyncedAtMs,_tmpStarred,_tmpBlocked,_tmpTrustLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The statement stays held after the cursor closes; finalize releases it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<ContactEntity>> streamUnmatched() {
    // No COLLATE here, so SQLite's default binary order applies and uppercase sorts first; for
    // example "Zoe" comes before "adam", the reverse of the NOCASE queries.
    final String _sql = "SELECT * FROM contacts WHERE hasApp = 0 ORDER BY displayName";
    // Held for the Flow's lifetime like the other streams and released in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneE164 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneE164");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfHasApp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasApp");
          final int _cursorIndexOfLastSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAtMs");
          final int _cursorIndexOfStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfTrustLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "trustLevel");
          // Presized from the row count; when every contact has the app, this emits an empty list.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPhoneE164;
            _tmpPhoneE164 = _cursor.getString(_cursorIndexOfPhoneE164);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpRoutingToken;
            if (_cursor.isNull(_cursorIndexOfRoutingToken)) {
              _tmpRoutingToken = null;
            } else {
              _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            }
            final boolean _tmpHasApp;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasApp);
            _tmpHasApp = _tmp != 0;
            final long _tmpLastSyncedAtMs;
            _tmpLastSyncedAtMs = _cursor.getLong(_cursorIndexOfLastSyncedAtMs);
            final boolean _tmpStarred;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStarred);
            _tmpStarred = _tmp_1 != 0;
            final boolean _tmpBlocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_2 != 0;
            final int _tmpTrustLevel;
            _tmpTrustLevel = _cursor.getInt(_cursorIndexOfTrustLevel);
            _item = new ContactEntity(_tmpPhoneE164,_tmpDisplayName,_tmpAccountId,_tmpRoutingToken,_tmpHasApp,_tmpLastSyncedAtMs,_tmpStarred,_tmpBlocked,_tmpTrustLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object isBlocked(final String accountId, final Continuation<? super Boolean> $completion) {
    // A device-qualified "accountId.N" is matched by its bare accountId. An accountId with no row
    // gives false.
    final String _sql = "SELECT blocked FROM contacts WHERE accountId = CASE WHEN instr(?, '.') > 0 THEN substr(?, 1, instr(?, '.') - 1) ELSE ? END LIMIT 1";
    // Four placeholders, all for the same input string: one is tested by the WHEN, two feed the
    // substr and inner instr, and one is the ELSE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // Binding the same value to all four lets the CASE both test and trim it. For "abc.2", instr
    // gives 4, so substr(…, 1, 3) yields "abc". For "abc", instr gives 0 and the ELSE keeps "abc".
    // For "a.b.c", the cut stops at the first dot and yields "a".
    for (int _argIndex = 1; _argIndex <= 4; _argIndex++) {
      _statement.bindString(_argIndex, accountId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read without a transaction; the caller suspends until the single boolean is available.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          // LIMIT 1 reads at most one row, so if several rows share the trimmed accountId, only
          // that first row's flag is used.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Index 0 is safe because blocked is the only selected column.
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally because this query runs once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<ContactEntity> streamByAccountId(final String accountId) {
    // The match here is exact, with no trimming at the dot, so "abc.2" finds a row only if one is
    // stored with that exact accountId, unlike isBlocked.
    final String _sql = "SELECT * FROM contacts WHERE accountId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The accountId is bound once before the Flow is built, so every re-run queries the same
    // value.
    _statement.bindString(_argIndex, accountId);
    // Every write to contacts re-runs the query, even when this row did not change, and the result
    // is emitted again.
    return CoroutinesRoom.createFlow(db, false, new String[] {"contacts"}, new Callable<ContactEntity>() {
      @Override
      @Nullable
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneE164 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneE164");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfHasApp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasApp");
          final int _cursorIndexOfLastSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAtMs");
          final int _cursorIndexOfStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfTrustLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "trustLevel");
          final ContactEntity _result;
          // With no matching row the Flow emits null, as the @Nullable on call allows.
          if (_cursor.moveToFirst()) {
            final String _tmpPhoneE164;
            _tmpPhoneE164 = _cursor.getString(_cursorIndexOfPhoneE164);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpRoutingToken;
            if (_cursor.isNull(_cursorIndexOfRoutingToken)) {
              _tmpRoutingToken = null;
            } else {
              _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            }
            final boolean _tmpHasApp;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasApp);
            _tmpHasApp = _tmp != 0;
            final long _tmpLastSyncedAtMs;
            _tmpLastSyncedAtMs = _cursor.getLong(_cursorIndexOfLastSyncedAtMs);
            final boolean _tmpStarred;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStarred);
            _tmpStarred = _tmp_1 != 0;
            final boolean _tmpBlocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_2 != 0;
            final int _tmpTrustLevel;
            _tmpTrustLevel = _cursor.getInt(_cursorIndexOfTrustLevel);
            // Built only for the first row; LIMIT 1 means no other row reaches the cursor.
            _result = new ContactEntity(_tmpPhoneE164,_tmpDisplayName,_tmpAccountId,_tmpRoutingToken,_tmpHasApp,_tmpLastSyncedAtMs,_tmpStarred,_tmpBlocked,_tmpTrustLevel);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the bound statement once this callable is garbage-collected, since each emission
      // re-runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
