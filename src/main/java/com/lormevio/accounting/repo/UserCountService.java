package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.SyncResponse;

import rx.Observable;

import java.sql.SQLException;

public interface UserCountService {
    /**
     * Deletes the user's bk_sync rows at or below the given version and returns how many went.
     * Returns a plain int rather than a Observable, so the delete is already done when the call
     * returns. A caller on the UI thread waits for it.
     */
    int deleteSyncRecordsUpTo(Context context, User user, long version);

    /**
     * Adds a bk_sync row of the user with the given version and type; returns the rows added.
     */
    int saveSyncRecord(Context context,
                               User user,
                               long version,
                               int type);

    /**
     * Deletes every bk_sync row of the user, so the next sync uploads all data.
     */
    Observable<Integer> deleteSyncRecords(Context context,
                                                       User user);

    /**
     * clsArray is varargs. Calling with no classes passes an empty array, not null.
     */
    Observable<Boolean> existsUserRecords(Context context,
                                                                User user,
                                                                long afterTime,
                                                                Class... clsArray);

    /**
     * Saves what a login returns, locally; uploads nothing.
     */
    Observable<Boolean> saveUserData(Context context,
                                                            User user,
                                                            SyncResponse data,
                                                            boolean enc);

    /**
     * The largest version of the user's rows in the given tables.
     */
    Observable<Long> getMaxVersion(Context context,
                                                       User user,
                                                       Class... clsArray);

    /**
     * The user's current version; a write stamps this + 1.
     */
    Observable<Long> getCurrentVersion(Context context, String userId);

    /**
     * getCurrentVersion, synchronously. The only method here declaring SQLException, so callers
     * must catch or rethrow it.
     */
    long queryCurrentVersion(Context context, String userId) throws SQLException;

    /**
     * The server version of the user's last merged download; -1 if the user never synced.
     */
    Observable<Long> getSyncVersion(Context context, String userId);
}
