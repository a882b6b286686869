/*
 * Implements the profile data-access interface over the `profiles` table of a Room database,
 * turning each suspend call into a Callable that CoroutinesRoom.execute runs and then resumes
 * through the continuation. The constructor builds the insert, update, delete and activate
 * statements once, and the methods reuse them. Write methods wrap a statement in a begin,
 * setTransactionSuccessful, end sequence. Read methods acquire a pooled query, walk its cursor
 * into ProfileEntity objects, and release both in finally. setActive clears the flag on every row
 * except the given id, whereas insert and update store whatever active value they are handed.
 */
package com.brivoto.vpn.clash.service.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ProfileDao_Impl implements ProfileDao {
    /**
     * Every statement and adapter below is built against this database, and each method runs its
     * work through it.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;
    public final SharedSQLiteStatement __preparedStmtOfRemove;
    public final SharedSQLiteStatement __preparedStmtOfSetActive;
    public final EntityDeletionOrUpdateAdapter<ProfileEntity> __updateAdapterOfProfileEntity;

    public ProfileDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Binds the seven columns in the order of the INSERT column list, with id last at index 7.
        // Null strings are bound as SQL NULL rather than as text.
        this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, ProfileEntity value) {
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                statement.bindLong(2, value.getType());
                if (value.getUri() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUri());
                }
                if (value.getSource() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getSource());
                }
                // Booleans are stored as 1 or 0, and the readers turn any nonzero value back into
                // true.
                statement.bindLong(5, value.getActive() ? 1L : 0L);
                statement.bindLong(6, value.getInterval());
                statement.bindLong(7, value.getId());
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // OR ABORT makes a clash on a unique key throw, so insert leaves its transaction
                // without setTransactionSuccessful and the write rolls back.
                return "INSERT OR ABORT INTO `profiles` (`name`,`type`,`uri`,`source`,`active`,`interval`,`id`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        // Binds the same seven columns as the insert adapter, then the id again at index 8 for the
        // WHERE clause. The row is matched by its id, and its id column is rewritten with that
        // same value.
        this.__updateAdapterOfProfileEntity = new EntityDeletionOrUpdateAdapter<ProfileEntity>(__db) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement statement, ProfileEntity value) {
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                statement.bindLong(2, value.getType());
                if (value.getUri() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUri());
                }
                if (value.getSource() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getSource());
                }
                statement.bindLong(5, value.getActive() ? 1L : 0L);
                statement.bindLong(6, value.getInterval());
                statement.bindLong(7, value.getId());
                statement.bindLong(8, value.getId());
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter, androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // When no row has a matching id, nothing changes and no error is raised.
                return "UPDATE OR ABORT `profiles` SET `name` = ?,`type` = ?,`uri` = ?,`source` = ?,`active` = ?,`interval` = ?,`id` = ? WHERE `id` = ?";
            }
        };
        // A single statement is shared across calls, so remove must release it after use before it
        // can be acquired again.
        this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM profiles WHERE id = ?";
            }
        };
        this.__preparedStmtOfSetActive = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // For example, with rows 1, 2 and 3, setActive(2) leaves active as 0, 1, 0. An id
                // that is absent leaves every row at 0.
                return "UPDATE profiles SET active = CASE WHEN id = ? THEN 1 ELSE 0 END";
            }
        };
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object insert(final ProfileEntity profileEntity, Continuation<? super Long> continuation) {
        // The true flag asks Room to run the callable on its transaction executor. The Long
        // returned is the new row's rowid from insertAndReturnId.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws Exception {
                ProfileDao_Impl.this.__db.beginTransaction();
                try {
                    long _result = ProfileDao_Impl.this.__insertionAdapterOfProfileEntity.insertAndReturnId(profileEntity);
                    // This line is reached only if the insert did not throw; otherwise
                    // endTransaction in finally rolls the insert back.
                    ProfileDao_Impl.this.__db.setTransactionSuccessful();
                    return Long.valueOf(_result);
                } finally {
                    ProfileDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object update(final ProfileEntity profileEntity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                ProfileDao_Impl.this.__db.beginTransaction();
                try {
                    // handle binds the entity and runs the UPDATE, but its affected-row count is
                    // dropped, so updating a missing id completes without error.
                    ProfileDao_Impl.this.__updateAdapterOfProfileEntity.handle(profileEntity);
                    ProfileDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ProfileDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object remove(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction opens. release sits
                // in finally after endTransaction, so the shared statement is handed back even
                // when the delete throws.
                SupportSQLiteStatement _stmt = ProfileDao_Impl.this.__preparedStmtOfRemove.acquire();
                _stmt.bindLong(1, id);
                ProfileDao_Impl.this.__db.beginTransaction();
                try {
                    // Deleting an id that is not present affects zero rows and is not treated as
                    // an error.
                    _stmt.executeUpdateDelete();
                    ProfileDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ProfileDao_Impl.this.__db.endTransaction();
                    ProfileDao_Impl.this.__preparedStmtOfRemove.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object setActive(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // Uses the same acquire, bind and release order as remove, applied to the
                // statement that rewrites every row's flag.
                SupportSQLiteStatement _stmt = ProfileDao_Impl.this.__preparedStmtOfSetActive.acquire();
                _stmt.bindLong(1, id);
                ProfileDao_Impl.this.__db.beginTransaction();
                try {
                    // The clearing and the setting happen in this single UPDATE, so the change to
                    // all rows commits or rolls back together.
                    _stmt.executeUpdateDelete();
                    ProfileDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ProfileDao_Impl.this.__db.endTransaction();
                    ProfileDao_Impl.this.__preparedStmtOfSetActive.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object queryAll(Continuation<? super List<ProfileEntity>> continuation) {
        // The query is acquired here on the calling side and released inside call's finally, after
        // the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profiles", 0);
        // The false flag marks this as a plain read that does not go to the transaction executor.
        return CoroutinesRoom.execute(this.__db, false, new Callable<List<ProfileEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<ProfileEntity> call() throws Exception {
                // The false argument returns the cursor as is, without copying it, and null means
                // no cancellation signal is passed.
                Cursor _cursor = DBUtil.query(ProfileDao_Impl.this.__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so a renamed or dropped column makes this
                    // throw instead of reading the wrong field.
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
                    int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // getCount only sets the list's starting capacity; an empty table yields an
                    // empty list, never null.
                    List<ProfileEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Arguments follow ProfileEntity's constructor order: name, type, uri,
                        // source, active, interval, id.
                        ProfileEntity _item = new ProfileEntity(_cursor.getString(_cursorIndexOfName), _cursor.getInt(_cursorIndexOfType), _cursor.getString(_cursorIndexOfUri), _cursor.getString(_cursorIndexOfSource), _cursor.getInt(_cursorIndexOfActive) != 0, _cursor.getLong(_cursorIndexOfInterval), _cursor.getLong(_cursorIndexOfId));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object queryAllIds(Continuation<? super List<Long>> continuation) {
        // Only the id column is selected, and it is read by position 0 below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM profiles", 0);
        return CoroutinesRoom.execute(this.__db, false, new Callable<List<Long>>() {
            @Override // java.util.concurrent.Callable
            public List<Long> call() throws Exception {
                Cursor _cursor = DBUtil.query(ProfileDao_Impl.this.__db, _statement, false, null);
                try {
                    List<Long> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // A NULL id becomes a null element rather than 0, so the returned list can
                        // contain nulls.
                        Long _item = _cursor.isNull(0) ? null : Long.valueOf(_cursor.getLong(0));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object queryActive(Continuation<? super ProfileEntity> continuation) {
        // LIMIT 1 returns a single row even if several are flagged, and with no ORDER BY nothing
        // here decides which one.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profiles WHERE active = 1 LIMIT 1", 0);
        return CoroutinesRoom.execute(this.__db, false, new Callable<ProfileEntity>() {
            @Override // java.util.concurrent.Callable
            public ProfileEntity call() throws Exception {
                // Stays null when no row is active, and that null becomes the coroutine's result.
                ProfileEntity _result = null;
                Cursor _cursor = DBUtil.query(ProfileDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
                    int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // moveToFirst returns false on an empty cursor, which leaves _result null.
                    if (_cursor.moveToFirst()) {
                        _result = new ProfileEntity(_cursor.getString(_cursorIndexOfName), _cursor.getInt(_cursorIndexOfType), _cursor.getString(_cursorIndexOfUri), _cursor.getString(_cursorIndexOfSource), _cursor.getInt(_cursorIndexOfActive) != 0, _cursor.getLong(_cursorIndexOfInterval), _cursor.getLong(_cursorIndexOfId));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.ProfileDao
    public Object queryById(long id, Continuation<? super ProfileEntity> continuation) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profiles WHERE id = ?", 1);
        // The id is bound before execute, so the callable needs no state of its own beyond the
        // statement.
        _statement.bindLong(1, id);
        return CoroutinesRoom.execute(this.__db, false, new Callable<ProfileEntity>() {
            @Override // java.util.concurrent.Callable
            public ProfileEntity call() throws Exception {
                ProfileEntity _result = null;
                Cursor _cursor = DBUtil.query(ProfileDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
                    int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // If no row has this id, the cursor is empty and the method yields null.
                    if (_cursor.moveToFirst()) {
                        _result = new ProfileEntity(_cursor.getString(_cursorIndexOfName), _cursor.getInt(_cursorIndexOfType), _cursor.getString(_cursorIndexOfUri), _cursor.getString(_cursorIndexOfSource), _cursor.getInt(_cursorIndexOfActive) != 0, _cursor.getLong(_cursorIndexOfInterval), _cursor.getLong(_cursorIndexOfId));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }
}
