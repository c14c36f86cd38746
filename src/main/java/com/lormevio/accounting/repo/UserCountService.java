package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.SyncResponse;

import e.g_2;

import java.sql.SQLException;

public interface UserCountService {
    /**
     * Returns a plain int rather than a g_2, so the count is already computed when the call
     * returns. A caller on the UI thread waits for it.
     */
    int countUserRecords(Context context, User user, long lastSyncTime);

    int countUserRecordsByType(Context context,
                               User user,
                               long lastSyncTime,
                               int type);

    g_2<Integer> getUserCount(Context context,
                                                       User user);

    /**
     * clsArray is varargs. Calling with no classes passes an empty array, not null.
     */
    g_2<Boolean> existsUserRecords(Context context,
                                                                User user,
                                                                long afterTime,
                                                                Class... clsArray);

    g_2<Boolean> uploadUserData(Context context,
                                                            User user,
                                                            SyncResponse data,
                                                            boolean enc);

    g_2<Long> sumUserRecords(Context context,
                                                       User user,
                                                       Class... clsArray);

    g_2<Long> getRecordCountByName(Context context, String className);

    /**
     * The only method here declaring SQLException, so callers must catch or rethrow it.
     */
    long queryLongByName(Context context, String className) throws SQLException;

    g_2<Long> getTotalByName(Context context, String className);
}
