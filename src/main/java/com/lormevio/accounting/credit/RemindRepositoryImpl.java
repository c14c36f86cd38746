/*
 * Keeps each user's reminder rows in the same versioned scheme as the member rows. A local write
 * stamps current version + 1, an update time and an operation type. loadRemindsSince selects rows
 * above a version, and importRemindBatch merges an incoming batch in one transaction. The last
 * remind date is kept apart from the synced fields: saveRemindForDate sets it without touching
 * version or update time, saveRemind clears it, and an import that replaces a row keeps the local
 * value. The import and every single-row write hold the Remind class lock, so they do not
 * interleave, and deleteRemind marks rows with operation type 2 rather than removing them.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.RemindDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class RemindRepositoryImpl implements RemindDao {
    private Logger logger = new Logger();

    /**
     * saveRemind, updateRemindById and deleteRemind all map over this provider's Observable, so
     * their writes run only on subscription.
     */
    private UserCountService versionProvider;

    public RemindRepositoryImpl(UserCountService versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Emits the user's reminds with iversion strictly above version. This includes rows marked
     * deleted, because deleteRemind keeps the row and raises its version. Errors go to onError
     * without being logged.
     */
    @Override
    public Observable<List<Remind>> loadRemindsSince(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Remind, String> queryBuilder = helper.getRemindDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .gt("iversion", version)
                            .eq("cuserid", user.getUserId())
                            .and(2);
                    List<Remind> remindList = queryBuilder.query();
                    subscriber.onNext(remindList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * First lifts every remind row above startVersion to lastRecordVersion + 1 in one update, then
     * merges the incoming rows. A new row is inserted. A locally deleted row is skipped. An
     * incoming deletion is written. Any other incoming row is written only if its update time is
     * strictly later. Returns true on commit and false after a logged SQLException.
     */
    @Override
    public boolean importRemindBatch(final Context context, final Iterator<Remind> reminds, final long startVersion, final long lastRecordVersion) {
        final Context appContext = context.getApplicationContext();
        synchronized (Remind.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            boolean res = false;
            try {
                res = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Remind, String> remindDao = helper.getRemindDao();
                        UpdateBuilder<Remind, String> updateBuilder = remindDao.updateBuilder();
                        // The update is not limited to one user. With startVersion 10 and
                        // lastRecordVersion 20, a row at 12 becomes 21, and this happens before
                        // the loop so imported rows keep their own versions.
                        updateBuilder.updateColumnValue("iversion", lastRecordVersion + 1);
                        updateBuilder.where().gt("iversion", startVersion);
                        updateBuilder.update();
                        while (reminds.hasNext()) {
                            Remind remind = reminds.next();
                            remind.restoreForeignId();//恢复外健关联
                            Remind localRemind = remindDao.queryForId(remind.getRemindId());
                            if (localRemind == null)
                                remindDao.create(remind);
                            else {
                                //本地类型为删除
                                if (localRemind.getOperationType() == 2)
                                    continue;
                                else if (remind.getOperationType() == 2) {
                                    remindDao.update(remind);
                                } else if (localRemind.getUpdateTime().getTime() < remind.getUpdateTime().getTime()) {
                                    // Without this copy, the incoming row would overwrite the
                                    // local last remind date with whatever the batch carried.
                                    // Incoming deletions skip this step and take the incoming
                                    // value.
                                    remind.setLastRemindDate(localRemind.getLastRemindDate());//恢复本次提醒时间
                                    remindDao.update(remind);
                                }
                            }
                        }
                        logger.debug("mergeRemind check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // Returns false after logging, and the transaction has been rolled back.
                logger.error("mergeRemind failed", e);
            }
            return res;
        }
    }

    /**
     * Emits every remind of the user, closed and deleted ones included, in no set order.
     * Exceptions.throwOrReport rethrows fatal errors and hands the rest to onError.
     */
    @Override
    public Observable<List<Remind>> loadReminds(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                try {
                    QueryBuilder<Remind, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getRemindDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", user);
                    List<Remind> remindList = queryBuilder.query();
                    subscriber.onNext(remindList);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * An unknown id emits null as an ordinary value, not an error.
     */
    @Override
    public Observable<Remind> loadRemindById(final Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Remind>() {
            @Override
            public void call(Subscriber<? super Remind> subscriber) {
                try {
                    Remind remind = DBHelper.getInstance(appContext)
                            .getRemindDao()
                            .queryForId(remindId);
                    subscriber.onNext(remind);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * Sets only the row's last remind date and emits the update count, or 0 when the id is
     * unknown. Version, update time and operation type stay as they were, so loadRemindsSince does
     * not pick up this change.
     */
    @Override
    public Observable<Integer> saveRemindForDate(final Context context, final String remindId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    int count = 0;
                    // The load and the write share the Remind class lock, so an import or another
                    // single-row write cannot replace the row in between.
                    synchronized (Remind.class) {
                        Dao<Remind, String> dao = DBHelper.getInstance(appContext).
                                getRemindDao();
                        Remind remind = dao.queryForId(remindId);
                        if (remind != null) {
                            remind.setLastRemindDate(date);
                            count = dao.update(remind);
                        }
                    }
                    subscriber.onNext(count);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * Inserts the remind, or replaces the row with the same id. The row is stamped with current
     * version + 1, operation type 1 and a cleared last remind date, so every save discards the
     * stored remind date. The existence check and the write share the lock, so a concurrent import
     * cannot insert the same id between them.
     */
    @Override
    public Observable<Integer> saveRemind(final Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getCurrentVersion(appContext, remind.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        remind.setUpdateTime(new Date());
                        remind.setOperationType(1);
                        remind.setLastRemindDate(null);
                        remind.setVersion(version + 1);
                        try {
                            Dao<Remind, String> dao = DBHelper.getInstance(appContext)
                                    .getRemindDao();
                            Remind dbRemind;
                            synchronized (Remind.class) {
                                dbRemind = dao.queryForId(remind.getRemindId());
                                if (dbRemind != null) {
                                    remind.setLastRemindDate(null);
                                    return dao.update(remind);
                                } else {
                                    return dao.create(remind);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, not only SQLException, is wrapped so map delivers it to
                            // onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * remindId is the primary key. open maps to istate 1 and closed maps to 0. An unknown
     * id emits 0 and bumps no version.
     */
    @Override
    public Observable<Integer> updateRemindById(final Context context, final User user, final String remindId, final boolean open) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getCurrentVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        try {
                            Dao<Remind, String> dao = DBHelper.getInstance(appContext)
                                    .getRemindDao();
                            synchronized (Remind.class) {
                                Remind remind = dao.queryForId(remindId);
                                if (remind != null) {
                                    remind.setUpdateTime(new Date());
                                    remind.setOperationType(1);
                                    remind.setVersion(version + 1);
                                    remind.setState(open ? 1 : 0);
                                    return dao.update(remind);
                                } else {
                                    return 0;
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Marks the given remind deleted (operation type 2) with current version + 1 and writes the
     * whole object by id. The row stays, so loadRemindsSince can select the deletion and
     * importRemindBatch will not overwrite it. Emits 0 when no row has that id.
     */
    @Override
    public Observable<Integer> deleteRemind(final Context context, final User user, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getCurrentVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (Remind.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                remind.setOperationType(2);
                                remind.setVersion(version + 1);
                                remind.setUpdateTime(new Date());
                                return remindDao.update(remind);
                            } catch (SQLException e) {
                                // The remind's string form is logged with the failure before it is
                                // rethrown for onError.
                                logger.error("delete remind failed->" + remind, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }


                });
    }

    /**
     * Removes the user's rows outright with no version change. Returns the deleted count, or -1
     * after a SQLException so that a failure can be told apart from a user with no rows.
     */
    @Override
    public int deleteReminds(Context context, User user) {
        int count;
        DeleteBuilder<Remind, String> deleteBuilder;
        try {
            deleteBuilder = DBHelper.getInstance(context).getRemindDao().deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }
}
