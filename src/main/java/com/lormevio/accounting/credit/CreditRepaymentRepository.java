/*
 * Keeps credit card instalment repayments and the user charges generated for them, through ORMLite
 * DAOs taken from DBHelper. Saving or re-enabling a repayment expands it into one charge per
 * instalment, plus a fee charge per instalment when a poundage rate is set. A transfer-style
 * repayment becomes a pair of charges between two fund accounts. Rows are hidden rather than
 * removed by setting operator or operation type 2, and most queries skip that value. For sync,
 * loadCreditRepaymentsSince exports rows above a version, and importCreditRepaymentBatch merges
 * incoming rows and then marks same-month duplicates. Both saveCreditRepayment and the import hold
 * the CreditRepayment.class lock.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.CreditRepaymentDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * ORMLite-backed store for credit card repayments and the charges linked to them. A charge belongs
 * to a repayment when its charge type is 3 and its typeId (column cid) is the repayment ID. Read
 * methods do their work when the Observable is subscribed. Write methods run after
 * userCountService emits the current version, and use it plus one as the version.
 */
public class CreditRepaymentRepository implements CreditRepaymentDao {

    /**
     * Shared by every method for error and debug output. Only the read methods and the import log
     * before they signal failure; the other writers handle errors differently, as noted on each.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the user's current data version. Each write method maps over its emission, so
     * nothing is written until that Observable emits and the result is subscribed.
     */
    private UserCountService userCountService;

    /**
     * The version service is the only dependency; database access goes through the DBHelper
     * singleton in each call.
     */
    public CreditRepaymentRepository(UserCountService userCountService) {
        this.userCountService = userCountService;
    }

    /**
     * Expands the repayment into instalment charges and inserts them plus the repayment in one
     * transaction. It emits the number of rows created. For example, three instalments with a
     * non-zero poundage rate give 3 × 2 charges + 1 repayment = 7. A SQLException is rethrown as a
     * RuntimeException, which RxJava's map turns into onError.
     */
    @Override
    public Observable<Integer> saveCreditRepayment(Context context, final CreditRepayment repayment) {
        // The application context is captured so the deferred work does not hold on to the
        // caller's Activity or other short-lived context.
        final Context appContext = context.getApplicationContext();
        // The map function runs on whatever thread getCurrentVersion emits on, so the database
        // work happens there as well.
        return userCountService.getCurrentVersion(appContext, repayment.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long version) {
                try {
                    // Serialises this save with importCreditRepaymentBatch, which takes the same
                    // class lock, so a save and a merge do not interleave their version updates.
                    synchronized (CreditRepayment.class) {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        return TransactionManager.<Integer>callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                // v starts one above the current version. The repayment is stamped
                                // with this first value before the loop below raises v.
                                long v = version + 1;

                                Dao<CreditRepayment, String> expDao = instance.getCreditRepaymentDao();
                                Dao<UserCharge, String> billDao = instance.getUserChargeDao();

                                Date now = new Date();
                                repayment.setWriteDate(now);
                                repayment.setVersion(v);
                                // Counts charges as they are created. The repayment's own insert
                                // count is added at the end.
                                int cnt = 0;
                                int total = repayment.getInstalmentCount();// 分期数
                                DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                // The per-instalment amount is rounded to two decimals through a
                                // US-locale format, so the decimal point is a dot regardless of
                                // device locale before Double.valueOf parses it back. For example,
                                // 1000 over 3 instalments gives 333.333… → "333.33" → 333.33. The
                                // remainder is not spread, so the charges sum to 999.99.
                                double billFee = Double.valueOf(format.format(repayment.getRepaymentMoney() / total));
                                // applyDate walks the instalment dates from the repayment's apply
                                // date, while billDate starts at the current time and is used for
                                // the update and client-add stamps.
                                Calendar applyDate = Calendar.getInstance();
                                applyDate.setTime(repayment.getApplyDate());
                                Calendar billDate = Calendar.getInstance();

                                UserCharge bill;
                                // Each pass creates the instalment charge with bill type "11" on
                                // the card's fund account, linked by type 3 and the repayment ID.
                                // A fee charge follows when a rate is set.
                                for (int i = 0; i < total; i++) {
                                    bill = new UserCharge(UUID.randomUUID().toString());
                                    bill.setUser(repayment.getUser());
                                    bill.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                    bill.setBillType(new BillType("11"));
                                    bill.setMoney(billFee);
                                    bill.setDate(applyDate.getTime());
                                    bill.setUpdateTime(billDate.getTime());
                                    bill.setClientAddDate(billDate.getTime());
                                    bill.setOperationType(0);
                                    bill.setVersion(v);
                                    bill.setType(3);
                                    bill.setTypeId(repayment.getRepaymentId());
                                    billDao.create(bill);
                                    cnt++;
                                    // The fee is charged on every instalment, and it is computed
                                    // from the whole repayment amount, not the instalment share.
                                    // For example, 1000 at rate 0.006 gives 6.00 on each of the
                                    // instalments.
                                    if (repayment.getPoundageRate() != 0) {
                                        bill = new UserCharge(UUID.randomUUID().toString());
                                        bill.setUser(repayment.getUser());
                                        bill.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                        bill.setBillType(new BillType("12"));
                                        // Rounded to two decimals with the same US-locale format
                                        // as the instalment amount.
                                        bill.setMoney(Double.valueOf(format.format(repayment.getRepaymentMoney()
                                                * repayment.getPoundageRate())));
                                        bill.setDate(applyDate.getTime());
                                        bill.setUpdateTime(billDate.getTime());
                                        bill.setClientAddDate(billDate.getTime());
                                        bill.setOperationType(0);
                                        bill.setVersion(v);
                                        bill.setType(3);
                                        bill.setTypeId(repayment.getRepaymentId());
                                        billDao.create(bill);
                                        cnt++;
                                    }
                                    // Both dates move one calendar month per instalment. Calendar
                                    // clamps the day, so an apply date of Jan 31 becomes the last
                                    // day of February and then the 28th or 29th of March.
                                    applyDate.add(Calendar.MONTH, 1);
                                    billDate.add(Calendar.MONTH, 1);
                                    // Each later instalment gets the next version. With current
                                    // version 10 and three instalments, the charges get 11, 12 and
                                    // 13 while the repayment keeps 11.
                                    v++;
                                }
                                // ORMLite's create returns the number of rows inserted, normally
                                // 1, so the result is the charge count plus one.
                                cnt += expDao.create(repayment);
                                return cnt;
                            }
                        });
                    }
                } catch (SQLException e) {
                    // Rethrowing makes the subscriber receive onError instead of a count. Compare
                    // the transfer and charge-update methods, which emit 0 on failure.
                    logger.error("addOrModifyCreditRepayment failed->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Finds the charge by its ID, then the repayment whose ID equals that charge's typeId. It
     * emits that repayment once and completes, or sends any SQLException to onError.
     */
    @Override
    public Observable<CreditRepayment> loadCreditRepaymentByChargeId(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditRepayment>() {
            @Override
            public void call(Subscriber<? super CreditRepayment> subscriber) {
                try {
                    Dao<CreditRepayment, String> expDao;
                    Dao<UserCharge, String> billDao;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    expDao = instance.getCreditRepaymentDao();
                    billDao = instance.getUserChargeDao();
                    // queryForId looks up by the charge's primary key.
                    UserCharge bill = billDao.queryForId(chargeId);
                    // The charge's typeId serves as the repayment key here, matching how the save
                    // methods link charges.
                    CreditRepayment creditRepayment = expDao.queryForId(bill.getTypeId());
                    subscriber.onNext(creditRepayment);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepaymentByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Records a repayment as a transfer: one charge against subFund with bill type "4" and one
     * against addFund with bill type "3". Both have the same amount, memo and charge date, and
     * they are inserted together with the repayment in one transaction. It emits the number of
     * rows inserted, normally 3.
     */
    @Override
    public Observable<Integer> saveCreditRepaymentTransfer(Context context, final CreditRepayment repayment,
                                                           final FundAccount subFund, final FundAccount addFund, final double money, final String memo,
                                                           final Date chargeDate) {
        final Context appContext = context.getApplicationContext();
        final User user = repayment.getUser();
        return userCountService.getCurrentVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long version) {
                // Starts at 0, so a failed transaction emits 0 rather than an error.
                Integer result = 0;
                try {
                    result = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {

                        @Override
                        public Integer call() throws Exception {
                            // Each charge gets its own random UUID as primary key, so repeating
                            // the call inserts new rows instead of replacing old ones.
                            UserCharge subCharge = new UserCharge(UUID.randomUUID().toString());
                            UserCharge addCharge = new UserCharge(UUID.randomUUID().toString());

                            // Both charges and the repayment share this single version.
                            Long v = version + 1;
                            Date now = new Date();
                            subCharge.setUser(user);
                            subCharge.setFundAccount(subFund);
                            subCharge.setBillType(new BillType("4"));
                            subCharge.setMoney(money);
                            subCharge.setMemo(memo);
                            subCharge.setDate(chargeDate);
                            subCharge.setUpdateTime(now);
                            subCharge.setClientAddDate(now);
                            subCharge.setOperationType(0);
                            subCharge.setVersion(v);
                            subCharge.setType(3);
                            subCharge.setTypeId(repayment.getRepaymentId());

                            addCharge.setUser(user);
                            addCharge.setFundAccount(addFund);
                            addCharge.setBillType(new BillType("3"));
                            addCharge.setMoney(money);
                            addCharge.setMemo(memo);
                            addCharge.setDate(chargeDate);
                            addCharge.setUpdateTime(now);
                            addCharge.setClientAddDate(now);
                            addCharge.setOperationType(0);
                            addCharge.setVersion(v);
                            addCharge.setType(3);
                            addCharge.setTypeId(repayment.getRepaymentId());

                            Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                            Dao<CreditRepayment, String> expDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();

                            // The repayment is stamped with the same now as the two charges'
                            // update and client-add times.
                            repayment.setWriteDate(now);
                            repayment.setVersion(v);
                            // The count is the sum of the three create results. A failure partway
                            // rolls back the transaction and leaves this count unused.
                            int cnt = 0;
                            cnt += chargeDao.create(subCharge);
                            cnt += chargeDao.create(addCharge);
                            cnt += expDao.create(repayment);
                            return cnt;
                        }
                    });
                } catch (SQLException e) {
                    // The exception is only logged. The subscriber still gets onNext with 0 and
                    // then completes.
                    logger.error("generateCreditRepayCharge failed", e);
                }
                return result;
            }
        });
    }

    /**
     * Updates an existing repayment and its two linked charges in one transaction and emits the
     * number of rows updated. The caller must pass rows that already exist, since only update is
     * used. On SQLException it logs and emits 0.
     */
    @Override
    public Observable<Integer> saveCreditRepaymentCharges(Context context,
                                                          final CreditRepayment repayment, final UserCharge chargeHead, final UserCharge chargeTail,
                                                          final boolean modHead) {
        final Context appContext = context.getApplicationContext();
        User user = repayment.getUser();
        return userCountService.getCurrentVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long version) {
                Integer result = 0;
                try {
                    result = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {

                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                            Dao<CreditRepayment, String> expDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();

                            long v = version + 1;
                            int cnt = 0;
                            Date now = new Date();
                            // modHead selects operation type 1 for the repayment and both charges.
                            // Otherwise all three get 2, the value that the read queries in this
                            // class filter out.
                            if (modHead) {
                                repayment.setOperatorType(1);
                                chargeHead.setOperationType(1);
                                chargeTail.setOperationType(1);
                            } else {
                                repayment.setOperatorType(2);
                                chargeHead.setOperationType(2);
                                chargeTail.setOperationType(2);
                            }
                            repayment.setWriteDate(now);
                            repayment.setVersion(v);
                            // The head and tail charges get the same update time and version as
                            // the repayment, so they sync together.
                            chargeHead.setUpdateTime(now);
                            chargeHead.setVersion(v);
                            chargeTail.setUpdateTime(now);
                            chargeTail.setVersion(v);

                            // update writes all mapped columns of each object by its ID. The count
                            // is 3 when every row exists, and less when some do not.
                            cnt += chargeDao.update(chargeHead);
                            cnt += chargeDao.update(chargeTail);
                            cnt += expDao.update(repayment);
                            return cnt;
                        }
                    });
                } catch (SQLException e) {
                    logger.error("modifyCreditRepayCharge failed", e);
                }
                return result;
            }
        });
    }

    /**
     * Rebuilds a repayment's charges in one transaction. All current charges linked by type 3 and
     * the repayment ID are marked operation type 2. Then, when operset is true, the repayment gets
     * operator type 1 and fresh instalment charges; when it is false, it gets operator type 2. It
     * emits the marked count plus the created count plus the repayment update result. A
     * SQLException is rethrown, so the subscriber sees onError.
     */
    @Override
    public Observable<Integer> updateCreditRepaymentFlag(Context context,
                                                         final CreditRepayment repayment, final boolean operset) {
        final Context appContext = context.getApplicationContext();
        User user = repayment.getUser();
        return userCountService.getCurrentVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long version) {
                try {
                    final DBHelper instance = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            Dao<UserCharge, String> billDao = instance.getUserChargeDao();
                            Where<UserCharge, String> where = billDao.queryBuilder().where();
                            where.eq("ichargetype", 3).and()
                                    .eq("cid", repayment.getRepaymentId());
                            // This query is not filtered on operation type, so charges already
                            // marked 2 are marked again and counted.
                            List<UserCharge> delBills = where.query();
                            Long v = version + 1;
                            int cnt = 0;
                            // Each old charge is soft-deleted by operation type 2 and the new
                            // version, not removed, so the change can be synced.
                            for (UserCharge cg : delBills) {
                                cg.setOperationType(2);
                                cg.setVersion(v);
                                billDao.update(cg);
                                cnt++;
                            }
                            Dao<CreditRepayment, String> expDao = instance.getCreditRepaymentDao();
                            repayment.setWriteDate(new Date());
                            repayment.setVersion(v);
                            // 1为开启状态 ,分期付款
                            if (operset) {
                                // The instalment expansion matches saveCreditRepayment's: the same
                                // two-decimal rounding, the same fee per instalment and the same
                                // month-by-month dates.
                                repayment.setOperatorType(1);
                                int total = repayment.getInstalmentCount();// 分期数
                                DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                // For example, 1200 over 12 instalments gives 100.00 each. Here v
                                // is not raised inside the loop, so every new charge shares one
                                // version.
                                double billFee = Double.valueOf(format.format(repayment.getRepaymentMoney() / total));
                                Calendar applyDate = Calendar.getInstance();
                                applyDate.setTime(repayment.getApplyDate());
                                Calendar billDate = Calendar.getInstance();

                                UserCharge bill;
                                // New charges get fresh UUIDs, so the old, marked charges stay in
                                // the table next to them.
                                for (int i = 0; i < total; i++) {
                                    bill = new UserCharge(UUID.randomUUID().toString());
                                    bill.setUser(repayment.getUser());
                                    bill.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                    bill.setBillType(new BillType("11"));
                                    bill.setMoney(billFee);
                                    bill.setDate(applyDate.getTime());
                                    bill.setUpdateTime(billDate.getTime());
                                    bill.setClientAddDate(billDate.getTime());
                                    bill.setOperationType(0);
                                    bill.setVersion(v);
                                    bill.setType(3);
                                    bill.setTypeId(repayment.getRepaymentId());
                                    billDao.create(bill);
                                    cnt++;
                                    if (repayment.getPoundageRate() != 0) {
                                        bill = new UserCharge(UUID.randomUUID().toString());
                                        bill.setUser(repayment.getUser());
                                        bill.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                        bill.setBillType(new BillType("12"));
                                        bill.setMoney(Double.valueOf(format.format(repayment.getRepaymentMoney()
                                                * repayment.getPoundageRate())));
                                        bill.setDate(applyDate.getTime());
                                        bill.setUpdateTime(billDate.getTime());
                                        bill.setClientAddDate(billDate.getTime());
                                        bill.setOperationType(0);
                                        bill.setVersion(v);
                                        bill.setType(3);
                                        bill.setTypeId(repayment.getRepaymentId());
                                        billDao.create(bill);
                                        cnt++;
                                    }
                                    applyDate.add(Calendar.MONTH, 1);
                                    billDate.add(Calendar.MONTH, 1);
                                }
                            } else {
                                // Turning the plan off only flags the repayment. Its charges were
                                // already marked above.
                                repayment.setOperatorType(2);

                            }
                            // expDao.update writes the repayment by ID with the new operator type,
                            // write date and version.
                            cnt += expDao.update(repayment);
                            return cnt;
                        }
                    });
                } catch (SQLException e) {
                    // Rethrowing makes the error reach the subscriber through map.
                    logger.error("modifyCreditRepayment failed->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits the user's repayments for one card that have at least one instalment and are not
     * marked operator type 2. They are ordered by repayment month, newest first.
     */
    @Override
    public Observable<List<CreditRepayment>> loadCreditRepaymentsByFundId(Context context, final User user,
                                                                        final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<CreditRepayment>>() {
            @Override
            public void call(Subscriber<? super List<CreditRepayment>> subscriber) {
                try {
                    QueryBuilder<CreditRepayment, String> qb;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    qb = instance.getCreditRepaymentDao().queryBuilder();
                    Where<CreditRepayment, String> where = qb.where();
                    where.eq("cuserid", user.getUserId()).eq("ccardid", fundId).gt("iinstalmentcount", 0).ne("operatortype", 2);
                    where.and(4);
                    // false in orderBy means descending, so the latest repayment month comes
                    // first.
                    qb.orderBy("crepaymentmonth", false);
                    List<CreditRepayment> creditRepayments = qb.query();
                    subscriber.onNext(creditRepayments);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepaymentDataInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the sum of money over the user's type-3 charges on one fund account with bill ID 11
     * and an operator type other than 2, with no date limit.
     */
    @Override
    public Observable<Double> sumCreditRepaymentAmount(Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                try {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                    // Sums charges with bill ID 11 for the user and account, skipping operator
                    // type 2. The fund id is matched against the ifunsid column.
                    String sql =
                            "select sum(uc.imoney) from bk_user_charge uc where cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 and uc.ibillid = 11 and uc.operatortype != 2";
                    // 还款金额
                    GenericRawResults<Object[]> rawResults = chargeDao.queryRaw(sql, new DataType[]{DataType.DOUBLE}, user.getUserId(), fundId
                    );
                    // An aggregate without GROUP BY yields exactly one row, so the first result
                    // row holds the sum.
                    Object[] objects = rawResults.getResults().get(0);
                    Double value = (Double) objects[0];
                    // Unboxed before emitting. The DataType.DOUBLE mapping makes column 0 a
                    // Double.
                    subscriber.onNext(value.doubleValue());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepayChargeInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the first charge linked to repaymentId by type 3 that is not chargeId and not marked
     * operator type 2. This is the other half of a charge pair.
     */
    @Override
    public Observable<UserCharge> loadUserChargeByKeys(Context context, final String chargeId, final String repaymentId) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    QueryBuilder<UserCharge, String> qb;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                    qb = chargeDao.queryBuilder();
                    Where<UserCharge, String> where = qb.where();
                    where.eq("ichargetype", 3).eq("cid", repaymentId)
                            .ne("ichargeid", chargeId).ne("operatortype", 2);
                    where.and(4);
                    // queryForFirst gives null when nothing matches, and that null is passed on to
                    // onNext.
                    UserCharge charge = qb.queryForFirst();
                    subscriber.onNext(charge);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRefundChargeByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits true when the card has at least one repayment that is not marked operator type 2 and
     * has a positive instalment count. Otherwise it emits false, including when the card has no
     * rows.
     */
    @Override
    public Observable<Boolean> hasCreditRepayment(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    Dao<CreditRepayment, String> repaymentDao;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    repaymentDao = instance.getCreditRepaymentDao();
                    Where<CreditRepayment, String> where = repaymentDao.queryBuilder().where();
                    where.eq("ccardid", fundId).and().ne("operatortype", 2);
                    List<CreditRepayment> repays = where.query();
                    // The instalment check is done in Java after the query. The loop stops at the
                    // first repayment with instalments.
                    boolean hasRepay = false;
                    if (repays.size() > 0) {
                        for (CreditRepayment cp : repays) {
                            if (cp.getInstalmentCount() > 0) {
                                hasRepay = true;
                                break;
                            }
                        }
                    }
                    subscriber.onNext(hasRepay);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's instalment repayment for one card in the month of rmonth, if it is not
     * marked operator type 2. It emits null when there is none.
     */
    @Override
    public Observable<CreditRepayment> loadCreditRepaymentByFundIdDate(Context context, final User user, final String fundId, final Date rmonth) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditRepayment>() {
            @Override
            public void call(Subscriber<? super CreditRepayment> subscriber) {
                try {
                    QueryBuilder<CreditRepayment, String> qb;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    qb = instance.getCreditRepaymentDao().queryBuilder();
                    // Round-tripping through "yyyy-MM" drops the day and time, so any date in a
                    // month becomes the first of that month at 00:00, which is then matched
                    // exactly against the repayment month column.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                    String rm = sdf.format(rmonth);
                    Where<CreditRepayment, String> where = qb.where();
                    where.eq("cuserid", user.getUserId()).
                            eq("ccardid", fundId).gt("iinstalmentcount", 0).
                            eq("crepaymentmonth", sdf.parse(rm)).ne("operatortype", 2);
                    where.and(5);
                    subscriber.onNext(qb.queryForFirst());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error("getCreditRepayByRepayMonth failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits every repayment of the user whose version is above the given version, including rows
     * marked operator type 2, so deletions are sent to sync as well.
     */
    @Override
    public Observable<List<CreditRepayment>> loadCreditRepaymentsSince(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<CreditRepayment>>() {
            @Override
            public void call(Subscriber<? super List<CreditRepayment>> subscriber) {
                try {
                    QueryBuilder<CreditRepayment, String> expQb;
                    expQb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                    // No order is set, so rows come back in whatever order the database returns
                    // them.
                    Where<CreditRepayment, String> where = expQb.where();
                    where.eq("cuserid", user).and().gt("iversion", version);
                    subscriber.onNext(expQb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncCreditRepayments failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges a batch of incoming repayments into local storage in one transaction and returns true
     * on success. It returns false if a SQLException escapes the transaction. The caller passes
     * sinceVersion, the point local changes are compared against, and version, whose successor
     * stamps both the bumped local rows and the duplicate marks.
     */
    @Override
    public boolean importCreditRepaymentBatch(Context context, final Iterator<CreditRepayment> iterator, final long sinceVersion, final long version) {
        boolean mergeSuccess = false;
        final Context appContext = context.getApplicationContext();
        // The same lock as saveCreditRepayment, so a local save cannot slip between the version
        // bump and the merge.
        synchronized (CreditRepayment.class) {
            try {
                final DBHelper instance = DBHelper.getInstance(appContext);
                mergeSuccess = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<CreditRepayment, String> dao = instance.getCreditRepaymentDao();

                        // Before merging, every local row newer than sinceVersion is moved to
                        // version + 1.
                        UpdateBuilder<CreditRepayment, String> updateBuilder = dao.updateBuilder();
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", sinceVersion);
                        updateBuilder.update();

                        CreditRepayment repayment;
                        CreditRepayment origRepay;

                        // The iterator is consumed inside the transaction, so a failure on any
                        // element rolls back the whole batch, including the version bump.
                        while (iterator.hasNext()) {
                            repayment = iterator.next();
                            // Called before the lookup and the writes so the incoming object's
                            // foreign fields are ready for ORMLite.
                            repayment.restoreForeignId();
                            origRepay = dao.queryForId(repayment.getRepaymentId());
                            // New IDs are inserted as they arrive.
                            if (origRepay == null) {
                                dao.create(repayment);
                            } else if (origRepay.getOperatorType() != 2) {
                                // A local row already marked 2 never changes. An incoming deletion
                                // always overwrites a live local row. Otherwise the incoming row
                                // wins only when its write date is strictly later, so equal
                                // timestamps keep the local copy.
                                if (repayment.getOperatorType() == 2) {
                                    dao.update(repayment);
                                } else if (origRepay.getWriteDate().getTime() < repayment.getWriteDate().getTime()) {
                                    dao.update(repayment);
                                }
                            }
                        }
                        // 去除重复的信用卡还款
                        invalidateDuplicateRepayments(appContext, version);
                        logger.debug("mergeCreditRepayment check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // Failure is only logged. mergeSuccess then stays false and is returned.
                logger.error("mergeCreditRepayment failed", e);
            }
            return mergeSuccess;
        }
    }

    /**
     * 去除无效的信用卡还款
     */
    private void invalidateDuplicateRepayments(Context context, long version) {
        // Runs inside the import transaction because it is called from that callable. Its own
        // SQLExceptions are caught here and do not roll the merge back.
        try {
            Dao<CreditRepayment,String> repaymentDao = DBHelper.getInstance(context).getCreditRepaymentDao();
            // Rows of the same card are compared by repayment month.
            List<CreditRepayment> repayments =  repaymentDao.queryBuilder().orderBy("crepaymentmonth",true).query();
            // Duplicates are collected first and written after both loops end, so the comparisons
            // see the rows as loaded.
            List<CreditRepayment> duplicateRepayments = new ArrayList<>();
            // Every ordered pair is compared, so the work grows with the square of the row count.
            // The query takes the whole table, with no user or operator-type filter, so rows
            // already marked 2 still take part.
            for (int i = 0 ;i<repayments.size();i++ ){
                CreditRepayment originVal = repayments.get(i);
                for (int j = 0 ; j< repayments.size() ;j++ ){
                    CreditRepayment duplicateVal = repayments.get(j);
                    if(!originVal.getRepaymentId().equals(duplicateVal.getRepaymentId())&& originVal.getRepaymentMonth().equals(duplicateVal.getRepaymentMonth())
                            && originVal.getCreditExtra().getCreditId().equals(duplicateVal.getCreditExtra().getCreditId())){
                        // Of two rows of a card with different IDs and the same month, the one
                        // with the earlier write date is marked. Rows with equal write dates are
                        // both kept. A row shared with several later rows is added once per match
                        // and updated that many times, with the same values each time.
                        if(originVal.getWriteDate().before(duplicateVal.getWriteDate())){
                            duplicateRepayments.add(originVal);
                        }
                    }
                }
            }
            // Each marked row gets operator type 2, a fresh write date and version + 1, the same
            // version the import gave to the bumped local rows, so both go out in the next sync.
            if(duplicateRepayments.size()>0){
                for(CreditRepayment repayment :duplicateRepayments){
                    repayment.setOperatorType(2);
                    repayment.setWriteDate(new Date());
                    repayment.setVersion(version+1);
                    repaymentDao.update(repayment);
                }
            }
        } catch (SQLException e) {
            // The error is printed and not rethrown, so the import still returns true.
            e.printStackTrace();
        }
    }

    /**
     * Permanently removes every repayment row of the user. Linked charges are not touched. It
     * returns the number of rows deleted, or -1 if the delete fails.
     */
    @Override
    public int deleteCreditRepayments(Context context, User user) {
        // Stays at -1 unless the delete completes, so callers can tell a failure from zero rows.
        int nDeleted = -1;
        try {
            Dao<CreditRepayment, String> expDao;
            expDao = DBHelper.getInstance(context).getCreditRepaymentDao();
            DeleteBuilder<CreditRepayment, String> deleteBuilder = expDao.deleteBuilder();
            Where<CreditRepayment, String> where = deleteBuilder.where();
            where.eq("cuserid", user.getUserId());
            nDeleted = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nDeleted;
    }

    /**
     * Loads a charge and its partner in the same repayment. It emits a two-element list [head,
     * tail] when both exist, and null otherwise.
     */
    @Override
    public Observable<List<UserCharge>> loadUserChargesByChargeId(Context context, final User user,
                                                              final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    QueryBuilder<UserCharge, String> qb;
                    DBHelper instance = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> expDao = instance.getUserChargeDao();
                    // The head is found by ID alone, with no user or operator-type check.
                    UserCharge heads = expDao.queryForId(chargeId);
                    UserCharge tails = null;
                    // The tail search runs only when the head exists, because it needs the head's
                    // typeId and ID.
                    if (heads != null) {
                        qb = expDao.queryBuilder();
                        Where<UserCharge, String> where = qb.where();
                        where.eq("cuserid", user.getUserId()).eq("ichargetype", 3)
                                .eq("cid", heads.getTypeId())
                                .ne("ichargeid", heads.getChargeId()).ne("operatortype", 2);
                        where.and(5);
                        // The tail is the first charge of the same user, linked by type 3 to the
                        // same repayment, that is not the head and not marked 2.
                        tails = qb.queryForFirst();
                    }
                    // Sized for exactly the head and the tail.
                    List<UserCharge> headsTails = new ArrayList<>(2);
                    if (heads != null && tails != null) {
                        headsTails.add(heads);
                        headsTails.add(tails);
                        subscriber.onNext(headsTails);
                    } else {
                        // A missing head or tail gives null instead of a one-element list.
                        subscriber.onNext(null);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error("getCreditRepayTransferCharge failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the same kind of sum as sumCreditRepaymentAmount, limited to charges dated up to today
     * in the device's local time.
     */
    @Override
    public Observable<Double> sumCreditRepaymentInterest(Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                try {
                    Dao<UserCharge, String> billDao;

                    DBHelper instance = DBHelper.getInstance(appContext);
                    billDao = instance.getUserChargeDao();

                    // SQLite's date('now','localtime') gives today's local date as text, so
                    // charges with a bill date after today are left out of the sum.
                    String sql = "select sum(uc.imoney) from bk_user_charge uc where cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 " +
                            "and uc.ibillid = 11 and uc.cbilldate <= date('now','localtime') and uc.operatortype != 2";
                    // 还款金额
                    GenericRawResults<Object[]> rawResults =
                            billDao.queryRaw(sql,
                                    new DataType[]{DataType.DOUBLE}, user.getUserId(), fundId);
                    // The aggregate always returns one row. Its first column holds the sum as a
                    // Double.
                    Object[] objects = rawResults.getResults().get(0);
                    Double value = (Double) objects[0];
                    subscriber.onNext(value.doubleValue());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepayChargeInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }


}
