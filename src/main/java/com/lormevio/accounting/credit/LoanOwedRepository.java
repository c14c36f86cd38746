package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.LoanOwedDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements LoanOwedDao directly over the database and keeps no cached records, so every call
 * reads or writes current rows; the version service is its only injected dependency.
 */
public class LoanOwedRepository implements LoanOwedDao {
    /**
     * Used by most methods to record failures; several methods log a SQLException and then swallow
     * it, returning 0, false or -1 instead of propagating it.
     */
    private Logger logger = new Logger();

    /**
     * Source of the per-user current version. Every write method except importLoanOwedBatch chains
     * onto it and stamps rows with the emitted value plus one.
     */
    private UserCountService userCountService;

    /**
     * The service must be non-null, because each write method calls it before doing anything else.
     */
    public LoanOwedRepository(final UserCountService userCountService) {
        this.userCountService = userCountService;
    }

    /**
     * Creates a new loan with its opening pair of charges and, if the loan carries one, its
     * remind, all in one transaction. On SQLException it logs and emits 0 instead of signalling
     * onError, so 0 is the only failure signal a subscriber gets.
     */
    @Override
    public Observable<Integer> saveLoanOwed(Context context,LoanOwed loanOwed){
        // add loanowed ,add loanowed charges,add remind
        final Context appContext = context.getApplicationContext();
        // Every write method stamps its rows with the current version returned here plus one; for
        // example, 41 gives version 42. The write runs inside map, so it happens only when the
        // returned Observable is subscribed, and subscribing twice performs it twice.
        return userCountService.getCurrentVersion(appContext, loanOwed.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    // Runs once for each version the service emits. A null version would fail at
                    // the unboxing in version + 1.
                    public Integer call(final Long version) {
                        // Holds the LoanOwed class lock for the whole transaction, so this create
                        // does not interleave with importLoanOwedBatch or with the other methods
                        // here that take the same lock.
                        synchronized (LoanOwed.class) {
                            // DBHelper is fetched with the application context captured earlier,
                            // not the caller's context, because this code runs later, on
                            // subscription.
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                // callInTransaction commits only if the callable returns normally.
                                // Any exception rolls back every create inside it, so a failed
                                // remind insert also discards the loan and both charges.
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        // A single instant is taken once, and both the
                                                        // loan's write date and the charges' time are
                                                        // derived from it.
                                                        Date now = new Date();
                                                        long newVersion = version +1;
                                                        loanOwed.setWriteDate(now);
                                                        loanOwed.setVersion(newVersion);
                                                        Dao<LoanOwed, String> loandao = instance.getLoanOwedDao();
                                                        Dao<Remind, String> remindDao = instance.getRemindDao();
                                                        Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                                        // Charges are stamped one second after the loan's
                                                        // write date; for example, now = 5000 ms gives
                                                        // chargeTime = 6000 ms. Both charges share this
                                                        // exact value, and the edit and delete methods later
                                                        // match on it in the cwritedate column to find a
                                                        // charge's partners.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        // firstCharge always goes on the loan's target fund
                                                        // and secondCharge on its thisFund, as the inline
                                                        // notes say; only the bill types change with the
                                                        // loan type.
                                                        UserCharge firstCharge = new UserCharge(UUID.randomUUID().toString());//对方账户
                                                        UserCharge secondCharge = new UserCharge(UUID.randomUUID().toString());//自己账户
                                                        // Type 0 puts bill type 4 on the target fund and 3
                                                        // on thisFund, and any other type value reverses
                                                        // them, so the pair always holds one charge of each.
                                                        // updateLoanOwedWithRemind relies on this pairing to
                                                        // tell the two charges apart when it realigns them.
                                                        if (loanOwed.getType() == 0) {
                                                            firstCharge.setBillType(new BillType("4"));
                                                            firstCharge.setFundAccount(loanOwed.getTargetFund());//对方账户
                                                            secondCharge.setBillType(new BillType("3"));
                                                            secondCharge.setFundAccount(loanOwed.getThisFund());//自己账户
                                                        } else {
                                                            firstCharge.setBillType(new BillType("3"));
                                                            firstCharge.setFundAccount(loanOwed.getTargetFund());//对方账户
                                                            secondCharge.setBillType(new BillType("4"));
                                                            secondCharge.setFundAccount(loanOwed.getThisFund());//自己账户
                                                        }
                                                        // Both charges carry the loan's own date rather than
                                                        // now, the full loan amount, and operation type 0,
                                                        // which marks them as newly created rows.
                                                        firstCharge.setDate(loanOwed.getLoanOwedDate());
                                                        firstCharge.setUpdateTime(chargeTime);
                                                        firstCharge.setClientAddDate(chargeTime);
                                                        firstCharge.setMoney(loanOwed.getLoanOwedMoney());
                                                        firstCharge.setMemo(loanOwed.getMemo());
                                                        firstCharge.setOperationType(0);
                                                        firstCharge.setUser(loanOwed.getUser());
                                                        firstCharge.setVersion(newVersion);
                                                        // Charge type 2 together with typeId equal to the
                                                        // loan id is the link that every charge query in
                                                        // this class uses to find a loan's charges.
                                                        firstCharge.setType(2);
                                                        firstCharge.setTypeId(loanOwed.getLoanId());
                                                        secondCharge.setDate(loanOwed.getLoanOwedDate());
                                                        secondCharge.setUpdateTime(chargeTime);
                                                        secondCharge.setClientAddDate(chargeTime);
                                                        secondCharge.setMoney(loanOwed.getLoanOwedMoney());
                                                        secondCharge.setMemo(loanOwed.getMemo());
                                                        secondCharge.setOperationType(0);
                                                        secondCharge.setUser(loanOwed.getUser());
                                                        secondCharge.setVersion(newVersion);
                                                        secondCharge.setType(2);
                                                        secondCharge.setTypeId(loanOwed.getLoanId());
                                                        Integer updateRes ;
                                                        // The remind is inserted only if the loan carries
                                                        // one. The result is the sum of the create counts,
                                                        // for example 1 + 1 + 1 + 1 = 4 with a remind and 3
                                                        // without.
                                                        if(loanOwed.getRemind() != null){
                                                            updateRes = loandao.create(loanOwed) + chargeDao.create(firstCharge) + chargeDao.create(secondCharge) + remindDao.create(loanOwed.getRemind());

                                                        } else {
                                                            updateRes  = loandao.create(loanOwed)+chargeDao.create(firstCharge) + chargeDao.create(secondCharge);
                                                        }
                                                        return updateRes;
                                                    }
                                                });
                            } catch (SQLException e) {
                                // The rollback has already happened by this point, so none of the
                                // rows exist.
                                logger.error("addLoanOwed failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Lists the user's non-deleted loans on one fund. A state of 0 or 1 keeps only rows whose iend
     * equals that state; any other value keeps both and sorts on iend first. The query runs each
     * time the Observable is subscribed.
     */
    @Override
    public Observable<List<LoanOwed>> loadLoanOwedsByFundIdState(Context context, final User user, final String fundId, final int state){
        // The application context is captured because the query runs later, when the Observable is
        // subscribed, not when this method returns.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {
            @Override
            public void call(Subscriber<? super List<LoanOwed>> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<LoanOwed, String> queryBuilder = helperInstance.getLoanOwedDao().queryBuilder();
                    // In ORMLite, and(n) joins the n clauses added just before it into one AND.
                    // Each count in this class must equal the number of eq, ne or in calls before
                    // it, so adding a filter means raising the number.
                    Where<LoanOwed, String> where = queryBuilder.where();
                    if(state == 1||state == 0){
                        where.eq("cuserid", user.getUserId())
                                .eq("cthefundid", fundId)
                                .eq("iend", state)
                                .ne("operatortype", 2)
                                .and(4);
                        // false means descending, so the newest borrow date comes first and ties
                        // are broken by the largest amount.
                        queryBuilder.orderBy("cborrowdate",false).orderBy("jmoney",false);
                    } else {
                        where.eq("cuserid", user.getUserId())
                                .eq("cthefundid", fundId)
                                .ne("operatortype", 2)
                                .and(3);
                        // iend ascending puts rows with 0 ahead of rows with 1, and each group is
                        // then ordered by newest date and largest amount.
                        queryBuilder.orderBy("iend",true).orderBy("cborrowdate",false).orderBy("jmoney",false);
                    }
                    // Emits the whole list once, even when it is empty, and then completes; a
                    // SQLException goes to onError instead.
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLoanOwed failed->",e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Looks a loan up by its loanid column without a user or deletion filter, so rows marked with
     * operation type 2 are still returned. queryForFirst yields null when nothing matches, and
     * that null is emitted as the value.
     */
    @Override
    public Observable<LoanOwed> loadLoanOwedByKey(Context context, final String primaryKey){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<LoanOwed>() {
            @Override
            public void call(Subscriber<? super LoanOwed> subscriber) {
                try {
                    final QueryBuilder<LoanOwed, String> queryBuilder = DBHelper.getInstance(appContext).getLoanOwedDao().queryBuilder();
                    queryBuilder.where().eq("loanid", primaryKey);
                    subscriber.onNext(queryBuilder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBudgetById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Saves edits to an existing loan, moves charges, and handles the remind as wayToRemind
     * selects, all in one transaction. A nonzero repayMoney adds a new pair of charges for its
     * absolute amount. Zero instead rewrites the existing opening pair so it follows the loan's
     * current funds, date and memo. A SQLException is wrapped and thrown, so subscribers receive
     * onError.
     */
    @Override
    public Observable<Integer> updateLoanOwedWithRemind(Context context, User user, LoanOwed loanOwed, int wayToRemind, Remind remind, double repayMoney){
        final Context appContext = context.getApplicationContext();
        //更新loanowed并且建立或者更新提醒
        return userCountService.getCurrentVersion(appContext, user.getUserId()).map(
                new Func1<Long, Integer>() {
                    // This path takes no LoanOwed class lock; only the transaction groups its
                    // writes.
                    public Integer call(final Long version) {
                        try {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            return TransactionManager
                                    .callInTransaction(instance.getConnectionSource(),
                                            new Callable<Integer>() {
                                                @Override
                                                public Integer call() throws Exception {
                                                    // The loan is marked with operation type 1 (changed)
                                                    // and given this write date. Charges created or
                                                    // updated below are stamped one second later.
                                                    Date now = new Date();
                                                    long newVersion = version + 1;
                                                    loanOwed.setVersion(newVersion);
                                                    loanOwed.setOperationType(1);
                                                    loanOwed.setWriteDate(now);
                                                    // The remind gets the same version as the loan, but
                                                    // it is written only for wayToRemind 1 to 3. For 0
                                                    // these stamps stay on the object and are not saved.
                                                    if(remind != null){
                                                        remind.setUpdateTime(now);
                                                        remind.setOperationType(1);
                                                        remind.setVersion(version + 1);
                                                    }
                                                    Dao loandao = instance.getLoanOwedDao();
                                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                                    //写流水
                                                    int waysToCharge = 0;
                                                    // repayMoney's sign chooses the order of the bill
                                                    // types, and its absolute value becomes the amount,
                                                    // so -50 and 50 both write 50 with the types
                                                    // swapped.
                                                    if(repayMoney != 0){
                                                        UserCharge createdFCharge = new UserCharge(UUID.randomUUID().toString());
                                                        UserCharge createdSCharge = new UserCharge(UUID.randomUUID().toString());
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        // For type 0, a positive amount puts bill type 10 on
                                                        // the target fund and 9 on thisFund, and a negative
                                                        // amount swaps them. Other types invert this; for
                                                        // example, type 1 with +50 puts 9 on the target fund
                                                        // and 10 on thisFund.
                                                        if (loanOwed.getType() == 0) {
                                                            if (repayMoney > 0) {
                                                                createdFCharge.setBillType(new BillType("10"));
                                                                createdSCharge.setBillType(new BillType("9"));
                                                            } else {
                                                                createdFCharge.setBillType(new BillType("9"));
                                                                createdSCharge.setBillType(new BillType("10"));
                                                            }
                                                        } else {
                                                            if (repayMoney > 0) {
                                                                createdFCharge.setBillType(new BillType("9"));
                                                                createdSCharge.setBillType(new BillType("10"));
                                                            } else {
                                                                createdFCharge.setBillType(new BillType("10"));
                                                                createdSCharge.setBillType(new BillType("9"));
                                                            }
                                                        }

                                                        // New charges take the loan's date rather than
                                                        // today's. They share the chargeTime set one second
                                                        // after now, which keeps the pair findable together
                                                        // by write time.
                                                        createdFCharge.setDate(loanOwed.getLoanOwedDate());
                                                        createdFCharge.setUpdateTime(chargeTime);
                                                        createdFCharge.setClientAddDate(chargeTime);
                                                        createdFCharge.setFundAccount(loanOwed.getTargetFund());
                                                        createdFCharge.setMoney(Math.abs(repayMoney));
                                                        createdFCharge.setMemo(loanOwed.getMemo());
                                                        createdFCharge.setOperationType(0);
                                                        createdFCharge.setUser(user);
                                                        createdFCharge.setVersion(newVersion);
                                                        createdFCharge.setType(2);
                                                        createdFCharge.setTypeId(loanOwed.getLoanId());
                                                        ucDao.create(createdFCharge);
                                                        createdSCharge.setDate(loanOwed.getLoanOwedDate());
                                                        createdSCharge.setUpdateTime(chargeTime);
                                                        createdSCharge.setClientAddDate(chargeTime);
                                                        createdSCharge.setFundAccount(loanOwed.getThisFund());
                                                        createdSCharge.setMoney(Math.abs(repayMoney));
                                                        createdSCharge.setMemo(loanOwed.getMemo());
                                                        createdSCharge.setOperationType(0);
                                                        createdSCharge.setUser(user);
                                                        createdSCharge.setVersion(newVersion);
                                                        createdSCharge.setType(2);
                                                        createdSCharge.setTypeId(loanOwed.getLoanId());
                                                        ucDao.create(createdSCharge);
                                                        // The two created charges are counted directly as 2
                                                        // rather than by adding up the create results.
                                                        waysToCharge = 2;
                                                    }else {
                                                        // Zero repayMoney means no new money moved. The
                                                        // existing opening charges, bill types 3 and 4, are
                                                        // found and realigned with the loan's edited funds,
                                                        // date and memo, while their amounts stay as they
                                                        // were.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        // The five clauses are: this user, charge type 2,
                                                        // this loan's id, bill type 3 or 4, and operation
                                                        // type not 2.
                                                        List<UserCharge> userCharges = ucDao.queryBuilder()
                                                                .where()
                                                                .eq("cuserid", user.getUserId())
                                                                .eq("ichargetype",2)
                                                                .eq("cid", loanOwed.getLoanId())
                                                                .in("ibillid","3","4")
                                                                .ne("operatortype",2).and(5).query();
                                                        // Either variable stays null if no matching charge
                                                        // exists. The null checks below then skip that side.
                                                        UserCharge firstLoanOCharge = null;
                                                        UserCharge secondLoanOCharge = null;
                                                        // Each charge is classified by its bill type
                                                        // relative to the loan type, mirroring saveLoanOwed.
                                                        // The one that went on the target fund becomes
                                                        // firstLoanOCharge and the rest become
                                                        // secondLoanOCharge; if there are several, the last
                                                        // one in the list wins.
                                                        for(UserCharge uc : userCharges){
                                                            String billId = uc.getBillType().getId();
                                                            if(loanOwed.getType() == 0){
                                                                if(billId.equals("4")){
                                                                    firstLoanOCharge = uc;
                                                                } else{
                                                                    secondLoanOCharge = uc;
                                                                }
                                                            } else {
                                                                if(billId.equals("3")){
                                                                    firstLoanOCharge = uc;
                                                                } else{
                                                                    secondLoanOCharge = uc;
                                                                }
                                                            }
                                                        }
                                                        // Each charge that was found is moved to the loan's
                                                        // current fund for its side, marked with operation
                                                        // type 1 and given the new version. waysToCharge
                                                        // therefore ends at 0, 1 or 2.
                                                        if(firstLoanOCharge != null){
                                                            firstLoanOCharge.setFundAccount(loanOwed.getTargetFund());
                                                            firstLoanOCharge.setDate(loanOwed.getLoanOwedDate());
                                                            firstLoanOCharge.setUpdateTime(chargeTime);
                                                            firstLoanOCharge.setMemo(loanOwed.getMemo());
                                                            firstLoanOCharge.setOperationType(1);
                                                            firstLoanOCharge.setVersion(newVersion);
                                                            ucDao.update(firstLoanOCharge);
                                                            waysToCharge ++;
                                                        }
                                                        if(secondLoanOCharge != null){
                                                            secondLoanOCharge.setFundAccount(loanOwed.getThisFund());
                                                            secondLoanOCharge.setDate(loanOwed.getLoanOwedDate());
                                                            secondLoanOCharge.setUpdateTime(chargeTime);
                                                            secondLoanOCharge.setMemo(loanOwed.getMemo());
                                                            secondLoanOCharge.setOperationType(1);
                                                            secondLoanOCharge.setVersion(newVersion);
                                                            ucDao.update(secondLoanOCharge);
                                                            waysToCharge ++;
                                                        }
                                                    }
                                                    // The remind must be non-null for wayToRemind 1 to
                                                    // 3, because it goes straight to create or update.
                                                    if(wayToRemind == 0){//仅仅更新loanowed
                                                        // Only the loan row is written here, so the result
                                                        // is 1 plus the charge count, for example 1 + 2 = 3
                                                        // after a repayment.
                                                        return loandao.update(loanOwed) + waysToCharge;
                                                    } else if(wayToRemind == 1){//更新loanowed 创建新的提醒
                                                        // A new remind row is inserted. For example,
                                                        // wayToRemind 1 with a repayment gives 1 + 1 + 2 =
                                                        // 4.
                                                        return loandao.update(loanOwed) + remindDao.create(remind) + waysToCharge;
                                                    } else if(wayToRemind == 2){//更新loanowed 更新最新的提醒
                                                        return loandao.update(loanOwed) + remindDao.update(remind) + waysToCharge;
                                                    } else if(wayToRemind == 3){
                                                        // Value 3 takes the same path as 2: the loan is
                                                        // updated and the existing remind row is updated in
                                                        // place.
                                                        return loandao.update(loanOwed) + remindDao.update(remind) + waysToCharge;
                                                    } else {
                                                        // Any other wayToRemind returns 0 and does not write
                                                        // the loan row.
                                                        return 0;
                                                    }
                                                }
                                            });
                        } catch (SQLException e) {
                            logger.error("updateLoanOwedAddRemind failed ->" + String.valueOf(user), e);
                            // Throwing from inside map makes RxJava deliver onError to the
                            // subscriber, unlike saveLoanOwed, which emits 0.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Writes the loan with the caller's changes, resets its remind's state to 0, and creates a
     * pair of charges for accLoanMoney dated at the loan's end date. When tempAccrual is nonzero
     * it also creates one interest charge. The bill types of the pair are the reverse of the
     * opening pair saveLoanOwed writes for the same loan type. A SQLException is wrapped and
     * thrown, so subscribers get onError.
     */
    @Override
    public Observable<Integer> updateLoanOwedAmounts(Context context, User user, LoanOwed loanOwed, double accLoanMoney, double tempAccrual){
        final Context appContext = context.getApplicationContext();

        return userCountService.getCurrentVersion(appContext, user.getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        try {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            return TransactionManager
                                    .callInTransaction(instance.getConnectionSource(),
                                            new Callable<Integer>() {
                                                @Override
                                                public Integer call() throws Exception {
                                                    Date now = new Date();
                                                    long newVersion = version + 1;
                                                    loanOwed.setVersion(newVersion);
                                                    loanOwed.setOperationType(1);
                                                    loanOwed.setWriteDate(now);

                                                    Dao<LoanOwed, String> loandao = instance.getLoanOwedDao();
                                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                                    // Stays 0 when there is no remind, so the result
                                                    // then counts only the loan and charge writes.
                                                    int remindRes = 0;
                                                    // The remind is updated before anything else in the
                                                    // transaction, so a later failure also rolls back
                                                    // this state change.
                                                    if (loanOwed.getRemind() != null) {
                                                        loanOwed.getRemind().setState(0);
                                                        loanOwed.getRemind().setVersion(newVersion);
                                                        loanOwed.getRemind().setOperationType(1);
                                                        loanOwed.getRemind().setUpdateTime(now);
                                                        remindRes = remindDao.update(loanOwed.getRemind());
                                                    }
                                                    UserCharge targetCharge = new UserCharge(UUID.randomUUID().toString());
                                                    UserCharge thisCharge = new UserCharge(UUID.randomUUID().toString());
                                                    // Type 0 puts bill type 3 on the target side and 4
                                                    // on thisFund, the mirror of saveLoanOwed's 4 on the
                                                    // target and 3 on thisFund; other types swap both.
                                                    if (loanOwed.getType() == 0) {
                                                        targetCharge.setBillType(new BillType("3"));
                                                        targetCharge.setFundAccount(loanOwed.geteTargetFund());
                                                        thisCharge.setBillType(new BillType("4"));
                                                        thisCharge.setFundAccount(loanOwed.getThisFund());
                                                    } else {
                                                        targetCharge.setBillType(new BillType("4"));
                                                        targetCharge.setFundAccount(loanOwed.geteTargetFund());
                                                        thisCharge.setBillType(new BillType("3"));
                                                        thisCharge.setFundAccount(loanOwed.getThisFund());
                                                    }
                                                    // One shared time, one second after the loan's write
                                                    // date, is applied to every charge created here,
                                                    // including the interest charge.
                                                    Date chargeTime = new Date(now.getTime() + 1000);
                                                    // These charges are dated at the loan's end date,
                                                    // not at its loan date and not at now.
                                                    targetCharge.setDate(loanOwed.getEndDate());
                                                    targetCharge.setUpdateTime(chargeTime);
                                                    targetCharge.setClientAddDate(chargeTime);
                                                    targetCharge.setMoney(accLoanMoney);
                                                    targetCharge.setMemo(loanOwed.getMemo());
                                                    targetCharge.setOperationType(0);
                                                    targetCharge.setUser(user);
                                                    targetCharge.setVersion(newVersion);
                                                    targetCharge.setType(2);
                                                    targetCharge.setTypeId(loanOwed.getLoanId());
                                                    thisCharge.setDate(loanOwed.getEndDate());
                                                    thisCharge.setUpdateTime(chargeTime);
                                                    thisCharge.setClientAddDate(chargeTime);
                                                    thisCharge.setMoney(accLoanMoney);
                                                    thisCharge.setMemo(loanOwed.getMemo());
                                                    thisCharge.setOperationType(0);
                                                    thisCharge.setUser(user);
                                                    thisCharge.setVersion(newVersion);
                                                    thisCharge.setType(2);
                                                    thisCharge.setTypeId(loanOwed.getLoanId());
                                                    // Becomes 1 only when the interest charge is
                                                    // created, because that create's own result is not
                                                    // counted.
                                                    int rateCharge = 0;
                                                    // A tempAccrual of 0 writes no interest charge.
                                                    // Otherwise the raw value, sign included, is stored
                                                    // with bill type 5 for type 0 and 6 for other types,
                                                    // on the same fund as targetCharge.
                                                    if (tempAccrual != 0) {
                                                        UserCharge aRateCharge = new UserCharge(UUID.randomUUID().toString());
                                                        if (loanOwed.getType() == 0) {
                                                            aRateCharge.setBillType(new BillType("5"));
                                                        } else {
                                                            aRateCharge.setBillType(new BillType("6"));
                                                        }
                                                        aRateCharge.setFundAccount(loanOwed.geteTargetFund());
                                                        aRateCharge.setDate(loanOwed.getEndDate());
                                                        aRateCharge.setUpdateTime(chargeTime);
                                                        aRateCharge.setClientAddDate(chargeTime);
                                                        aRateCharge.setMoney(tempAccrual);
                                                        aRateCharge.setMemo(loanOwed.getMemo());
                                                        aRateCharge.setOperationType(0);
                                                        aRateCharge.setUser(user);
                                                        aRateCharge.setVersion(newVersion);
                                                        aRateCharge.setType(2);
                                                        aRateCharge.setTypeId(loanOwed.getLoanId());
                                                        ucDao.create(aRateCharge);
                                                        rateCharge = 1;
                                                    }
                                                    // The operands run left to right, so the loan update
                                                    // happens before both creates. For example, no
                                                    // remind and no accrual gives 0 + 1 + 1 + 1 + 0 = 3.
                                                    return remindRes + (loandao.update(loanOwed) + ucDao.create(targetCharge) + ucDao.create(thisCharge)) + rateCharge;
                                                }
                                            });
                        } catch (SQLException e) {
                            logger.error("endLoanOwed failed ->" + String.valueOf(user), e);
                            // Thrown from inside map, so RxJava delivers it as onError after the
                            // transaction has rolled back.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Soft-deletes a loan. The loan, its remind if any, and every live charge linked to it are
     * given operation type 2 and the new version, then updated instead of removed, so
     * loadLoanOwedsSince can still report the loan row. The result adds the loan update, the
     * remind update and the number of charges touched, for example 1 + 1 + 4 = 6.
     */
    @Override
    public Observable<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed){
        final Context appContext = context.getApplicationContext();
        //需要删除债项数据，remind，及其流水数据
        return userCountService.getCurrentVersion(appContext, loanOwed.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        try {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            return TransactionManager
                                    .callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            // Holds the remind update count, or 0 when the loan
                                            // has no remind.
                                            int res;
                                            Date now = new Date();
                                            long newVersion = version + 1;
                                            Dao<LoanOwed, String> loandao = instance.getLoanOwedDao();
                                            Dao<Remind, String> remindDao = instance.getRemindDao();
                                            Dao<UserCharge, String> userChargeDao= instance.getUserChargeDao();
                                            // The loan is only marked here; its row is written
                                            // last, by the update in the return expression.
                                            loanOwed.setOperationType(2);
                                            loanOwed.setVersion(newVersion);
                                            loanOwed.setWriteDate(now);
                                            // The remind keeps its own row and is marked deleted
                                            // rather than removed, just like the loan.
                                            if (loanOwed.getRemind() != null) {
                                                loanOwed.getRemind().setOperationType(2);
                                                loanOwed.getRemind().setVersion(newVersion);
                                                loanOwed.getRemind().setUpdateTime(now);
                                                res = remindDao.update(loanOwed.getRemind());
                                            } else {
                                                res = 0;
                                            }
                                            // The three clauses are charge type 2, this loan's id
                                            // and operation type not 2, with no user filter, so
                                            // charges that are already marked deleted keep their
                                            // old version.
                                            List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("ichargetype",2).eq("cid",loanOwed.getLoanId()).ne("operatortype",2).and(3).query();
                                            int chargeRes = 0;
                                            // chargeRes counts loop passes, not update results, so
                                            // it is the number of charges that were found.
                                            for(UserCharge item : userCharges){
                                                item.setUpdateTime(now);
                                                item.setOperationType(2);
                                                item.setVersion(newVersion);
                                                userChargeDao.update(item);
                                                chargeRes ++;
                                            }
                                            return loandao.update(loanOwed) + res + chargeRes;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.error("deleteLoanOwed failed ->", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Lists the user's non-deleted loans on the given fund with no ordering, so the rows come back
     * in whatever order the database returns them.
     */
    @Override
    public Observable<List<LoanOwed>> loadLoanOwedsByFundAccount(Context context, User user, FundAccount fundAccount){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {
            @Override
            public void call(Subscriber<? super List<LoanOwed>> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<LoanOwed, String> queryBuilder = helperInstance.getLoanOwedDao().queryBuilder();
                    Where<LoanOwed, String> where = queryBuilder.where();
                    where.eq("cthefundid", fundAccount.getFundId()).eq("cuserid", user.getUserId())
                            .ne("operatortype", 2).and(3);
                    // Emits a single list, possibly empty, and then completes.
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLoanOwedInAccount failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Finds the user's live loan that points at the given remind id and emits it, or null when
     * there is none.
     */
    @Override
    public Observable<LoanOwed> loadLoanOwedByRemindId(Context context, final User user, final String remindId){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<LoanOwed>() {
            @Override
            public void call(Subscriber<? super LoanOwed> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<LoanOwed, String> queryBuilder = helperInstance.getLoanOwedDao().queryBuilder();
                    Where<LoanOwed, String> where = queryBuilder.where();
                    where.eq("cremindid", remindId)
                            .eq("cuserid", user.getUserId())
                            .ne("operatortype", 2).and(3);
                    // queryForFirst takes only the first match if several loans share the remind.
                    subscriber.onNext(queryBuilder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // This reader prints the stack trace rather than using the shared logger, and
                    // then still reports the exception to the subscriber.
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns the user's loan rows whose version is greater than activeVersion, with no
     * operation-type filter, so rows marked deleted with operation type 2 are included.
     */
    @Override
    public Observable<List<LoanOwed>> loadLoanOwedsSince(Context context, User user, long activeVersion){
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {
            @Override
            public void call(Subscriber<? super List<LoanOwed>> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<LoanOwed, String> queryBuilder = helperInstance.getLoanOwedDao().queryBuilder();
                    Where<LoanOwed, String> where = queryBuilder.where();
                    where.eq("cuserid", user).and().gt("iversion", activeVersion);
                    // The list is emitted once and may be empty when nothing has changed since
                    // activeVersion.
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncLoanOweds failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges a batch of incoming loans into the local table in one transaction, synchronously,
     * under the LoanOwed class lock. It first raises local rows newer than oldVersion, then
     * applies each incoming row by the rules below. It returns true on success, or false after
     * logging when the transaction fails and rolls back.
     */
    @Override
    public boolean importLoanOwedBatch(Context context, final Iterator<LoanOwed> loanOweds, final long oldVersion, final long newVersion){
        final Context applicationContext = context.getApplicationContext();
        synchronized (LoanOwed.class) {
            final DBHelper instance = DBHelper.getInstance(applicationContext);
            try {
                return TransactionManager.callInTransaction(instance.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                UpdateBuilder<LoanOwed, String> updateBuilder = loanOwedDao
                                        .updateBuilder();
                                // Every local row with a version above oldVersion is moved to
                                // newVersion + 1. For example, with oldVersion 10 and newVersion
                                // 20, rows at 11 and 15 both become 21, while rows at 10 or below
                                // keep their version.
                                updateBuilder.updateColumnValue("iversion", newVersion + 1);
                                updateBuilder.where().gt("iversion", oldVersion);
                                updateBuilder.update();

                                LoanOwed incoming;
                                // The iterator is consumed as the loop goes and is not rewound by
                                // a rollback, so retrying needs a fresh iterator.
                                while (loanOweds.hasNext()) {
                                    incoming = loanOweds.next();
                                    incoming.restoreForeignId();
                                    // Incoming rows are matched to local ones by loan id, the
                                    // primary key, with no user check.
                                    LoanOwed local = loanOwedDao.queryForId(incoming.getLoanId());
                                    // A row that does not exist locally is inserted as it arrived,
                                    // keeping its own version and operation type.
                                    if (local == null) {
                                        loanOwedDao.create(incoming);
                                    } else {
                                        if (local.getOperationType() == 2) {//本地已标记删除
                                            continue;
                                        }
                                        if (incoming.getOperationType() == 2) {//对端已经删除
                                            loanOwedDao.update(incoming);
                                            continue;
                                        }
                                        // Only a strictly later incoming write time replaces the
                                        // local row. For example, local 1000 ms against incoming
                                        // 1000 ms keeps the local row, while incoming 1001 ms
                                        // wins.
                                        if (local.getWriteDate().getTime() < incoming.getWriteDate().getTime()) {//最后更新时间相比较
                                            loanOwedDao.update(incoming);
                                        }
                                    }
                                }

                                logger.info("mergeLoanOweds check OperationType of add success");

                                // Reached only after every incoming row has been handled. Any
                                // exception before this rolls back the version raise as well, and
                                // the method returns false.
                                return true;
                            }
                        });
            } catch (SQLException e) {
                logger.error("mergeLoanOweds failed", e);
                return false;
            }
        }
    }

    /**
     * Physically deletes all of the user's loan rows, including those marked deleted, and returns
     * the count of deleted rows or -1 on error. Charges and reminds are left in place. It runs
     * synchronously, with no transaction or lock, and it uses the given context directly rather
     * than the application context.
     */
    @Override
    public int deleteLoanOweds(Context context, User user){
        try {
            final DBHelper instance = DBHelper.getInstance(context);
            DeleteBuilder<LoanOwed, String> deleteBuilder = instance.getLoanOwedDao()
                    .deleteBuilder();
            Where<LoanOwed, String> where = deleteBuilder.where();
            where.eq("cuserid", user.getUserId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lists a loan's live charges, newest bill date first and then newest write time. It keeps
     * every charge on the loan's thisFund, but from other funds only bill types 5 and 6; for
     * example, a type 3 charge on the target fund is dropped and a type 5 one is kept.
     */
    @Override
    public Observable<List<UserCharge>> loadUserChargesByLoanOwed(Context context, final User user, final LoanOwed loanOwed){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<UserCharge, String> queryBuilder = helperInstance.getUserChargeDao().queryBuilder();
                    Where<UserCharge, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId())
                            .eq("ichargetype", 2)
                            .eq("cid", loanOwed.getLoanId())
                            .ne("operatortype", 2).and(4);
                    // Both keys are descending, so the newest bill date comes first and ties are
                    // broken by the latest write time.
                    queryBuilder.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> userCharges = queryBuilder.query();
                    List<UserCharge> resUserCharges = new ArrayList<UserCharge>();
                    //增息：当前fund为thisOwedFund时，可见所有数据，否则仅可见增息数据
                    for(UserCharge u : userCharges){
                        String uBillId = u.getBillType().getId();
                        // Funds are compared by their id strings, so the two FundAccount objects
                        // need not be the same instance.
                        if (u.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                            resUserCharges.add(u);
                        } else {
                            if (uBillId.equals("5") || uBillId.equals("6")) {
                                resUserCharges.add(u);
                            }
                        }
                    }
                    // Emits the filtered list, which may be empty even when the query found rows.
                    subscriber.onNext(resUserCharges);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getChangeUcList failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Records a change to the loan amount. It subtracts outMoney from the loan's amount and
     * creates a pair of charges for outMoney, one on the chosen fundAccount and one on the loan's
     * thisFund, both dated outDate. A nonzero tempAccrual adds one interest charge on the target
     * fund. For example, an amount of 1000 with outMoney 300 leaves 700. On SQLException it logs
     * and emits 0.
     */
    @Override
    public Observable<Integer> saveLoanOwedWithRates(Context context, LoanOwed loanOwed, FundAccount fundAccount, Date outDate, double outMoney, double tempAccrual, String outMemo){
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, loanOwed.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        synchronized (LoanOwed.class) {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        Date now = new Date();
                                                        long newVersion = version + 1;
                                                        Dao<LoanOwed, String> loandao = instance.getLoanOwedDao();
                                                        Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                        // The loan amount is changed in memory before the
                                                        // transaction writes anything, so the caller's
                                                        // loanOwed object keeps the new amount even if the
                                                        // transaction rolls back.
                                                        loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - outMoney);
                                                        loanOwed.setOperationType(1);
                                                        loanOwed.setWriteDate(now);
                                                        loanOwed.setVersion(newVersion);
                                                        UserCharge firstUCharge = new UserCharge(UUID.randomUUID().toString());
                                                        UserCharge secondUCharge = new UserCharge(UUID.randomUUID().toString());//自己账户
                                                        // Type 0 puts bill type 7 on fundAccount and 8 on
                                                        // thisFund, and other types swap them.
                                                        // saveLoanOwedWithInterest uses the opposite
                                                        // assignment for the same type, which is how the
                                                        // edit and delete methods tell a decrease from an
                                                        // increase.
                                                        if (loanOwed.getType() == 0) {
                                                            firstUCharge.setBillType(new BillType("7"));
                                                            firstUCharge.setFundAccount(fundAccount);
                                                            secondUCharge.setBillType(new BillType("8"));
                                                            secondUCharge.setFundAccount(loanOwed.getThisFund());
                                                        } else {
                                                            firstUCharge.setBillType(new BillType("8"));
                                                            firstUCharge.setFundAccount(fundAccount);
                                                            secondUCharge.setBillType(new BillType("7"));
                                                            secondUCharge.setFundAccount(loanOwed.getThisFund());
                                                        }
                                                        // All charges created here share this time, so
                                                        // deleteUserChargeLoan and saveUserChargeWithRates
                                                        // can later find the pair and the interest charge
                                                        // together.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        firstUCharge.setDate(outDate);
                                                        firstUCharge.setUpdateTime(chargeTime);
                                                        firstUCharge.setClientAddDate(chargeTime);
                                                        firstUCharge.setMoney(outMoney);
                                                        firstUCharge.setMemo(outMemo);
                                                        firstUCharge.setOperationType(0);
                                                        firstUCharge.setUser(loanOwed.getUser());
                                                        firstUCharge.setVersion(newVersion);
                                                        firstUCharge.setType(2);
                                                        firstUCharge.setTypeId(loanOwed.getLoanId());
                                                        secondUCharge.setDate(outDate);
                                                        secondUCharge.setUpdateTime(chargeTime);
                                                        secondUCharge.setClientAddDate(chargeTime);
                                                        secondUCharge.setMoney(outMoney);
                                                        secondUCharge.setMemo(outMemo);
                                                        secondUCharge.setOperationType(0);
                                                        secondUCharge.setUser(loanOwed.getUser());
                                                        secondUCharge.setVersion(newVersion);
                                                        secondUCharge.setType(2);
                                                        secondUCharge.setTypeId(loanOwed.getLoanId());
                                                        int tempCharge = 0;
                                                        // The interest charge stores tempAccrual as given,
                                                        // with bill type 5 for type 0 and 6 for other types,
                                                        // on the loan's target fund rather than on
                                                        // fundAccount.
                                                        if (tempAccrual != 0) {
                                                            UserCharge thirdUCharge = new UserCharge(UUID.randomUUID().toString());
                                                            if (loanOwed.getType() == 0) {
                                                                thirdUCharge.setBillType(new BillType("5"));
                                                            } else {
                                                                thirdUCharge.setBillType(new BillType("6"));
                                                            }
                                                            thirdUCharge.setFundAccount(loanOwed.getTargetFund());
                                                            thirdUCharge.setDate(outDate);
                                                            thirdUCharge.setUpdateTime(chargeTime);
                                                            thirdUCharge.setClientAddDate(chargeTime);
                                                            thirdUCharge.setMoney(tempAccrual);
                                                            thirdUCharge.setMemo(outMemo);
                                                            thirdUCharge.setOperationType(0);
                                                            thirdUCharge.setUser(loanOwed.getUser());
                                                            thirdUCharge.setVersion(newVersion);
                                                            thirdUCharge.setType(2);
                                                            thirdUCharge.setTypeId(loanOwed.getLoanId());
                                                            ucDao.create(thirdUCharge);
                                                            tempCharge = 1;
                                                        }
                                                        // The interest charge, if any, was already created
                                                        // above, so tempCharge only adds its 1. For example,
                                                        // with accrual the result is 1 + 1 + 1 + 1 = 4.
                                                        return tempCharge + (loandao.update(loanOwed) + ucDao.create(firstUCharge)
                                                                + ucDao.create(secondUCharge));
                                                    }
                                                });
                            } catch (SQLException e) {
                                logger.error("generateChangeCharge failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Edits an existing change charge and its partners. It backs the charge's old money out of the
     * loan amount, applies chargeMoney, and then rewrites the charge, its partner charge, and any
     * interest charge written at the same time. The loan is reloaded by the charge's typeId. On
     * any failure the transaction rolls back and 0 is emitted.
     */
    @Override
    public Observable<Integer> saveUserChargeWithRates(Context context, UserCharge userCharge, FundAccount fundAccount, Date chargeDate,double chargeMoney,double tempAccrual,String chargeMemo){
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, userCharge.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        synchronized (LoanOwed.class) {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        Date now = new Date();
                                                        long newVersion = version + 1;
                                                        Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                                        Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                        //更新loanOwed的欠款金额
                                                        LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                                        // If no loan has that id, queryForId returns null,
                                                        // the later dereference throws, the transaction
                                                        // rolls back, and 0 is emitted.
                                                        String userChargeBillId = userCharge.getBillType().getId();
                                                        double newMoneyCalculated = 0.0;
                                                        //判断userCharge的fund，如果不等于loanOwed中的ThisFund 则说明他被转方向了
                                                        if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                            // Whether the old money raised or lowered the amount
                                                            // depends on whether the charge sits on thisFund and
                                                            // on its bill type relative to the loan type. For
                                                            // example, with type 0, a charge on thisFund with
                                                            // bill type 7, amount 700, old money 300 and new
                                                            // 200: 700 - 300 + 200 = 600. The same numbers on
                                                            // the other fund give 700 + 300 - 200 = 800.
                                                            if(loanOwed.getType() == 0){
                                                                if(userChargeBillId.equals("7")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney() + chargeMoney;
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney() - chargeMoney;
                                                                }
                                                            } else {
                                                                if(userChargeBillId.equals("8")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney() + chargeMoney;
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney() - chargeMoney;
                                                                }
                                                            }
                                                        } else {
                                                            if(loanOwed.getType() == 0){
                                                                if(userChargeBillId.equals("7")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney() - chargeMoney;
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney() + chargeMoney;
                                                                }
                                                            } else {
                                                                if(userChargeBillId.equals("8")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney() - chargeMoney;
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney() + chargeMoney;
                                                                }
                                                            }
                                                        }
                                                        // The loan amount is replaced by the recalculated
                                                        // value and the loan is marked with operation type 1
                                                        // and the new version.
                                                        loanOwed.setLoanOwedMoney(newMoneyCalculated);
                                                        loanOwed.setOperationType(1);
                                                        loanOwed.setWriteDate(now);
                                                        loanOwed.setVersion(newVersion);
                                                        //取得与userCharge同时写入的其他有效charge
                                                        List<UserCharge> userCharges = ucDao.queryBuilder().where()
                                                                .eq("ichargetype",2)
                                                                .eq("cid",loanOwed.getLoanId())
                                                                .eq("cwritedate",userCharge.getUpdateTime())
                                                                .ne("ichargeid",userCharge.getChargeId())
                                                                .ne("operatortype",2).and(5).query();
                                                        // rateCharge stays null when the charge had no
                                                        // interest charge beside it. loanOCharge is the
                                                        // partner of the edited charge.
                                                        UserCharge rateCharge = null;
                                                        UserCharge loanOCharge = null;
                                                        //可能出现两种情况：1、修改前只有一条相同date的charge（仅收回）；2、修改前有两条相同date的charge（增减息）
                                                        if(userCharges.size() == 1){//仅收回金额
                                                            loanOCharge = userCharges.get(0);
                                                        } else {
                                                            String firstBillId = userCharges.get(0).getBillType().getId();
                                                            // A bill type of 5 or 6 on the first row marks it as
                                                            // the interest charge. Otherwise the second row is
                                                            // taken to be the interest charge.
                                                            if (firstBillId.equals("5") || firstBillId.equals("6")) {
                                                                rateCharge = userCharges.get(0);
                                                                loanOCharge = userCharges.get(1);
                                                            } else {
                                                                loanOCharge = userCharges.get(0);
                                                                rateCharge = userCharges.get(1);
                                                            }
                                                        }
                                                        // Every rewritten charge gets this same new time, so
                                                        // the group can still be found together by write
                                                        // time in a later edit or delete.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        userCharge.setMoney(chargeMoney);
                                                        userCharge.setMemo(chargeMemo);
                                                        userCharge.setDate(chargeDate);
                                                        userCharge.setOperationType(1);
                                                        userCharge.setUpdateTime(chargeTime);
                                                        userCharge.setVersion(newVersion);
                                                        // The partner gets the same amount, date and memo as
                                                        // the edited charge, so the two stay mirror images.
                                                        loanOCharge.setMoney(chargeMoney);
                                                        loanOCharge.setMemo(chargeMemo);
                                                        loanOCharge.setDate(chargeDate);
                                                        loanOCharge.setOperationType(1);
                                                        loanOCharge.setUpdateTime(chargeTime);
                                                        loanOCharge.setVersion(newVersion);
                                                        int tempCharge = 0;
                                                        // An existing interest charge is marked with
                                                        // operation type 2 when tempAccrual is 0 and
                                                        // rewritten otherwise. If there was no interest
                                                        // charge before, a nonzero tempAccrual does not
                                                        // create one.
                                                        if(rateCharge != null){
                                                            if(tempAccrual == 0){
                                                                rateCharge.setOperationType(2);
                                                                rateCharge.setUpdateTime(chargeTime);
                                                                rateCharge.setVersion(newVersion);
                                                            } else {
                                                                rateCharge.setMoney(tempAccrual);
                                                                rateCharge.setMemo(chargeMemo);
                                                                rateCharge.setDate(chargeDate);
                                                                rateCharge.setFundAccount(fundAccount);
                                                                rateCharge.setOperationType(1);
                                                                rateCharge.setUpdateTime(chargeTime);
                                                                rateCharge.setVersion(newVersion);
                                                            }
                                                            // The interest charge is written here, before the
                                                            // fund reassignment below.
                                                            ucDao.update(rateCharge);
                                                            tempCharge = 1;
                                                        }
                                                        //如果方向与初始的loanowed中的账户相同 跟新还款方向or债权方向 为修改后的outfund
                                                        if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                            // When the edited charge is on thisFund, its partner
                                                            // moves to the chosen fundAccount. Otherwise the
                                                            // edited charge itself moves there and the partner
                                                            // returns to thisFund, so one charge of the pair
                                                            // always stays on thisFund.
                                                            loanOCharge.setFundAccount(fundAccount);
                                                            if(rateCharge != null)
                                                            rateCharge.setFundAccount(fundAccount);
                                                        } else {
                                                            userCharge.setFundAccount(fundAccount);
                                                            if(rateCharge != null)
                                                                rateCharge.setFundAccount(fundAccount);
                                                            loanOCharge.setFundAccount(loanOwed.getThisFund());
                                                        }
                                                        // Adds the loan, edited-charge and partner updates,
                                                        // plus 1 if an interest charge was written, which
                                                        // gives 3 or 4 when each update affects one row.
                                                        return loanOwedDao.update(loanOwed) + ucDao.update(userCharge) + ucDao.update(loanOCharge) + tempCharge;
                                                    }
                                                });
                            } catch (SQLException e) {
                                logger.error("updateChangeLoanOwed failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Deletes a change charge together with every live charge written at the same time for the
     * same loan, meaning its partner and any interest charge, and reverses the charge's effect on
     * the loan amount. All of it happens in one transaction under the LoanOwed class lock, and 0
     * is emitted on failure.
     */
    @Override
    public Observable<Integer> deleteUserChargeLoan(Context context, UserCharge userCharge){
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, userCharge.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        synchronized (LoanOwed.class) {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        Date now = new Date();
                                                        long newVersion = version + 1;
                                                        Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                                        Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                        // A missing loan makes the dereference below throw,
                                                        // so the whole delete rolls back and 0 is emitted.
                                                        LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                                        //更新loanOwed的欠款金额
                                                        //判断userCharge的fund，如果不等于loanOwed中的ThisFund 则说明他被转方向了
                                                        double newMoneyCalculated = 0.0;
                                                        // The deleted charge's money is added back or
                                                        // subtracted by loan type, fund side and bill type.
                                                        // For example, with type 0, a charge on thisFund
                                                        // with bill type 7 and money 200, and a loan of 900:
                                                        // 900 - 200 = 700. With bill type 8 on thisFund the
                                                        // result would be 900 + 200 = 1100.
                                                        if(loanOwed.getType() == 0){
                                                            if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                                if(userCharge.getBillType().getId().equals("7")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            } else {
                                                                if(userCharge.getBillType().getId().equals("8")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            }
                                                        } else {
                                                            if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                                if(userCharge.getBillType().getId().equals("8")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            } else {
                                                                if(userCharge.getBillType().getId().equals("7")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            }
                                                        }
                                                        // The amount is replaced and the loan is marked
                                                        // changed; the row is written at the end.
                                                        loanOwed.setLoanOwedMoney(newMoneyCalculated);
                                                        loanOwed.setOperationType(1);
                                                        loanOwed.setWriteDate(now);
                                                        loanOwed.setVersion(newVersion);
                                                        // This must run before userCharge's update time is
                                                        // overwritten below, because partners are matched on
                                                        // that time. It finds the partner and any interest
                                                        // charge, excluding the charge being deleted.
                                                        List<UserCharge> userCharges = ucDao.queryBuilder().where().eq("ichargetype",2)
                                                                .eq("cid",loanOwed.getLoanId())
                                                                .eq("cwritedate",userCharge.getUpdateTime())
                                                                .ne("ichargeid",userCharge.getChargeId())
                                                                .ne("operatortype",2).and(5).query();
                                                        // The deleted charges get a time one second after
                                                        // now, the same offset the create methods use.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        // The charge is marked deleted with operation type 2
                                                        // rather than removed, so the change keeps a version
                                                        // of its own.
                                                        userCharge.setOperationType(2);
                                                        userCharge.setUpdateTime(chargeTime);
                                                        userCharge.setVersion(newVersion);
                                                        int billCount = 0;
                                                        // Each sibling charge is marked deleted and counted.
                                                        // billCount counts loop passes, not update results.
                                                        for (UserCharge uCharge : userCharges) {
                                                            uCharge.setOperationType(2);
                                                            uCharge.setUpdateTime(chargeTime);
                                                            uCharge.setVersion(newVersion);
                                                            ucDao.update(uCharge);
                                                            billCount ++;
                                                        }
                                                        int update = ucDao.update(userCharge);
                                                        // For example, the loan update 1, the charge update
                                                        // 1 and two siblings give 1 + 1 + 2 = 4.
                                                        return loanOwedDao.update(loanOwed) + update + billCount;
                                                    }
                                                });
                            } catch (SQLException e) {
                                logger.error("deleteChangeLoanOwed failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Raises the loan amount by outMoney and records a pair of charges on fundAccount and
     * thisFund, using bill types opposite to those saveLoanOwedWithRates uses for the same loan
     * type. No interest charge is written here. For example, an amount of 700 plus 100 gives 800,
     * and the method returns 3 when each write affects one row.
     */
    @Override
    public Observable<Integer> saveLoanOwedWithInterest(Context context, LoanOwed loanOwed, FundAccount fundAccount, Date outDate, double outMoney, String outMemo){
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, loanOwed.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        synchronized (LoanOwed.class) {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        Date now = new Date();
                                                        long newVersion = version + 1;
                                                        // The amount is changed on the caller's object
                                                        // before any write, so it keeps the raised value
                                                        // even if the transaction later rolls back.
                                                        loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + outMoney);
                                                        loanOwed.setOperationType(1);
                                                        loanOwed.setWriteDate(now);
                                                        loanOwed.setVersion(newVersion);
                                                        UserCharge firstUCharge = new UserCharge(UUID.randomUUID().toString());
                                                        UserCharge secondUCharge = new UserCharge(UUID.randomUUID().toString());//自己账户
                                                        // Type 0 puts bill type 8 on fundAccount and 7 on
                                                        // thisFund; other types swap them.
                                                        if (loanOwed.getType() == 0) {
                                                            firstUCharge.setBillType(new BillType("8"));
                                                            firstUCharge.setFundAccount(fundAccount);
                                                            secondUCharge.setBillType(new BillType("7"));
                                                            secondUCharge.setFundAccount(loanOwed.getThisFund());
                                                        } else {
                                                            firstUCharge.setBillType(new BillType("7"));
                                                            firstUCharge.setFundAccount(fundAccount);
                                                            secondUCharge.setBillType(new BillType("8"));
                                                            secondUCharge.setFundAccount(loanOwed.getThisFund());
                                                        }
                                                        // Both charges share this time, which the edit and
                                                        // delete methods later match on to find the pair.
                                                        Date chargeTime = new Date(now.getTime() + 1000);
                                                        firstUCharge.setDate(outDate);
                                                        firstUCharge.setUpdateTime(chargeTime);
                                                        firstUCharge.setClientAddDate(chargeTime);
                                                        firstUCharge.setMoney(outMoney);
                                                        firstUCharge.setMemo(outMemo);
                                                        firstUCharge.setOperationType(0);
                                                        firstUCharge.setUser(loanOwed.getUser());
                                                        firstUCharge.setVersion(newVersion);
                                                        firstUCharge.setType(2);
                                                        firstUCharge.setTypeId(loanOwed.getLoanId());
                                                        secondUCharge.setDate(outDate);
                                                        secondUCharge.setUpdateTime(chargeTime);
                                                        secondUCharge.setClientAddDate(chargeTime);
                                                        secondUCharge.setMoney(outMoney);
                                                        secondUCharge.setMemo(outMemo);
                                                        secondUCharge.setOperationType(0);
                                                        secondUCharge.setUser(loanOwed.getUser());
                                                        secondUCharge.setVersion(newVersion);
                                                        secondUCharge.setType(2);
                                                        secondUCharge.setTypeId(loanOwed.getLoanId());
                                                        // The DAOs are fetched only after all objects are
                                                        // built. Nothing is written until the return
                                                        // expression, which updates the loan before creating
                                                        // the charges.
                                                        Dao<LoanOwed, String> loandao = instance.getLoanOwedDao();
                                                        Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                                        return loandao.update(loanOwed) + ucDao.create(firstUCharge) + ucDao.create(secondUCharge);
                                                    }
                                                });
                            } catch (SQLException e) {
                                logger.error("generateAdditionalLoanOwed failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Deletes a repayment charge and its one partner, then adjusts the loan amount by the charge's
     * money according to fund side and whether the bill type is 9. It runs in one transaction
     * under the LoanOwed class lock and emits 0 on failure.
     */
    @Override
    public Observable<Integer> deleteUserChargeForLoan(Context context, UserCharge userCharge, LoanOwed loanOwed){
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, loanOwed.getUser().getUserId()).map(
                new Func1<Long, Integer>() {
                    public Integer call(final Long version) {
                        synchronized (LoanOwed.class) {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager
                                        .callInTransaction(instance.getConnectionSource(),
                                                new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        Date now = new Date();
                                                        // The new version is the same value the other
                                                        // methods compute, written the other way round.
                                                        long newVersion = 1 + version;
                                                        Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                                        Dao<UserCharge, String> userChDao = instance.getUserChargeDao();
                                                        // The partner is found by the shared write time. If
                                                        // there is none, queryForFirst returns null, the
                                                        // partnerCharge dereference below throws, and the
                                                        // transaction rolls back, so the method returns 0.
                                                        // This query must run before userCharge's update
                                                        // time is changed below.
                                                        UserCharge partnerCharge = userChDao.queryBuilder()
                                                                .where()
                                                                .eq("cuserid", userCharge.getUser().getUserId())
                                                                .eq("cwritedate",userCharge.getUpdateTime())
                                                                .eq("ichargetype", 2)
                                                                .eq("cid", loanOwed.getLoanId())
                                                                .ne("ichargeid", userCharge.getChargeId())
                                                                .ne("operatortype",2).and(6).queryForFirst();

                                                        // The charge is marked deleted rather than removed,
                                                        // and its update time is moved to now only after the
                                                        // partner query has used the old time.
                                                        userCharge.setOperationType(2);//更新操作类型为删除
                                                        // These deletions use now, while the loan's write
                                                        // date below is one second later; most other write
                                                        // methods put the one-second offset on the charges
                                                        // instead.
                                                        userCharge.setUpdateTime(now);
                                                        userCharge.setVersion(newVersion);
                                                        userChDao.update(userCharge);
                                                        partnerCharge.setOperationType(2);//更新操作类型为删除
                                                        partnerCharge.setUpdateTime(now);
                                                        partnerCharge.setVersion(newVersion);
                                                        userChDao.update(partnerCharge);
                                                        //更新loanOwed的欠款金额
                                                        //判断userCharge的fund，如果不等于loanOwed中的ThisFund 则说明他被转方向了
                                                        double newMoneyCalculated = 0.0;
                                                        // The money is added back or subtracted by loan
                                                        // type, fund side and bill type 9. For example, with
                                                        // type 0, a charge on thisFund with bill type 9 and
                                                        // money 50, and a loan of 800: 800 - 50 = 750. The
                                                        // same charge on the other fund gives 800 + 50 =
                                                        // 850.
                                                        if(loanOwed.getType() == 0){
                                                            if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                                if(userCharge.getBillType().getId().equals("9")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            } else {
                                                                if(userCharge.getBillType().getId().equals("9")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                }
                                                            }
                                                        } else {
                                                            if(userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())){
                                                                if(userCharge.getBillType().getId().equals("9")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                }
                                                            } else {
                                                                if(userCharge.getBillType().getId().equals("9")){
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                                                } else {
                                                                    newMoneyCalculated = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                                                }
                                                            }
                                                        }
                                                        // The loan's write date is one second after the
                                                        // charges' update time.
                                                        Date loanWriteDate = new Date(now.getTime()+1000);
                                                        loanOwed.setLoanOwedMoney(newMoneyCalculated);
                                                        loanOwed.setOperationType(1);
                                                        loanOwed.setWriteDate(loanWriteDate);
                                                        loanOwed.setVersion(newVersion);
                                                        // The fixed 2 stands for the two charge updates
                                                        // above and assumes each affected one row; only the
                                                        // loan update's result is actually counted.
                                                        return loanOwedDao.update(loanOwed) + 2;
                                                    }
                                                });
                            } catch (SQLException e) {
                                logger.error("deleteChangeCharge failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    /**
     * Finds the newest live charge on the loan's thisFund with bill type 7 or 8, ordered by bill
     * date and then write time, or emits null when there is none.
     */
    @Override
    public Observable<UserCharge> loadUserChargeByLoanOwed(Context ctx, final User user, final LoanOwed loanOwed){
        final Context appContext = ctx.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                DBHelper helperInstance = DBHelper.getInstance(appContext);
                try {
                    // The six clauses are: this user, charge type 2, this loan's id, the thisFund
                    // id in the ifunsid column, bill type 7 or 8, and operation type not 2.
                    final QueryBuilder<UserCharge, String> queryBuilder = helperInstance.getUserChargeDao().queryBuilder();
                    Where<UserCharge, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId())
                            .eq("ichargetype", 2)
                            .eq("cid", loanOwed.getLoanId())
                            .eq("ifunsid", loanOwed.getThisFund().getFundId())
                            .in("ibillid","7", "8")
                            .ne("operatortype", 2).and(6);
                    // Both keys are descending, so the first element is the most recent charge by
                    // bill date, with ties broken by write time.
                    queryBuilder.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> ucList = queryBuilder.query();
                    // All matches are fetched but only the first is used. An empty result emits
                    // null, so the subscriber always gets exactly one value before completion.
                    if (ucList.size() > 0) {
                        subscriber.onNext(ucList.get(0));
                    } else {
                        subscriber.onNext(null);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestLOCharge failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

}
