package app.deft.data;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the `grants` table. Each write query has one compiled statement that calls share
 * through acquire and release. Every write runs in its own transaction. Reads rebuild GrantEntity
 * values from all five columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GrantDao_Impl implements GrantDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GrantEntity> __insertionAdapterOfGrantEntity;

  // Shared statements hold their bound arguments until the next acquire rebinds them, so each call
  // binds every placeholder before executing.
  private final SharedSQLiteStatement __preparedStmtOfDeny;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfAskToGranted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOnce;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForApp;

  private final SharedSQLiteStatement __preparedStmtOfTouch;

  public GrantDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGrantEntity = new EntityInsertionAdapter<GrantEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // On a key conflict the old row is replaced in full, so level, grantedAt and deniedByUser
        // all come from the new entity. No stored value is merged in.
        return "INSERT OR REPLACE INTO `grants` (`webAppId`,`capability`,`level`,`grantedAt`,`deniedByUser`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GrantEntity entity) {
        // Bind indexes follow the column list in the INSERT above. Reordering that list means
        // renumbering these calls.
        statement.bindString(1, entity.getWebAppId());
        statement.bindString(2, entity.getCapability());
        statement.bindString(3, entity.getLevel());
        statement.bindLong(4, entity.getGrantedAt());
        // The boolean is stored as 1 or 0. Readers below treat any non-zero value as true.
        final int _tmp = entity.getDeniedByUser() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDeny = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only existing rows change. If the pair has no row, nothing is inserted and the update
        // affects zero rows. grantedAt and deniedByUser keep their stored values.
        final String _query = "UPDATE grants SET level = 'DENIED' WHERE webAppId = ? AND capability = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM grants WHERE webAppId = ? AND capability = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAskToGranted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This applies to every app at once, not just one webAppId.
        final String _query = "UPDATE grants SET level = 'WHILE_USING' WHERE level = 'ASK'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOnce = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This removes ONCE grants for every app in a single statement.
        final String _query = "DELETE FROM grants WHERE level = 'ONCE'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForApp = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM grants WHERE webAppId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTouch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The timestamp is the first placeholder, so it is bound at index 1, ahead of the two
        // keys.
        final String _query = "UPDATE grants SET grantedAt = ? WHERE webAppId = ? AND capability = ?";
        return _query;
      }
    };
  }

  // Inserts or fully replaces one grant. It runs through the write path, and the single insert is
  // wrapped in a transaction.
  @Override
  public Object upsert(final GrantEntity grant, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // change back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGrantEntity.insert(grant);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets the pair to DENIED without removing it. A missing pair stays missing.
  @Override
  public Object deny(final String webAppId, final String capability,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeny.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, webAppId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, capability);
        // The release sits in an outer finally so the shared statement goes back even when the
        // update or the transaction throws.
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
          __preparedStmtOfDeny.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes only this webAppId and capability pair. Other capabilities of the same app stay. With
  // no match this does nothing.
  @Override
  public Object delete(final String webAppId, final String capability,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, webAppId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, capability);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Promotes every ASK grant across all apps to WHILE_USING in one update.
  @Override
  public Object askToGranted(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAskToGranted.acquire();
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
          __preparedStmtOfAskToGranted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Drops all ONCE grants across all apps. Rows at other levels are untouched.
  @Override
  public Object deleteOnce(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOnce.acquire();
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
          __preparedStmtOfDeleteOnce.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every capability row for one app. An unknown webAppId deletes nothing.
  @Override
  public Object deleteForApp(final String webAppId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForApp.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, webAppId);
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
          __preparedStmtOfDeleteForApp.release(_stmt);
        }
      }
    }, $completion);
  }

  // Updates grantedAt for an existing pair only. No row is created when the pair is absent.
  @Override
  public Object touch(final String webAppId, final String capability, final long at,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfTouch.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindString(_argIndex, webAppId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, capability);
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
          __preparedStmtOfTouch.release(_stmt);
        }
      }
    }, $completion);
  }

  // The query is acquired and bound once, outside the callable, because the callable runs again
  // every time `grants` changes. Each run reuses the same bound argument.
  @Override
  public Flow<List<GrantEntity>> observeForApp(final String webAppId) {
    final String _sql = "SELECT * FROM grants WHERE webAppId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, webAppId);
    // Listing `grants` makes any write to that table trigger a fresh query and a new emitted list.
    // The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"grants"}, new Callable<List<GrantEntity>>() {
      @Override
      @NonNull
      public List<GrantEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order that SELECT * returns does not matter. A
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          // The list is sized from the row count, and an empty table yields an empty list, not
          // null.
          final List<GrantEntity> _result = new ArrayList<GrantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GrantEntity _item;
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            // Any non-zero stored value reads as true, matching the 1/0 written on insert.
            _tmpDeniedByUser = _tmp != 0;
            _item = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The callable can run any number of times over the flow's life, so the query is only
      // released when the callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the whole table for every app, and emits again after each write to `grants`.
  @Override
  public Flow<List<GrantEntity>> observeAll() {
    final String _sql = "SELECT * FROM grants";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"grants"}, new Callable<List<GrantEntity>>() {
      @Override
      @NonNull
      public List<GrantEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          final List<GrantEntity> _result = new ArrayList<GrantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GrantEntity _item;
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            _tmpDeniedByUser = _tmp != 0;
            _item = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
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

  // A one-shot version of observeForApp. It returns the current rows for the app, or an empty list
  // when there are none.
  @Override
  public Object forApp(final String webAppId,
      final Continuation<? super List<GrantEntity>> $completion) {
    final String _sql = "SELECT * FROM grants WHERE webAppId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, webAppId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GrantEntity>>() {
      @Override
      @NonNull
      public List<GrantEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          final List<GrantEntity> _result = new ArrayList<GrantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GrantEntity _item;
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            _tmpDeniedByUser = _tmp != 0;
            _item = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This callable runs once, so the query can be released right after its single use.
          // Reusing _statement after this point is not allowed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Everything not DENIED counts as holding the capability, including ASK and ONCE rows.
  @Override
  public Object holdersOf(final String capability,
      final Continuation<? super List<GrantEntity>> $completion) {
    final String _sql = "SELECT * FROM grants WHERE capability = ? AND level != 'DENIED'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, capability);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GrantEntity>>() {
      @Override
      @NonNull
      public List<GrantEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          final List<GrantEntity> _result = new ArrayList<GrantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GrantEntity _item;
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            _tmpDeniedByUser = _tmp != 0;
            _item = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns null when the pair has no row.
  @Override
  public Object get(final String webAppId, final String capability,
      final Continuation<? super GrantEntity> $completion) {
    final String _sql = "SELECT * FROM grants WHERE webAppId = ? AND capability = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, webAppId);
    _argIndex = 2;
    _statement.bindString(_argIndex, capability);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GrantEntity>() {
      @Override
      @Nullable
      public GrantEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          final GrantEntity _result;
          // Only the first matching row is read. Any further rows for the same pair are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            _tmpDeniedByUser = _tmp != 0;
            _result = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists non-DENIED grants across all apps, with ASK and ONCE included.
  @Override
  public Object allGranted(final Continuation<? super List<GrantEntity>> $completion) {
    final String _sql = "SELECT * FROM grants WHERE level != 'DENIED'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GrantEntity>>() {
      @Override
      @NonNull
      public List<GrantEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWebAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "webAppId");
          final int _cursorIndexOfCapability = CursorUtil.getColumnIndexOrThrow(_cursor, "capability");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfGrantedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedAt");
          final int _cursorIndexOfDeniedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "deniedByUser");
          final List<GrantEntity> _result = new ArrayList<GrantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GrantEntity _item;
            final String _tmpWebAppId;
            _tmpWebAppId = _cursor.getString(_cursorIndexOfWebAppId);
            final String _tmpCapability;
            _tmpCapability = _cursor.getString(_cursorIndexOfCapability);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final long _tmpGrantedAt;
            _tmpGrantedAt = _cursor.getLong(_cursorIndexOfGrantedAt);
            final boolean _tmpDeniedByUser;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeniedByUser);
            _tmpDeniedByUser = _tmp != 0;
            _item = new GrantEntity(_tmpWebAppId,_tmpCapability,_tmpLevel,_tmpGrantedAt,_tmpDeniedByUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed. The only non-text, non-integer field is the boolean, and it is
  // mapped inline to 1/0.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
