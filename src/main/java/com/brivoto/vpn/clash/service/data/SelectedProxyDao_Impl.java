/*
 * Keeps rows of profile id, proxy and selected strings in the `selected_proxies` table, through
 * suspend methods whose work CoroutinesRoom.execute runs as Callables. setSelectedForProfile
 * writes one row, removeSelectedForProfile deletes a profile's rows whose proxy appears in a given
 * list, and querySelectedForProfile reads back all rows for a profile. Both writes run inside an
 * explicit transaction on Room's transaction executor. The read acquires a pooled query and
 * releases it, together with the cursor, in finally.
 */
package com.brivoto.vpn.clash.service.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SelectedProxyDao_Impl implements SelectedProxyDao {
    public final RoomDatabase __db;
    /**
     * Built once and reused. Because it uses INSERT OR REPLACE, a row that clashes on a uniqueness
     * constraint replaces the old row instead of failing.
     */
    public final EntityInsertionAdapter<SelectedProxyEntity> __insertionAdapterOfSelectedProxyEntity;

    public SelectedProxyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSelectedProxyEntity = new EntityInsertionAdapter<SelectedProxyEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, SelectedProxyEntity value) {
                // profile_id is bound as a plain long. proxy and selected may be null, in which
                // case they are bound as SQL NULL.
                statement.bindLong(1, value.getProfileId());
                if (value.getProxy() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getProxy());
                }
                if (value.getSelected() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSelected());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "INSERT OR REPLACE INTO `selected_proxies` (`profile_id`,`proxy`,`selected`) VALUES (?,?,?)";
            }
        };
    }

    @Override // com.brivoto.vpn.clash.service.data.SelectedProxyDao
    public Object setSelectedForProfile(final SelectedProxyEntity selectedProxyEntity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                SelectedProxyDao_Impl.this.__db.beginTransaction();
                try {
                    // The generated row id is not returned. Writing again for a key that already
                    // exists overwrites the stored values.
                    SelectedProxyDao_Impl.this.__insertionAdapterOfSelectedProxyEntity.insert(selectedProxyEntity);
                    SelectedProxyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SelectedProxyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.SelectedProxyDao
    public Object removeSelectedForProfile(final long id, final List<String> selected, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The SQL is rebuilt on every call because the IN list needs one placeholder per
                // element. For profile 7 and ["A","B"], the result ends in "proxy in (?,?)", with
                // 7 bound at index 1, A at 2 and B at 3.
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("DELETE FROM selected_proxies WHERE profile_id = ");
                _stringBuilder.append("?");
                _stringBuilder.append(" AND proxy in (");
                StringUtil.appendPlaceholders(_stringBuilder, selected.size());
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                // The statement is compiled directly on each call rather than shared, since its
                // text changes with the list size. It is bound before the transaction begins.
                SupportSQLiteStatement _stmt = SelectedProxyDao_Impl.this.__db.compileStatement(_sql);
                _stmt.bindLong(1, id);
                // Index 1 holds the profile id, so the list values start at index 2.
                int _argIndex = 2;
                for (String proxy : selected) {
                    // A null element binds NULL, which never counts as a match under IN, so it
                    // removes no row.
                    if (proxy == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindString(_argIndex, proxy);
                    }
                    _argIndex++;
                }
                SelectedProxyDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    SelectedProxyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SelectedProxyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brivoto.vpn.clash.service.data.SelectedProxyDao
    public Object querySelectedForProfile(long profileId, Continuation<? super List<SelectedProxyEntity>> continuation) {
        // Returns every row for the given profile; an unknown profile id gives an empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM selected_proxies WHERE profile_id = ?", 1);
        _statement.bindLong(1, profileId);
        return CoroutinesRoom.execute(this.__db, false, new Callable<List<SelectedProxyEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<SelectedProxyEntity> call() throws Exception {
                Cursor _cursor = DBUtil.query(SelectedProxyDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
                    int _cursorIndexOfProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy");
                    int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
                    List<SelectedProxyEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Arguments follow the column order profile_id, proxy, selected, each read
                        // by the index looked up above.
                        SelectedProxyEntity _item = new SelectedProxyEntity(_cursor.getLong(_cursorIndexOfProfileId), _cursor.getString(_cursorIndexOfProxy), _cursor.getString(_cursorIndexOfSelected));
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
}
