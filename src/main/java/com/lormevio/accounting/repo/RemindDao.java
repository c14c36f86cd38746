package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by RemindRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface RemindDao {
    g_2<Integer> saveRemind(Context context, Remind saveRemind);

    g_2<List<Remind>> loadReminds(Context context, User user);

    g_2<List<Remind>> loadRemindsSince(Context context, User user, long lastSyncTime);

    g_2<Integer> saveUserRemind(Context context, User user, Remind remind);

    /**
     * Updates by remind name within the given user, using the repeat flag passed in.
     */
    g_2<Integer> updateRemindByName(Context context, User user, String remindName, boolean repeat);

    g_2<Remind> loadRemindByName(Context context, String remindName);

    g_2<Integer> saveRemindForDate(Context context, String remindName, Date lastRepeatRemind);

    boolean importRemindBatch(Context context, Iterator<Remind> remindIterator, long lastSyncTime, long currentSyncTime);

    /**
     * Synchronous count with no checked exception declared.
     */
    int countReminds(Context context, User user);
}
