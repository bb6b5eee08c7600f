/*
 * Stores and reads one identity record in the own_identity table through Room. The partial updates
 * and both readers address only the row whose id is 1, while put writes whatever id the entity
 * carries and replaces any row with that id. Each write runs as a suspending call on Room's write
 * path inside an explicit transaction, and each narrow update reuses its own shared prepared
 * statement that changes one or two columns. get reads the row once, and stream returns a Flow
 * that runs the same read again whenever own_identity is invalidated. Both readers map the cursor
 * to OwnIdentityEntity in the same way and yield null when no row matches.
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

import com.solrafen.messenger.core.storage.entities.OwnIdentityEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OwnIdentityDao_Impl implements OwnIdentityDao {
  // Database that every statement below is tied to. Its beginTransaction/endTransaction pair wraps
  // each write, and its invalidation tracker drives stream.
  private final RoomDatabase __db;

  // Builds and binds the full-row INSERT OR REPLACE used by put, and reuses one compiled statement
  // for it.
  private final EntityInsertionAdapter<OwnIdentityEntity> __insertionAdapterOfOwnIdentityEntity;

  // A SharedSQLiteStatement hands out one reusable compiled statement. Every acquire must be
  // matched by a release, which the methods below do in a finally block so the statement is freed
  // for the next caller even when the update throws.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusEmoji;

  private final SharedSQLiteStatement __preparedStmtOfMarkRegistered;

  private final SharedSQLiteStatement __preparedStmtOfMarkUnregistered;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProfile;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMasterSecret;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTrustRootPub;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSealedSenderCert;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSecretRoomPassword;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRegLockPinHash;

  // The constructor only creates the adapter and the shared statements with their SQL text.
  // Nothing touches the database until a DAO method runs.
  public OwnIdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOwnIdentityEntity = new EntityInsertionAdapter<OwnIdentityEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes put an upsert keyed on the row's conflicting key. The whole row is
        // rewritten, so an entity with a null masterTotpSecretB64, for example, clears a stored
        // value rather than keeping it. The seventeen placeholders must stay in the same order as
        // the bind indexes below.
        return "INSERT OR REPLACE INTO `own_identity` (`id`,`identityKeyPairBytes`,`registrationId`,`accountId`,`routingToken`,`registeredOnServer`,`displayName`,`statusMessage`,`avatarColor`,`createdAtMs`,`masterTotpSecretB64`,`trustRootPubBytes`,`sealedSenderCertBytes`,`sealedSenderCertIssuedAtMs`,`secretRoomPasswordHash`,`regLockPinHash`,`statusEmoji`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OwnIdentityEntity entity) {
        // Bind indexes are 1-based and follow the column list in createQuery, so index 1 is id and
        // index 17 is statusEmoji.
        statement.bindLong(1, entity.getId());
        statement.bindBlob(2, entity.getIdentityKeyPairBytes());
        statement.bindLong(3, entity.getRegistrationId());
        // accountId, routingToken, displayName and statusMessage are bound with bindString and
        // have no null branch, so the entity must supply non-null values for them.
        statement.bindString(4, entity.getAccountId());
        statement.bindString(5, entity.getRoutingToken());
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers turn it back
        // into a boolean by testing for a non-zero value.
        final int _tmp = entity.getRegisteredOnServer() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getDisplayName());
        statement.bindString(8, entity.getStatusMessage());
        statement.bindLong(9, entity.getAvatarColor());
        statement.bindLong(10, entity.getCreatedAtMs());
        // From here on each column is nullable. A null field is written as SQL NULL through
        // bindNull, and any other value goes through the bind call that matches its type.
        if (entity.getMasterTotpSecretB64() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMasterTotpSecretB64());
        }
        if (entity.getTrustRootPubBytes() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getTrustRootPubBytes());
        }
        if (entity.getSealedSenderCertBytes() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getSealedSenderCertBytes());
        }
        // The issued-at time is a boxed Long. The null test comes before bindLong so a missing
        // time is stored as NULL, and unboxing a null into bindLong never happens.
        if (entity.getSealedSenderCertIssuedAtMs() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSealedSenderCertIssuedAtMs());
        }
        if (entity.getSecretRoomPasswordHash() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSecretRoomPasswordHash());
        }
        if (entity.getRegLockPinHash() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getRegLockPinHash());
        }
        if (entity.getStatusEmoji() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getStatusEmoji());
        }
      }
    };
    // Every partial update is fixed to WHERE id = 1. If that row does not exist, the statement
    // matches zero rows and inserts nothing, so put must have written the row first.
    this.__preparedStmtOfUpdateStatusEmoji = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET statusEmoji = ? WHERE id = 1";
        return _query;
      }
    };
    // The flag value is written into the SQL itself, so this statement and the one for
    // markUnregistered take no bound arguments.
    this.__preparedStmtOfMarkRegistered = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET registeredOnServer = 1 WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUnregistered = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET registeredOnServer = 0 WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProfile = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Two placeholders: index 1 is displayName and index 2 is statusMessage, which is how
        // updateProfile binds them.
        final String _query = "UPDATE own_identity SET displayName = ?, statusMessage = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMasterSecret = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET masterTotpSecretB64 = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTrustRootPub = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET trustRootPubBytes = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSealedSenderCert = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The certificate bytes and their issue time are written by one statement, so they always
        // change together in a single row update.
        final String _query = "UPDATE own_identity SET sealedSenderCertBytes = ?, sealedSenderCertIssuedAtMs = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSecretRoomPassword = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET secretRoomPasswordHash = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRegLockPinHash = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE own_identity SET regLockPinHash = ? WHERE id = 1";
        return _query;
      }
    };
  }

  // Passing true to CoroutinesRoom.execute runs the callable on Room's transaction path and
  // suspends the caller until it finishes. The Object return type is how a Kotlin suspend function
  // appears from Java: it is either the result or a suspension marker.
  @Override
  public Object put(final OwnIdentityEntity identity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns normally. If insert throws,
        // endTransaction in the finally block rolls the write back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfOwnIdentityEntity.insert(identity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // A null emoji binds SQL NULL and clears statusEmoji. Any other string replaces it.
  @Override
  public Object updateStatusEmoji(final String emoji, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer finally
        // returns it to the shared pool after the transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusEmoji.acquire();
        int _argIndex = 1;
        if (emoji == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, emoji);
        }
        // The nested try blocks split cleanup into two steps. The inner one always ends the
        // transaction, and the outer one always releases the statement, so neither is skipped when
        // executeUpdateDelete throws.
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored. A missing id 1 row therefore looks the same to
            // the caller as a successful update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatusEmoji.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets registeredOnServer to 1 on row id 1 through the shared statement, using the same acquire,
  // transaction and release order as the other updates. There are no arguments to bind.
  @Override
  public Object markRegistered(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRegistered.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkRegistered.release(_stmt);
        }
      }
    }, $completion);
  }

  // The counterpart of markRegistered. It stores 0 in registeredOnServer on row id 1 with no bound
  // arguments.
  @Override
  public Object markUnregistered(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUnregistered.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkUnregistered.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces displayName and statusMessage together in one update of row id 1.
  @Override
  public Object updateProfile(final String name, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProfile.acquire();
        int _argIndex = 1;
        // name and status are bound with bindString and have no null branch, unlike the other
        // updates, so callers must pass non-null strings.
        _stmt.bindString(_argIndex, name);
        _argIndex = 2;
        _stmt.bindString(_argIndex, status);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateProfile.release(_stmt);
        }
      }
    }, $completion);
  }

  // Overwrites masterTotpSecretB64 on row id 1. A null secretB64 binds NULL and empties the
  // column.
  @Override
  public Object updateMasterSecret(final String secretB64,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMasterSecret.acquire();
        int _argIndex = 1;
        if (secretB64 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, secretB64);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMasterSecret.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores pub as a blob in trustRootPubBytes on row id 1. A null array binds NULL.
  @Override
  public Object updateTrustRootPub(final byte[] pub, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTrustRootPub.acquire();
        int _argIndex = 1;
        if (pub == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, pub);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateTrustRootPub.release(_stmt);
        }
      }
    }, $completion);
  }

  // Each argument is checked for null on its own. For example, a non-null cert with a null
  // issuedAtMs stores the bytes and a NULL time, and passing null for both clears the pair.
  @Override
  public Object updateSealedSenderCert(final byte[] cert, final Long issuedAtMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSealedSenderCert.acquire();
        int _argIndex = 1;
        if (cert == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, cert);
        }
        _argIndex = 2;
        if (issuedAtMs == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, issuedAtMs);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSealedSenderCert.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes hash into secretRoomPasswordHash on row id 1. A null hash binds NULL and clears it.
  @Override
  public Object updateSecretRoomPassword(final String hash,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSecretRoomPassword.acquire();
        int _argIndex = 1;
        if (hash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, hash);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSecretRoomPassword.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes hash into regLockPinHash on row id 1. A null hash binds NULL and clears it.
  @Override
  public Object updateRegLockPinHash(final String hash, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRegLockPinHash.acquire();
        int _argIndex = 1;
        if (hash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, hash);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateRegLockPinHash.release(_stmt);
        }
      }
    }, $completion);
  }

  // One-shot read of row id 1. Passing false to CoroutinesRoom.execute means no transaction is
  // opened for the read.
  @Override
  public Object get(final Continuation<? super OwnIdentityEntity> $completion) {
    final String _sql = "SELECT * FROM own_identity WHERE id = 1";
    // Takes a pooled RoomSQLiteQuery with zero bind arguments, because the id is part of the SQL
    // text. It is handed back to the pool in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is given to CoroutinesRoom.execute together with the callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OwnIdentityEntity>() {
      @Override
      @Nullable
      public OwnIdentityEntity call() throws Exception {
        // Runs the query without copying the cursor. The cursor stays open until the finally block
        // closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, so the column order that SELECT * returns does
          // not matter. A column missing from the table makes getColumnIndexOrThrow throw before
          // any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIdentityKeyPairBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyPairBytes");
          final int _cursorIndexOfRegistrationId = CursorUtil.getColumnIndexOrThrow(_cursor, "registrationId");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfRegisteredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredOnServer");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfStatusMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "statusMessage");
          final int _cursorIndexOfAvatarColor = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarColor");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfMasterTotpSecretB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "masterTotpSecretB64");
          final int _cursorIndexOfTrustRootPubBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "trustRootPubBytes");
          final int _cursorIndexOfSealedSenderCertBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedSenderCertBytes");
          final int _cursorIndexOfSealedSenderCertIssuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedSenderCertIssuedAtMs");
          final int _cursorIndexOfSecretRoomPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "secretRoomPasswordHash");
          final int _cursorIndexOfRegLockPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "regLockPinHash");
          final int _cursorIndexOfStatusEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "statusEmoji");
          final OwnIdentityEntity _result;
          // Only the first row is read. If moveToFirst finds no row, the method returns null
          // instead of throwing, so callers must handle the case where no identity has been stored
          // yet.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            // The first ten columns are read directly, with no null check, into non-null entity
            // fields.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final byte[] _tmpIdentityKeyPairBytes;
            _tmpIdentityKeyPairBytes = _cursor.getBlob(_cursorIndexOfIdentityKeyPairBytes);
            final int _tmpRegistrationId;
            _tmpRegistrationId = _cursor.getInt(_cursorIndexOfRegistrationId);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final String _tmpRoutingToken;
            _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            final boolean _tmpRegisteredOnServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRegisteredOnServer);
            // Any non-zero stored value becomes true. For example, 1 gives true and 0 gives false.
            _tmpRegisteredOnServer = _tmp != 0;
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpStatusMessage;
            _tmpStatusMessage = _cursor.getString(_cursorIndexOfStatusMessage);
            final int _tmpAvatarColor;
            _tmpAvatarColor = _cursor.getInt(_cursorIndexOfAvatarColor);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpMasterTotpSecretB64;
            // Each nullable column is tested with isNull before it is read. For
            // sealedSenderCertIssuedAtMs this keeps a missing time as null, because getLong would
            // otherwise return a plain long.
            if (_cursor.isNull(_cursorIndexOfMasterTotpSecretB64)) {
              _tmpMasterTotpSecretB64 = null;
            } else {
              _tmpMasterTotpSecretB64 = _cursor.getString(_cursorIndexOfMasterTotpSecretB64);
            }
            final byte[] _tmpTrustRootPubBytes;
            if (_cursor.isNull(_cursorIndexOfTrustRootPubBytes)) {
              _tmpTrustRootPubBytes = null;
            } else {
              _tmpTrustRootPubBytes = _cursor.getBlob(_cursorIndexOfTrustRootPubBytes);
            }
            final byte[] _tmpSealedSenderCertBytes;
            if (_cursor.isNull(_cursorIndexOfSealedSenderCertBytes)) {
              _tmpSealedSenderCertBytes = null;
            } else {
              _tmpSealedSenderCertBytes = _cursor.getBlob(_cursorIndexOfSealedSenderCertBytes);
            }
            final Long _tmpSealedSenderCertIssuedAtMs;
            if (_cursor.isNull(_cursorIndexOfSealedSenderCertIssuedAtMs)) {
              _tmpSealedSenderCertIssuedAtMs = null;
            } else {
              _tmpSealedSenderCertIssuedAtMs = _cursor.getLong(_cursorIndexOfSealedSenderCertIssuedAtMs);
            }
            final String _tmpSecretRoomPasswordHash;
            if (_cursor.isNull(_cursorIndexOfSecretRoomPasswordHash)) {
              _tmpSecretRoomPasswordHash = null;
            } else {
              _tmpSecretRoomPasswordHash = _cursor.getString(_cursorIndexOfSecretRoomPasswordHash);
            }
            final String _tmpRegLockPinHash;
            if (_cursor.isNull(_cursorIndexOfRegLockPinHash)) {
              _tmpRegLockPinHash = null;
            } else {
              _tmpRegLockPinHash = _cursor.getString(_cursorIndexOfRegLockPinHash);
            }
            final String _tmpStatusEmoji;
            if (_cursor.isNull(_cursorIndexOfStatusEmoji)) {
              _tmpStatusEmoji = null;
            } else {
              _tmpStatusEmoji = _cursor.getString(_cursorIndexOfStatusEmoji);
            }
            // The arguments follow the entity constructor's parameter order, which matches the
            // column order in the insert statement.
            _result = new OwnIdentityEntity(_tmpId,_tmpIdentityKeyPairBytes,_tmpRegistrationId,_tmpAccountId,_tmpRoutingToken,_tmpRegisteredOnServer,_tmpDisplayName,_tmpStatusMessage,_tmpAvatarColor,_tmpCreatedAtMs,_tmpMasterTotpSecretB64,_tmpTrustRootPubBytes,_tmpSealedSenderCertBytes,_tmpSealedSenderCertIssuedAtMs,_tmpSecretRoomPasswordHash,_tmpRegLockPinHash,_tmpStatusEmoji);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed first, then the pooled query is released, because this query runs
          // only once.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the row id 1 read when it is collected and again each time Room
  // reports that own_identity has changed. It emits null whenever the row is absent.
  @Override
  public Flow<OwnIdentityEntity> stream() {
    final String _sql = "SELECT * FROM own_identity WHERE id = 1";
    // The statement is acquired once here and reused for every run of the callable, so it is not
    // released after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passing false means no transaction is opened for the read. The table list tells Room which
    // invalidations should trigger a new run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"own_identity"}, new Callable<OwnIdentityEntity>() {
      @Override
      @Nullable
      public OwnIdentityEntity call() throws Exception {
        // The cursor is mapped in the same way as in get: columns are found by name, only the
        // first row is read, and nullable columns are checked with isNull.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIdentityKeyPairBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyPairBytes");
          final int _cursorIndexOfRegistrationId = CursorUtil.getColumnIndexOrThrow(_cursor, "registrationId");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfRoutingToken = CursorUtil.getColumnIndexOrThrow(_cursor, "routingToken");
          final int _cursorIndexOfRegisteredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredOnServer");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfStatusMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "statusMessage");
          final int _cursorIndexOfAvatarColor = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarColor");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfMasterTotpSecretB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "masterTotpSecretB64");
          final int _cursorIndexOfTrustRootPubBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "trustRootPubBytes");
          final int _cursorIndexOfSealedSenderCertBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedSenderCertBytes");
          final int _cursorIndexOfSealedSenderCertIssuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedSenderCertIssuedAtMs");
          final int _cursorIndexOfSecretRoomPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "secretRoomPasswordHash");
          final int _cursorIndexOfRegLockPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "regLockPinHash");
          final int _cursorIndexOfStatusEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "statusEmoji");
          // Holds the mapped entity, or null when the cursor has no row.
          final OwnIdentityEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final byte[] _tmpIdentityKeyPairBytes;
            _tmpIdentityKeyPairBytes = _cursor.getBlob(_cursorIndexOfIdentityKeyPairBytes);
            final int _tmpRegistrationId;
            _tmpRegistrationId = _cursor.getInt(_cursorIndexOfRegistrationId);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final String _tmpRoutingToken;
            _tmpRoutingToken = _cursor.getString(_cursorIndexOfRoutingToken);
            final boolean _tmpRegisteredOnServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRegisteredOnServer);
            _tmpRegisteredOnServer = _tmp != 0;
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpStatusMessage;
            _tmpStatusMessage = _cursor.getString(_cursorIndexOfStatusMessage);
            final int _tmpAvatarColor;
            _tmpAvatarColor = _cursor.getInt(_cursorIndexOfAvatarColor);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpMasterTotpSecretB64;
            if (_cursor.isNull(_cursorIndexOfMasterTotpSecretB64)) {
              _tmpMasterTotpSecretB64 = null;
            } else {
              _tmpMasterTotpSecretB64 = _cursor.getString(_cursorIndexOfMasterTotpSecretB64);
            }
            final byte[] _tmpTrustRootPubBytes;
            if (_cursor.isNull(_cursorIndexOfTrustRootPubBytes)) {
              _tmpTrustRootPubBytes = null;
            } else {
              _tmpTrustRootPubBytes = _cursor.getBlob(_cursorIndexOfTrustRootPubBytes);
            }
            final byte[] _tmpSealedSenderCertBytes;
            if (_cursor.isNull(_cursorIndexOfSealedSenderCertBytes)) {
              _tmpSealedSenderCertBytes = null;
            } else {
              _tmpSealedSenderCertBytes = _cursor.getBlob(_cursorIndexOfSealedSenderCertBytes);
            }
            final Long _tmpSealedSenderCertIssuedAtMs;
            if (_cursor.isNull(_cursorIndexOfSealedSenderCertIssuedAtMs)) {
              _tmpSealedSenderCertIssuedAtMs = null;
            } else {
              _tmpSealedSenderCertIssuedAtMs = _cursor.getLong(_cursorIndexOfSealedSenderCertIssuedAtMs);
            }
            final String _tmpSecretRoomPasswordHash;
            if (_cursor.isNull(_cursorIndexOfSecretRoomPasswordHash)) {
              _tmpSecretRoomPasswordHash = null;
            } else {
              _tmpSecretRoomPasswordHash = _cursor.getString(_cursorIndexOfSecretRoomPasswordHash);
            }
            final String _tmpRegLockPinHash;
            if (_cursor.isNull(_cursorIndexOfRegLockPinHash)) {
              _tmpRegLockPinHash = null;
            } else {
              _tmpRegLockPinHash = _cursor.getString(_cursorIndexOfRegLockPinHash);
            }
            final String _tmpStatusEmoji;
            if (_cursor.isNull(_cursorIndexOfStatusEmoji)) {
              _tmpStatusEmoji = null;
            } else {
              _tmpStatusEmoji = _cursor.getString(_cursorIndexOfStatusEmoji);
            }
            // The constructor argument order must match the one used in get, or the two readers
            // will disagree.
            _result = new OwnIdentityEntity(_tmpId,_tmpIdentityKeyPairBytes,_tmpRegistrationId,_tmpAccountId,_tmpRoutingToken,_tmpRegisteredOnServer,_tmpDisplayName,_tmpStatusMessage,_tmpAvatarColor,_tmpCreatedAtMs,_tmpMasterTotpSecretB64,_tmpTrustRootPubBytes,_tmpSealedSenderCertBytes,_tmpSealedSenderCertIssuedAtMs,_tmpSecretRoomPasswordHash,_tmpRegLockPinHash,_tmpStatusEmoji);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query object has to survive for the next run of
          // this callable.
          _cursor.close();
        }
      }

      // The shared query object is released when the callable itself is finalized, not after each
      // run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps to a type that Room binds and reads directly,
  // so no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
