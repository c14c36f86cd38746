package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by RemindRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface RemindDao {
    Observable<Integer> saveRemind(Context context, Remind remind);

    Observable<List<Remind>> loadReminds(Context context, User user);

    Observable<List<Remind>> loadRemindsSince(Context context, User user, long sinceVersion);

    Observable<Integer> deleteRemind(Context context, User user, Remind remind);

    /**
     * Opens or closes the remind of that id (istate 1 or 0).
     */
    Observable<Integer> updateRemindById(Context context, User user, String remindId, boolean open);

    Observable<Remind> loadRemindById(Context context, String remindId);

    Observable<Integer> saveRemindForDate(Context context, String remindId, Date lastRepeatRemind);

    boolean importRemindBatch(Context context, Iterator<Remind> remindIterator, long sinceVersion, long version);

    /**
     * Deletes every remind row of the user outright and returns the number deleted, or -1 when the
     * delete fails (SyncService.dropUserData).
     */
    int deleteReminds(Context context, User user);
}
