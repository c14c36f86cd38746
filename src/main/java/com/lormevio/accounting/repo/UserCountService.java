package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.SyncResponse;

import rx.Observable;

import java.sql.SQLException;

public interface UserCountService {
    /**
     * Returns a plain int rather than a Observable, so the count is already computed when the call
     * returns. A caller on the UI thread waits for it.
     */
    int countUserRecords(Context context, User user, long lastSyncTime);

    int countUserRecordsByType(Context context,
                               User user,
                               long lastSyncTime,
                               int type);

    Observable<Integer> getUserCount(Context context,
                                                       User user);

    /**
     * clsArray is varargs. Calling with no classes passes an empty array, not null.
     */
    Observable<Boolean> existsUserRecords(Context context,
                                                                User user,
                                                                long afterTime,
                                                                Class... clsArray);

    Observable<Boolean> uploadUserData(Context context,
                                                            User user,
                                                            SyncResponse data,
                                                            boolean enc);

    Observable<Long> sumUserRecords(Context context,
                                                       User user,
                                                       Class... clsArray);

    Observable<Long> getRecordCountByName(Context context, String className);

    /**
     * The only method here declaring SQLException, so callers must catch or rethrow it.
     */
    long queryLongByName(Context context, String className) throws SQLException;

    Observable<Long> getTotalByName(Context context, String className);
}
