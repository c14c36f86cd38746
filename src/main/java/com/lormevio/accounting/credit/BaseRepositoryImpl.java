package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.SyncRecord;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.SyncResponse;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Versions and sync bookkeeping. Versions are millisecond stamps: a user's current version is the
 * largest of the clock, the iversion of the user's rows and the versions in the user's bk_sync
 * rows, and every write stamps that value + 1, so the counter only rises. bk_sync keeps one row per
 * sync step: itype 0 = the server version a download was merged at, itype 1 = an upload started.
 */
public class BaseRepositoryImpl implements UserCountService {
    private Logger logger = new Logger();

    /**
     * The tables whose rows carry a version.
     */
    private static final Class<?>[] VERSIONED = {UserCharge.class, UserBill.class, FundAccount.class,
            BooksType.class, Member.class, MemberCharge.class, Budget.class, Remind.class, CreditExtra.class,
            LoanOwed.class, CreditRepayment.class, TransferCycle.class, AutoConfig.class, ShareBooks.class,
            ShareBooksMember.class, ShareBooksFriendsMark.class};

    public BaseRepositoryImpl() {
    }

    /**
     * Deletes the user's bk_sync rows at or below the version the finished sync started from; the
     * download row of this round is added next. Returns the rows deleted.
     */
    @Override
    public int deleteSyncRecordsUpTo(Context context, User user, long version) {
        try {
            DeleteBuilder<SyncRecord, Long> builder = DBHelper.getInstance(context.getApplicationContext())
                    .getSyncDao().deleteBuilder();
            builder.where().eq("cuserid", user.getUserId()).and().le("iversion", version);
            return builder.delete();
        } catch (SQLException e) {
            logger.error("deleteSyncRecordsUpTo failed->", e);
            return 0;
        }
    }

    /**
     * Adds a bk_sync row (user, version, type, now). Returns the rows added, 0 on failure.
     */
    @Override
    public int saveSyncRecord(Context context, User user, long version, int type) {
        try {
            return DBHelper.getInstance(context.getApplicationContext()).getSyncDao()
                    .create(new SyncRecord(user, version, type, new Date()));
        } catch (SQLException e) {
            logger.error("saveSyncRecord failed->", e);
            return 0;
        }
    }

    /**
     * Deletes every bk_sync row of the user, so the next sync uploads all data. Emits the rows
     * deleted.
     */
    @Override
    public Observable<Integer> deleteSyncRecords(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DeleteBuilder<SyncRecord, Long> builder = DBHelper.getInstance(appContext).getSyncDao().deleteBuilder();
                    builder.where().eq("cuserid", user.getUserId());
                    subscriber.onNext(builder.delete());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * True if a row of the user in one of the given tables was written after afterTime (ms). The
     * write date, not the version: the upgrade steps after each sync stamp versions on every user.
     */
    @Override
    public Observable<Boolean> existsUserRecords(final Context context, final User user, final long afterTime, final Class... clsArray) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    boolean exists = false;
                    for (Class cls : clsArray) {
                        Dao<?, ?> dao = helper.getDao(cls);
                        if (!hasColumns(dao, "cwritedate", "cuserid")) {
                            continue;
                        }
                        QueryBuilder<?, ?> builder = dao.queryBuilder();
                        builder.where().eq("cuserid", user.getUserId()).and().gt("cwritedate", new Date(afterTime));
                        if (builder.countOf() > 0) {
                            exists = true;
                            break;
                        }
                    }
                    subscriber.onNext(exists);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Saves what a login returns, locally and in one transaction: the user, a UserExtra row when the
     * user has none yet, and the bill types, books, fund accounts, categories and members of the
     * payload. Emits true.
     */
    @Override
    public Observable<Boolean> saveUserData(final Context context, final User user, final SyncResponse data, boolean enc) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            helper.getUserDao().createOrUpdate(user);
                            Dao<UserExtra, String> extraDao = helper.getUserExtraDao();
                            UserExtra extra = extraDao.queryForId(user.getUserId());
                            if (extra == null) {
                                extra = new UserExtra(user);
                                extraDao.create(extra);
                            }
                            user.setUserExtra(extra);
                            // JSON fills the id fields only: the rows get their user (and category) back first.
                            for (BooksType row : nonNull(data.getBooksType())) row.restoreForeignId();
                            for (FundAccount row : nonNull(data.getFundInfo())) row.restoreForeignId();
                            for (UserBill row : nonNull(data.getUserBill())) row.restoreForeignId();
                            for (Member row : nonNull(data.getMembers())) row.restoreForeignId();
                            saveAll(helper.getBillTypeDao(), data.getBillType());
                            saveAll(helper.getBooksTypeDao(), data.getBooksType());
                            saveAll(helper.getFundAccountDao(), data.getFundInfo());
                            saveAll(helper.getUserBillDao(), data.getUserBill());
                            saveAll(helper.getMemberDao(), data.getMembers());
                            return null;
                        }
                    });
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("saveUserData failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    private static <T> Collection<T> nonNull(Collection<T> rows) {
        return rows == null ? java.util.Collections.<T>emptyList() : rows;
    }

    private static <T> void saveAll(Dao<T, String> dao, Collection<T> rows) throws SQLException {
        if (rows != null) {
            for (T row : rows) {
                dao.createOrUpdate(row);
            }
        }
    }

    /**
     * The largest version of the user's rows in the given tables; 0 without rows.
     */
    @Override
    public Observable<Long> getMaxVersion(final Context context, final User user, final Class... clsArray) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    subscriber.onNext(maxVersion(DBHelper.getInstance(appContext), user.getUserId(), clsArray));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The user's current version; null means every user. A write stamps this + 1.
     */
    @Override
    public Observable<Long> getCurrentVersion(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    subscriber.onNext(queryCurrentVersion(appContext, userId));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public long queryCurrentVersion(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        long max = Math.max(maxVersion(helper, userId, VERSIONED), maxVersion(helper, userId, SyncRecord.class));
        return Math.max(max, System.currentTimeMillis());
    }

    /**
     * The server version of the user's last merged download; -1 if the user never synced.
     */
    @Override
    public Observable<Long> getSyncVersion(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    subscriber.onNext(DBHelper.getInstance(appContext).getSyncDao().queryRawValue(
                            "select ifnull(max(iversion), -1) from bk_sync where cuserid = ? and itype = 0", userId));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    private static long maxVersion(DBHelper helper, String userId, Class... classes) throws SQLException {
        long max = 0;
        for (Class cls : classes) {
            Dao<?, ?> dao = helper.getDao(cls);
            if (!hasColumns(dao, "iversion")) {
                continue;
            }
            long value;
            if (TextUtils.isEmpty(userId)) {
                value = dao.queryRawValue("select ifnull(max(iversion), 0) from " + dao.getTableName());
            } else if (hasColumns(dao, "cuserid")) {
                value = dao.queryRawValue("select ifnull(max(iversion), 0) from " + dao.getTableName()
                        + " where cuserid = ?", userId);
            } else {
                continue;
            }
            max = Math.max(max, value);
        }
        return max;
    }

    private static boolean hasColumns(Dao<?, ?> dao, String... columns) {
        TableInfo<?, ?> info = ((BaseDaoImpl<?, ?>) dao).getTableInfo();
        for (String column : columns) {
            if (!info.hasColumnName(column)) {
                return false;
            }
        }
        return true;
    }
}
