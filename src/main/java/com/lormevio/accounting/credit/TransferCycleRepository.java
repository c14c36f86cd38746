/*
 * Keeps recurring transfer cycles and their paired transfer charges in the local ORMLite database,
 * and exposes reads and writes as RxJava observables. Each write method first gets the user's
 * current version from the UserCountService and stamps every row it touches with that value plus
 * one. It also sets an operation type (0 when a charge is created, 1 when updated, 2 when
 * deleted), and the reads filter on it. A cycle's charges are written as an out/in pair that share
 * an id of the form cycleId-n, where n is a numeric suffix. mergeTransferCycles applies synced
 * cycles under the same TransferCycle.class lock that saveTransferCycle holds, then marks surplus
 * charge pairs as deleted. Each read wraps one query in Observable.create and ends with onNext
 * then onCompleted, or with onError.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.TransferCycleService;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TransferCycleRepository implements TransferCycleService {

    /**
     * Used to log failures; several write paths also log here before returning 0.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the user's current version; each write maps over its emission and stamps rows with
     * that version plus one.
     */
    private UserCountService versionSource;

    /**
     * The version source is injected so each write can derive its new version from it.
     */
    public TransferCycleRepository(UserCountService versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Writes a new or changed cycle and returns the number of rows written. A cycle of type -1
     * gives 3 on success (two charges plus the one cycle row); any other type gives 1. Any
     * exception is logged and gives 0.
     */
    @Override
    public Observable<Integer> saveTransferCycle(final Context context, final TransferCycle cycle) {
        // The application context is kept so the deferred work holds no Activity reference.
        final Context appContext = context.getApplicationContext();
        // The database work runs inside map, so it happens only once the version is emitted.
        return versionSource.getCurrentVersion(appContext, cycle.getUser().getUserId()).map(new Func1<Long, Integer>() {

            @Override
            public Integer call(final Long version) {
                // This is the same monitor mergeTransferCycles holds, so a save and a sync merge
                // do not interleave.
                synchronized (TransferCycle.class) {
                    try {
                        // The charge inserts and the cycle write share one transaction, so a
                        // failure rolls back all of them and no half-written pair is left behind.
                        return TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {

                            @Override
                            public Integer call() throws Exception {
                                return insertInTransaction();
                            }

                            public Integer insertInTransaction() throws Exception {
                                int successCount = 0;
                                // With a current version of 5, the cycle and both charges are
                                // stored with version 6.
                                long newVersion = version + 1;
                                Date writeTime = new Date();

                                // Add time and update time get the same instant, so a fresh cycle
                                // starts with equal timestamps.
                                cycle.setUpdateTime(writeTime);
                                cycle.setAddTime(writeTime);
                                cycle.setVersion(newVersion);

                                // cycle type -1: add the matching out and in charges right away
                                if (cycle.getCycleType() == -1) {
                                    // Each charge gets its own random UUID as its key; the cycle
                                    // link is kept separately in the type id.
                                    UserCharge chargeOut = new UserCharge(UUID.randomUUID().toString());
                                    chargeOut.setUser(cycle.getUser());
                                    chargeOut.setFundAccount(cycle.getOutAccount());
                                    // The out leg uses bill type "4" and the in leg uses "3". Both
                                    // legs have charge type 5, which the charge queries below
                                    // filter on.
                                    chargeOut.setBillType(new BillType("4"));
                                    chargeOut.setMoney(cycle.getMoney());
                                    chargeOut.setType(5);
                                    // The dash suffix numbers the occurrences of the cycle,
                                    // starting at 1 here. For cycle "abc" both legs get "abc-1".
                                    // updateTransferCycle and getChargeOfCycle read this suffix
                                    // back.
                                    chargeOut.setTypeId(cycle.getCycleId() + "-1");
                                    chargeOut.setMemo(cycle.getMemo());
                                    chargeOut.setDate(cycle.getStartDate());
                                    chargeOut.setUpdateTime(writeTime);
                                    chargeOut.setClientAddDate(writeTime);
                                    chargeOut.setOperationType(0);
                                    chargeOut.setVersion(newVersion);

                                    UserCharge chargeIn = new UserCharge(UUID.randomUUID().toString());
                                    chargeIn.setUser(cycle.getUser());
                                    chargeIn.setFundAccount(cycle.getInAccount());
                                    chargeIn.setBillType(new BillType("3"));
                                    chargeIn.setMoney(cycle.getMoney());
                                    chargeIn.setType(5);
                                    chargeIn.setTypeId(cycle.getCycleId() + "-1");
                                    chargeIn.setMemo(cycle.getMemo());
                                    chargeIn.setDate(cycle.getStartDate());
                                    chargeIn.setClientAddDate(writeTime);
                                    chargeIn.setUpdateTime(writeTime);
                                    chargeIn.setOperationType(0);
                                    chargeIn.setVersion(newVersion);

                                    // Both legs are inserted before the cycle row; create returns
                                    // 1 per inserted row.
                                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                                    successCount += userChargeDao.create(chargeOut);
                                    successCount += userChargeDao.create(chargeIn);
                                }

                                // createOrUpdate inserts the cycle when its id is new and updates
                                // it otherwise; the number of changed lines is added to the count.
                                successCount += DBHelper.getInstance(appContext).getTransferCycleDao().createOrUpdate
                                        (cycle).getNumLinesChanged();
                                return successCount;
                            }
                        });
                    } catch (Exception e) {
                        // Any failure inside the transaction lands here after the rollback, and
                        // the caller sees 0 rows.
                        logger.error("addTransferCycle failed", e);
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Marks the cycle as updated (operation type 1) with the next version and returns the number
     * of cycle rows updated, plus 2 when a new charge pair is written. Only SQLException is
     * caught, and it gives 0.
     */
    @Override
    public Observable<Integer> updateTransferCycle(Context context, final TransferCycle cycle, final boolean fixedTransCharges) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, cycle.getUser().getUserId()).map(new Func1<Long, Integer>() {

            @Override
            public Integer call(Long version) {
                try {
                    int updateCount = 0;
                    Date updateTime = new Date();
                    long newVersion = version + 1;
                    cycle.setUpdateTime(updateTime);
                    cycle.setOperationType(1);
                    cycle.setVersion(newVersion);

                    // A new charge pair is written only when the caller does not pass
                    // fixedTransCharges and the cycle is of type -1.
                    if (!fixedTransCharges && cycle.getCycleType() == -1) {
                        Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                        QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                        // Selects this user's type-5 charges whose cid starts with the cycle id
                        // and a dash; and(3) joins the three conditions.
                        queryBuilder.where().eq("cuserid", cycle.getUser().getUserId()).eq("ichargetype", 5).like("cid", cycle.getCycleId() + "-%").and(3);
                        queryBuilder.orderBy("cbilldate", false);
                        // The newest charge by bill date comes first because of the descending
                        // order.
                        UserCharge recentCharge = queryBuilder.query().get(0);
                        // reuse the suffix after the last "-" of the most recent charge
                        String index = recentCharge.getTypeId();
                        // For the id "abc-3", lastIndexOf("-") is 3, so the substring from 4 gives
                        // "3".
                        index = index.substring(index.lastIndexOf("-") + 1, index.length());
                        UserCharge chargeOut = new UserCharge(UUID.randomUUID().toString());
                        chargeOut.setUser(cycle.getUser());
                        chargeOut.setFundAccount(cycle.getOutAccount());
                        chargeOut.setBillType(new BillType("4"));
                        chargeOut.setMoney(cycle.getMoney());
                        chargeOut.setType(5);
                        // The new pair reuses the newest suffix instead of taking the next one, so
                        // it shares its id group with that earlier pair.
                        chargeOut.setTypeId(cycle.getCycleId() + "-" + index);
                        chargeOut.setMemo(cycle.getMemo());
                        chargeOut.setDate(cycle.getStartDate());
                        chargeOut.setUpdateTime(updateTime);
                        chargeOut.setClientAddDate(updateTime);
                        chargeOut.setOperationType(0);
                        chargeOut.setVersion(newVersion);

                        UserCharge chargeIn = new UserCharge(UUID.randomUUID().toString());
                        chargeIn.setUser(cycle.getUser());
                        chargeIn.setFundAccount(cycle.getInAccount());
                        chargeIn.setBillType(new BillType("3"));
                        chargeIn.setMoney(cycle.getMoney());
                        chargeIn.setType(5);
                        chargeIn.setTypeId(cycle.getCycleId() + "-" + index);
                        chargeIn.setMemo(cycle.getMemo());
                        chargeIn.setDate(cycle.getStartDate());
                        chargeIn.setUpdateTime(updateTime);
                        chargeIn.setClientAddDate(updateTime);
                        chargeIn.setOperationType(0);
                        chargeIn.setVersion(newVersion);
                        // The charges are created before the cycle update and add to the returned
                        // count.
                        updateCount += userChargeDao.create(chargeOut);
                        updateCount += userChargeDao.create(chargeIn);
                    }

                    // update writes the cycle by its id and returns the number of rows changed.
                    return updateCount + DBHelper.getInstance(appContext).getTransferCycleDao().update(cycle);
                } catch (SQLException e) {
                    logger.error("updateTransferCycle failed->", e);
                    return 0;
                }
            }
        });
    }

    /**
     * Soft delete: the row stays with operation type 2. Readers exclude it, and
     * mergeTransferCycles never overwrites a row in that state.
     */
    @Override
    public Observable<Integer> deleteTransferCycle(Context context, final TransferCycle transCycle) {
        // The row is kept; only its operation type, update time and version change.
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, transCycle.getUser().getUserId()).map(new Func1<Long, Integer>() {

            @Override
            public Integer call(Long version) {
                try {
                    Dao<TransferCycle, String> cycleDao = DBHelper.getInstance(appContext).getTransferCycleDao();
                    transCycle.setOperationType(2);
                    transCycle.setUpdateTime(new Date());
                    // The deleted state takes the next version, so getTransferCyclesSince reports
                    // the deletion to sync.
                    transCycle.setVersion(version + 1L);
                    return cycleDao.update(transCycle);
                } catch (Exception e) {
                    logger.error("deleteTransferCycle failed->", e);
                    return 0;
                }
            }
        });
    }

    /**
     * Emits the cycle with the given id, read from the database when subscribed.
     */
    @Override
    public Observable<TransferCycle> getTransferCycleById(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<TransferCycle>() {
            @Override
            public void call(Subscriber<? super TransferCycle> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super TransferCycle> subscriber) {
                try {
                    Dao<TransferCycle, String> cycleDao = DBHelper.getInstance(appContext).getTransferCycleDao();
                    // queryForId returns null when no row has that id, so subscribers can get a
                    // null item.
                    TransferCycle cycle = cycleDao.queryForId(cycleId);
                    subscriber.onNext(cycle);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // The error goes to the subscriber first and is logged after.
                    subscriber.onError(e);
                    logger.error("getTransferCycleById failed->", e);
                }
            }
        });
    }

    /**
     * Emits all live transfer charges of the user.
     */
    @Override
    public Observable<List<UserCharge>> getUserCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    // Keeps charges of type 4 or 5 with bill type "3" or "4", a non-null cid and
                    // an operation type other than 2; and(5) joins the five conditions.
                    queryBuilder.where().eq("cuserid", user.getUserId()).in("ichargetype", 4, 5).in("ibillid", "3", "4").isNotNull("cid").ne("operatortype", 2).and(5);
                    // Newest bill date first; charges with the same date are sorted by cid, so the
                    // two legs of a pair with the same date sort next to each other.
                    queryBuilder.orderBy("cbilldate", false).orderBy("cid", true);
                    List<UserCharge> charges = queryBuilder.query();
                    subscriber.onNext(charges);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the live charges whose cid equals the argument exactly, so for a suffixed pair the
     * argument must include the suffix, e.g. "abc-1".
     */
    @Override
    public Observable<List<UserCharge>> getUserChargesByCycleId(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    // and(4) joins the type, cid, bill type and not-deleted conditions.
                    queryBuilder.where().in("ichargetype", 4, 5).eq("cid", cycleId).in("ibillid", "3", "4").ne("operatortype", 2).and(4);
                    // Ascending bill type puts the in leg ("3") before the out leg ("4").
                    queryBuilder.orderBy("ibillid", true);
                    List<UserCharge> charges = queryBuilder.query();
                    subscriber.onNext(charges);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's live cycles, newest start date first.
     */
    @Override
    public Observable<List<TransferCycle>> getAllTransferCycles(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<TransferCycle>>() {

            @Override
            public void call(Subscriber<? super List<TransferCycle>> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super List<TransferCycle>> subscriber) {
                try {
                    Dao<TransferCycle, String> cycleDao = DBHelper.getInstance(appContext).getTransferCycleDao();
                    QueryBuilder<TransferCycle, String> queryBuilder = cycleDao.queryBuilder();
                    // Leaves out cycles of type -1, the type whose charges saveTransferCycle
                    // writes at once, as well as deleted cycles.
                    queryBuilder.where().eq("cuserid", user.getUserId()).ne("icycletype", -1).ne("operatortype", 2).and(3);
                    queryBuilder.orderBy("cbegindate", false);
                    List<TransferCycle> cycles = queryBuilder.query();
                    subscriber.onNext(cycles);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getAllTransferCycle failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the charge that carries the highest suffix of the cycle, found in two steps: a raw SQL
     * max over the suffixes, then a lookup by the rebuilt id.
     */
    @Override
    public Observable<UserCharge> getChargeOfCycle(Context context, final TransferCycle cycle) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {

            @Override
            public void call(Subscriber<? super UserCharge> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super UserCharge> subscriber) {
                try {
                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    String cycleId = cycle.getCycleId();
                    // highest numeric suffix among the charges of this cycle
                    String sql = "SELECT max(CAST (substr(uc.cid, length(?) + 2) AS INT) ) AS suffix FROM bk_user_charge uc WHERE uc" +
                            ".cuserid = ? AND uc.ichargetype = 5 AND uc.cid LIKE ?";
                    // substr is 1-based, so starting at length(cycleId) + 2 skips the id and the
                    // dash: for "abc-12" it starts at 5 and yields "12", which the CAST turns into
                    // 12.
                    GenericRawResults<String[]> maxSuffix = userChargeDao.queryRaw(sql, cycleId, cycle.getUser().getUserId(),
                            cycleId + "%");
                    // The max comes back as a string in the first column of the only row. If
                    // nothing matches, SQL max gives NULL, and the concatenation yields cycleId +
                    // "-null".
                    cycleId += "-" + maxSuffix.getResults().get(0)[0];
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    queryBuilder.where().eq("cid", cycleId);
                    // queryForFirst gives null when no charge has that id, and that null is
                    // emitted.
                    UserCharge charge = queryBuilder.queryForFirst();
                    subscriber.onNext(charge);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTransferChargeInTransferCycle failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Inserts a caller-built out/in pair in one transaction with the next version and operation
     * type 0, returning 2 on success. Any exception gives 0 and is not logged.
     */
    @Override
    public Observable<Integer> addChargePair(Context context, final UserCharge chargeOut, final UserCharge chargeIn) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, chargeOut.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long version) {
                try {
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return updateInTransaction();
                        }

                        public Integer updateInTransaction() throws Exception {
                            Date writeTime = new Date();
                            // Both legs get the same version and timestamp, so they sync as one
                            // change.
                            long ver = version + 1;
                            chargeOut.setUpdateTime(writeTime);
                            chargeOut.setClientAddDate(writeTime);
                            chargeOut.setVersion(ver);
                            chargeOut.setOperationType(0);
                            chargeIn.setUpdateTime(writeTime);
                            chargeIn.setClientAddDate(writeTime);
                            chargeIn.setVersion(ver);
                            chargeIn.setOperationType(0);
                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                            // Both creates run in the transaction, so if the second insert fails
                            // the first one is rolled back too.
                            return userChargeDao.create(chargeOut) + userChargeDao.create(chargeIn);
                        }
                    });
                } catch (Exception e) {
                    // Failures are swallowed here without logging; callers only see 0.
                    return 0;
                }
            }
        });
    }

    /**
     * Flags both legs of a pair in one transaction: updateOrDelete true sets operation type 1 and
     * false sets 2, and both get the next version. Returns the number of rows updated; only
     * SQLException is caught.
     */
    @Override
    public Observable<Integer> updateChargePairFlag(Context context, final UserCharge chargeOut, final UserCharge chargeIn, final boolean
            updateOrDelete) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, chargeOut.getUser().getUserId()).map(new Func1<Long, Integer>() {

            @Override
            public Integer call(final Long version) {
                try {
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return updateInTransaction();
                        }

                        public Integer updateInTransaction() throws Exception {
                            long ver = version + 1;
                            Date writeTime = new Date();
                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                            // Flagging a pair with 2 hides both legs from getUserCharges and
                            // getUserChargesByCycleId, which exclude that type.
                            chargeOut.setOperationType(updateOrDelete ? 1 : 2);
                            chargeIn.setOperationType(updateOrDelete ? 1 : 2);
                            chargeOut.setUpdateTime(writeTime);
                            chargeIn.setUpdateTime(writeTime);
                            chargeOut.setVersion(ver);
                            chargeIn.setVersion(ver);
                            // Each update returns the number of rows changed, so a full success
                            // gives 2.
                            return userChargeDao.update(chargeOut) + userChargeDao.update(chargeIn);
                        }
                    });
                } catch (SQLException e) {
                    logger.error("modifyOrDeleteTransferCharge failed->", e);
                    return 0;
                }
            }
        });
    }

    /**
     * Emits the cycles changed after the given version, including deleted ones, because there is
     * no operation type filter; sync needs the deletions too.
     */
    @Override
    public Observable<List<TransferCycle>> getTransferCyclesSince(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<TransferCycle>>() {
            @Override
            public void call(Subscriber<? super List<TransferCycle>> o) {
                subscribe(o);
            }

            public void subscribe(Subscriber<? super List<TransferCycle>> subscriber) {
                try {
                    Dao<TransferCycle, String> transferCycleDao = DBHelper.getInstance(appContext).getTransferCycleDao();
                    QueryBuilder<TransferCycle, String> queryBuilder = transferCycleDao.queryBuilder();
                    // The strict gt means rows stamped exactly at the given version are not sent
                    // again.
                    queryBuilder.where().eq("cuserid", user).and().gt("iversion", version);
                    List<TransferCycle> cycles = queryBuilder.query();
                    subscriber.onNext(cycles);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncCreditRepayments failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies synced cycles in one transaction and returns true on success, or false if a
     * SQLException makes it roll back.
     */
    @Override
    public boolean mergeTransferCycles(Context context, final Iterator<TransferCycle> cycles, final long lastVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        // Holding the class monitor makes a concurrent saveTransferCycle wait until the merge is
        // done.
        synchronized (TransferCycle.class) {
            try {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return checkInTransaction();
                    }

                    public Boolean checkInTransaction() throws Exception {
                        Dao<TransferCycle, String> cycleDao = dbHelper.getTransferCycleDao();
                        UpdateBuilder<TransferCycle, String> updateBuilder = cycleDao.updateBuilder();
                        // Every local row with a version above lastVersion is moved to version +
                        // 1. With lastVersion 10 and version 15, rows at 11 and 12 become 16, so
                        // local changes made during the sync stay above the server's version.
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", lastVersion);
                        updateBuilder.update();
                        // merge incoming cycles: deletions and newer records win, locally deleted ones stay deleted
                        while (cycles.hasNext()) {
                            // Each incoming cycle is handled on its own, in the order the iterator
                            // gives them.
                            TransferCycle incoming = cycles.next();
                            TransferCycle cycle;
                            // restoreForeignId is called before the lookup and before any write of
                            // the incoming object.
                            incoming.restoreForeignId();
                            cycle = cycleDao.queryForId(incoming.getCycleId());
                            // A cycle not known locally is inserted as-is.
                            if (cycle == null) {
                                cycleDao.create(incoming);
                            } else if (cycle.getOperationType() != 2) {
                                // A local cycle with operation type 2 is never touched. Otherwise
                                // an incoming deletion always overwrites it, and any other
                                // incoming change overwrites it only when its update time is
                                // strictly later, so equal times keep the local row.
                                if (incoming.getOperationType() == 2)
                                    cycleDao.update(incoming);
                                else if (cycle.getUpdateTime().getTime() < incoming.getUpdateTime().getTime())
                                    cycleDao.update(incoming);
                            }
                        }
                        // The cleanup runs inside the same transaction. It catches its own
                        // SQLException, so a failure there does not stop the merge from returning
                        // true.
                        cleanDuplicateTransferCharges(appContext, version);
                        logger.info("mergeTransferCycle check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // callInTransaction has already rolled back, so no cycle from this batch is kept.
                logger.error("mergeTransferCycle failed", e);
                return false;
            }
        }
    }

    /**
     * Where more than one live pair shares a charge id, marks the older pairs as deleted and
     * stamps them with rising versions from version + 1.
     */
    public void cleanDuplicateTransferCharges(Context context, long version) {
        try {
            // The user comes from the app's current user, not from a parameter.
            String user = JZApp.getCurrentUser().getUserId();
            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(context).getUserChargeDao();
            QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
            // Groups the user's live type-5 charges by cid and keeps the ids with more than two
            // rows, meaning more than one pair.
            String sql = "select uc.cid from bk_user_charge uc where uc.cuserid = ? and uc.ichargetype = 5 and uc.operatortype <> 2 " +
                    "group by uc.cid having count(uc.cid) > 2";
            GenericRawResults<String[]> duplicateGroups = userChargeDao.queryRaw(sql, user);
            for (String[] cycleIds : duplicateGroups.getResults()) {
                String cycleId = cycleIds[0];
                // The where and order are set again on the same builder for each duplicate id.
                queryBuilder.where().eq("cuserid", user).eq("ichargetype", 5).eq("cid", cycleId).and(3);
                // Oldest write date first, so the last two rows are the newest pair.
                queryBuilder.orderBy("cwritedate", true);
                List<UserCharge> charges = queryBuilder.query();
                // The count is checked again because it is read outside the grouping query.
                if (charges.size() > 2) {
                    Date curTime = new Date();
                    // mark all but the newest pair of charges as deleted
                    for (int i = 0; i < charges.size(); i += 2) {
                        // With 6 charges, i = 0 and i = 2 mark rows 0 to 3, and i = 4 fails 4 < 4,
                        // so rows 4 and 5 stay live.
                        if (i < charges.size() - 2) {
                            UserCharge charge = charges.get(i);
                            charge.setOperationType(2);
                            charge.setVersion(version + 1);
                            charge.setUpdateTime(curTime);
                            userChargeDao.update(charge);
                            charge = charges.get(i + 1);
                            charge.setOperationType(2);
                            charge.setVersion(version + 1);
                            charge.setUpdateTime(curTime);
                            userChargeDao.update(charge);
                            // Each marked pair gets its own version: the first version + 1, the
                            // next version + 2.
                            version++;
                            // Each later pair's update time is one millisecond later, so no two
                            // marked pairs share a timestamp.
                            curTime = new Date(curTime.getTime() + 1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Errors are printed and not rethrown, so the caller cannot see them.
            e.printStackTrace();
        }
    }

    /**
     * Removes every cycle row of the user outright, unlike the soft delete, and returns the number
     * of rows removed.
     */
    @Override
    public int deleteTransferCycles(Context context, User user) {
        try {
            Dao<TransferCycle, String> cycleDao = DBHelper.getInstance(context).getTransferCycleDao();
            DeleteBuilder<TransferCycle, String> deleteBuilder = cycleDao.deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a SQLException, so -1 marks a failure rather than a row count.
        return -1;
    }

}
