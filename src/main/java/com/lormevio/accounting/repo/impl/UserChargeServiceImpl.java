/*
 * Persists charge records and their per-member splits in the local database through ORMLite DAOs,
 * and exposes most reads and writes as RxJava 1 Observables that do their database work only once
 * subscribed. Most write methods first wait for versionSource to emit the user's current version,
 * then run the database work inside a map or zip function while holding the UserCharge.class
 * monitor, so those writers run one at a time. saveMemberCharges is the shared step that mirrors a
 * charge's state onto its member rows. saveChargeImage and saveConfigImage keep the image table in
 * step with charges and auto-accounting configs. mergeUserCharge applies server records during
 * sync, and the remaining queries find related charges (transfer partners, loan interest) and
 * earliest bill dates.
 */
package com.lormevio.accounting.repo.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.LoanBundle;
import com.lormevio.accounting.data.RepaymentBundle;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.repo.UserService;
import com.lormevio.accounting.util.ImageNames;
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
import rx.functions.Func2;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Every write stamps the user's current version from versionSource plus one. Deletes
 * set operation type 2 instead of removing the row, and the read queries filter those rows out.
 */
public class UserChargeServiceImpl implements com.lormevio.accounting.repo.UserChargeService {


    /**
     * Emits the current version for a user id. Write methods add one to the emitted value and
     * stamp it on the rows they write in that call; for example, an emitted 41 becomes version 42
     * on the charge and on its member rows.
     */
    private UserCountService versionSource;
    private UserService syncHelper;

    /**
     * Both collaborators are stored as given. versionSource must be non-null before any write
     * method is called, because each write method calls it as soon as it is invoked, not on
     * subscription.
     */
    public UserChargeServiceImpl(UserCountService versionSource, UserService syncHelper) {
        this.versionSource = versionSource;
        this.syncHelper = syncHelper;
    }

    /**
     * Used by catch blocks to log failures. Logging does not change the outcome: each catch block
     * still decides whether to rethrow, emit an error or return 0.
     */
    private Logger logger = new Logger();

    /**
     * Soft-deletes the given charge. Once the version arrives it sets operation type 2, version +
     * 1 and the current time, updates the row by id, then lets saveMemberCharges flag the member
     * rows the same way. The result is the sum of rows touched; for example, 1 charge row plus 3
     * member rows gives 4. Unlike deleteChargeRecordById, it does not look at the charge's current
     * operation type first.
     */
    @Override
    public Observable<Integer> deleteChargeRecord(Context context, @NonNull final UserCharge userCharge) {
        // Only the application context is captured by the deferred function, so the returned
        // Observable does not hold on to the caller's own context.
        final Context appContext = context.getApplicationContext();

        return versionSource
                .getCurrentVersion(appContext, userCharge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long oldVersion) {
                        // Serializes this write with the other writers here that lock
                        // UserCharge.class. The version was read before this lock is taken.
                        synchronized (UserCharge.class) {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                long newVersion = oldVersion + 1;
                                Date now = new Date();
                                userCharge.setOperationType(2);
                                userCharge.setVersion(newVersion);
                                userCharge.setUpdateTime(now);
                                // update matches by id and returns 1 when the row exists, 0 when
                                // it does not. The row stays in the table, now carrying operation
                                // type 2.
                                int deleteRows = helper.getUserChargeDao().update(userCharge);
                                // With operation type now 2, saveMemberCharges takes its bulk-flag
                                // branch instead of rebuilding the member rows, so
                                // getMemberCharges may be null here.
                                deleteRows += saveMemberCharges(appContext, newVersion, now, userCharge);
                                return deleteRows;
                            } catch (SQLException e) {
                                // Wrapping the SQLException in a RuntimeException lets it escape
                                // the map function, and RxJava turns it into onError for the
                                // subscriber.
                                logger.d("deleteChargeRecord failed->" + userCharge, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Loads one charge by id and attaches every member row linked through ichargeid. Rows with
     * operation type 2 are not filtered out, so a soft-deleted charge is still returned; that is
     * what lets deleteChargeRecordById see that a charge is already deleted.
     */
    @Override
    public Observable<UserCharge> getChargeRecord(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    UserCharge userCharge = helper.getUserChargeDao()
                            .queryForId(chargeId);
                    if (userCharge == null) {
                        // An unknown id ends the stream with onError carrying a
                        // NullPointerException rather than emitting null, so callers never receive
                        // a null charge from this method.
                        subscriber.onError(new NullPointerException("user charge not found！ chargeId=" + chargeId));
                    } else {
                        QueryBuilder<MemberCharge, String> builder = helper.getMemberChargeDao().queryBuilder();
                        // Member rows are matched on the charge id column directly, so rows of any
                        // operation type are included.
                        builder.where().eq("ichargeid", chargeId);
                        List<MemberCharge> memberCharges = builder.query();

                        userCharge.setMemberCharges(memberCharges);

                        subscriber.onNext(userCharge);
                        subscriber.onCompleted();
                    }
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Soft-deletes by id. getChargeRecord is cold, so subscribing to both the plain stream and the
     * flatMap runs the charge lookup twice. zipWith pairs the first loaded charge with the version
     * fetched for its user, and that first instance is the one updated. A lookup failure in either
     * branch ends the result with onError.
     */
    @Override
    public Observable<Integer> deleteChargeRecordById(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        Observable<UserCharge> userChargeObservable = this.getChargeRecord(appContext, chargeId);
        return userChargeObservable.zipWith(userChargeObservable.flatMap(new Func1<UserCharge, Observable<Long>>() {
                                                                 @Override
                                                                 public Observable<Long> call(UserCharge userCharge) {
                                                                     return versionSource
                                                                             .getCurrentVersion(appContext, userCharge.getUser().getUserId());
                                                                 }
                                                             }),
                new Func2<UserCharge, Long, Integer>() {
                    @Override
                    public Integer call(UserCharge userCharge, Long oldVersion) {
                        synchronized (UserCharge.class) {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                                int deleteRow = 0;
                                // A charge already marked 2 is left alone and the call returns 0,
                                // so repeating a delete neither rewrites the row nor spends
                                // another version.
                                if (userCharge != null && userCharge.getOperationType() != 2) {
                                    long newVersion = oldVersion + 1;
                                    Date now = new Date();
                                    userCharge.setOperationType(2);
                                    userCharge.setVersion(newVersion);
                                    userCharge.setUpdateTime(now);
                                    deleteRow = dao.update(userCharge);
                                    deleteRow += saveMemberCharges(appContext, newVersion, now, userCharge);
                                }
                                return deleteRow;
                            } catch (SQLException e) {
                                logger.d("deleteChargeRecord failed->" + chargeId, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Marks a stored charge as modified (operation type 1) with a new version and time. Dao.update
     * does not insert, so for a charge not yet stored the charge update yields 0 while
     * saveMemberCharges still rewrites its member rows.
     */
    @Override
    public Observable<Integer> modifyChargeRecord(Context context, @NonNull final UserCharge userCharge) {
        final Context appContext = context.getApplicationContext();

        return versionSource.getCurrentVersion(appContext, userCharge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long oldVersion) {
                        synchronized (UserCharge.class) {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                long newVersion = oldVersion + 1;
                                Date date = new Date();
                                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                                userCharge.setVersion(newVersion);
                                userCharge.setUpdateTime(date);
                                userCharge.setOperationType(1);
                                int updateRow = dao.update(userCharge);
                                // The member rows are rebuilt from userCharge.getMemberCharges(),
                                // which must be set unless the charge is type 6 or has a state 2
                                // bill type. Otherwise saveMemberCharges throws a RuntimeException
                                // that reaches the subscriber as onError.
                                updateRow += saveMemberCharges(appContext, newVersion, date, userCharge);
                                return updateRow;
                            } catch (SQLException e) {
                                logger.d("deleteChargeRecord failed->" + userCharge, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Brings a charge's member rows in line with the charge and returns a row count. For a deleted
     * charge it flags the existing member rows in place. Otherwise it deletes them and inserts the
     * current list inside one transaction, so a failed insert rolls back the delete too. The
     * charge row itself is written by the caller before this runs and is outside that transaction.
     * Example: 3 stored rows replaced by 2 listed ones returns 3 + 2 = 5.
     */
    private int saveMemberCharges(Context appContext, long version, Date date, UserCharge userCharge) throws SQLException {
        int updateRow = 0;
        // 类型为6的流水和转账流水不保存成员信息
        if (userCharge == null || userCharge.getType() == 6 || userCharge.getBillType() != null && userCharge.getBillType().getState() == 2) {
            return updateRow;
        }
        final Dao<MemberCharge, String> memberChargeDao = DBHelper.getInstance(appContext).getMemberChargeDao();

        // Deleted charges keep their member rows. The rows get operation type 2 plus the same
        // version and write date as the charge.
        if (userCharge.getOperationType() == 2) {
            UpdateBuilder<MemberCharge, String> updateBuilder = memberChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("operatortype", 2);
            updateBuilder.updateColumnValue("iversion", version);
            updateBuilder.updateColumnValue("cwritedate", date);
            updateBuilder.where().eq("ichargeid", userCharge.getChargeId());

            updateRow += updateBuilder.update();
        } else {
            if (userCharge.getMemberCharges() == null) {
                // A non-delete save without a member list is refused. Callers' catch blocks handle
                // only SQLException, so this exception propagates out of the Rx function.
                throw new RuntimeException("流水没有成员信息！！！");
            }
            // The anonymous Callable can capture only effectively final locals, hence the copy.
            // Its value is 0 at this point.
            int finalUpdateRow = updateRow;
            updateRow = TransactionManager
                    .callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {

                        @Override
                        public Integer call() throws Exception {

                            // 首先删除之前的数据
                            DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();
                            deleteBuilder.where().eq("ichargeid", userCharge.getChargeId());
                            // Counts the rows removed, not the rows kept. A charge saved for the
                            // first time contributes 0 here.
                            int rows = finalUpdateRow + deleteBuilder.delete();
                            for (MemberCharge memberCharge : userCharge.getMemberCharges()) {
                                memberCharge.setVersion(version);
                                memberCharge.setUpdateTime(date);
                                // Recreated rows are marked operation type 1 even when they did
                                // not exist before.
                                memberCharge.setOperationType(1);
                                memberChargeDao.create(memberCharge);
                            }
                            // The count adds the list size rather than summing the create()
                            // results.
                            return rows + userCharge.getMemberCharges().size();
                        }
                    });
        }

        return updateRow;
    }

    /**
     * Reads an account's balance with SQL kept in the string resource getFundAccountLeftMoney. It
     * binds the fund id and then the owner's user id, and types the single result column as
     * DOUBLE.
     */
    @Override
    public Observable<Double> getFundAccountLeftMoney(Context context, FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {

                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    GenericRawResults<Object[]> result = helper.getUserChargeDao()
                            .queryRaw(appContext.getString(R.string.getFundAccountLeftMoney),
                                    new DataType[]{DataType.DOUBLE}, fundAccount.getFundId(), fundAccount.getUser().getUserId());
                    Object[] values = result.getFirstResult();
                    // A null first column is emitted as 0 instead of passing null on to
                    // subscribers.
                    subscriber.onNext(values[0] == null ? 0d : (Double) values[0]);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getFundAccountLeftMoney failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets an account's balance to toMoney by recording the difference as a charge, then saves the
     * account. The current balance and the version are zipped so both are known before the
     * transaction runs. Inside it, the account's order is fixed, an adjusting charge is inserted
     * when the balance changes, and the account is created or updated with the same new version.
     * Example: a balance of 150 and toMoney of 100 give a difference of -50, so a charge of 50
     * with bill type "2" is added. Returns the changed row count, or 0 after a logged
     * SQLException.
     */
    @Override
    public Observable<Integer> saveFundAccountMoney(Context context,
                                                    FundAccount fromFundAccount,
                                                    double toMoney,
                                                    boolean isChargeUpdate) {
        final Context appContext = context.getApplicationContext();
        // Built before the zip so both sources are subscribed along with the result. The zip
        // function runs only after each source has emitted once.
        final Observable<Long> versionObservable = this.versionSource.getCurrentVersion(appContext,
                fromFundAccount.getUser().getUserId());

        return getFundAccountLeftMoney(appContext, fromFundAccount)
                .zipWith(versionObservable, new Func2<Double, Long, Integer>() {
                    @Override
                    public Integer call(Double leftMoney, Long oldVersion) {
                        // Locks FundAccount.class and then UserCharge.class. Any other code that
                        // takes both monitors must take them in this order to avoid deadlock.
                        synchronized (FundAccount.class) {
                            synchronized (UserCharge.class) {
                                final DBHelper helper = DBHelper.getInstance(appContext);
                                int addRows = 0;
                                try {
                                    addRows = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                                            // 已有账户沿用原顺序，新账户排在该用户最后
                                            FundAccount old = fundAccountDao.queryForId(fromFundAccount.getFundId());
                                            if (old != null) {
                                                fromFundAccount.setOrder(old.getOrder());
                                            } else {
                                                // A new account is placed after the user's highest
                                                // order; for example, existing orders 1 to 4 give
                                                // the new account order 5.
                                                long maxIorder = fundAccountDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", fromFundAccount.getUser().getUserId());
                                                fromFundAccount.setOrder((int) (maxIorder + 1));
                                            }

                                            int rows = 0;
                                            // This is an exact double comparison after unboxing
                                            // leftMoney, so any nonzero difference, however small,
                                            // produces a charge.
                                            if (leftMoney != toMoney) {
                                                double addLeftMoney = toMoney - leftMoney;
                                                BillType billType;
                                                // Bill type "1" records an increase and "2" a
                                                // decrease. The amount is stored as a positive
                                                // number, and the bill type carries the direction.
                                                if (addLeftMoney > 0) {
                                                    billType = new BillType("1");
                                                } else {
                                                    billType = new BillType("2");
                                                }
                                                UserCharge userCharge = new UserCharge();
                                                // A fresh UUID makes the adjustment a new row, so
                                                // create() is used instead of createOrUpdate.
                                                userCharge.setChargeId(UUID.randomUUID().toString());
                                                userCharge.setBillType(billType);
                                                userCharge.setOperationType(1);
                                                userCharge.setVersion(oldVersion + 1);
                                                userCharge.setUser(fromFundAccount.getUser());
                                                userCharge.setDate(now);
                                                userCharge.setFundAccount(fromFundAccount);
                                                userCharge.setMoney(Math.abs(addLeftMoney));
                                                userCharge.setUpdateTime(now);
                                                rows += helper.getUserChargeDao().create(userCharge);
                                            }

                                            fromFundAccount.setVersion(oldVersion + 1);
                                            fromFundAccount.setUpdateTime(now);
                                            // isChargeUpdate picks operation type 1 over 0 for the
                                            // account row. The DAO call below still decides by id
                                            // whether to insert or update.
                                            if (!isChargeUpdate) {
                                                fromFundAccount.setOperationType(0);
                                            } else {
                                                fromFundAccount.setOperationType(1);
                                            }
                                            // getNumLinesChanged is 1 for an insert or an update,
                                            // so a successful call returns 1, or 2 when an
                                            // adjusting charge was also added.
                                            rows += fundAccountDao.createOrUpdate(fromFundAccount)
                                                    .getNumLinesChanged();
                                            return rows;
                                        }
                                    });
                                } catch (SQLException e) {
                                    // callInTransaction rolls back on the exception, so neither
                                    // the adjusting charge nor the account change is kept, and 0
                                    // is returned instead of an error.
                                    logger.d("saveFundAccountMoney failed", e);
                                }
                                return addRows;
                            }
                        }
                    }
                });
    }

    /**
     * Lists a user's accounts with their balances in one raw query. The inner select sums each
     * account's non-deleted charges dated today or earlier in local time: it adds imoney when the
     * bill type's itype is 0 and subtracts it otherwise. The outer select keeps the user's
     * non-deleted accounts whose cparent names an account that itself has no parent. A top-level
     * account P is therefore not listed, while its child C is, and accounts with no counted
     * charges get 0 through ifnull.
     */
    @Override
    public Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User fromUser) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<List<FundAccountMoney>>() {
            @Override
            public void call(Subscriber<? super List<FundAccountMoney>> subscriber) {

                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String userId = fromUser.getUserId();
                    GenericRawResults<Object[]> rawResults = helper
                            .getUserChargeDao()
                            .queryRaw("select ifnull(s.leftmoney, 0) leftmoney, fi.cfundid, fi.cacctname , fi.cmemo, fi.cicoin, fi.ccolor, fi.iorder, fp.cfundid parentId,fi.cstartcolor,fi.cendcolor from BK_FUND_INFO fi left join ( select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) leftmoney, fi.cfundid from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on bt.id = uc.ibillid left join BK_FUND_INFO fi on fi.cfundid = uc.ifunsid where uc.cuserid=? and fi.operatortype !='2' and uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime') group by fi.cfundid ) s on fi.cfundid = s.cfundid INNER JOIN BK_FUND_INFO fp on fp.cparent IS NULL and fi.cparent = fp.cfundid where fi.cuserid=? and fi.operatortype !='2' order by fi.cparent asc, fi.cwritedate desc",
                                    new DataType[]{DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING},
                                    userId, userId);
                    List<Object[]> results = rawResults.getResults();
                    List<FundAccountMoney> fundAccountMoneys = new ArrayList<>(results.size());
                    for (Object[] result : results) {
                        FundAccountMoney fundAccountMoney = new FundAccountMoney((String) result[1],//id
                                (String) result[2],//name
                                (String) result[3],//note
                                (String) result[4],//icon
                                (String) result[5],//color
                                (double) result[0],//leftmoney
                                Integer.valueOf(TextUtils.isEmpty((String) result[6]) ? "0" : (String) result[6]),//iorder
                                (String) result[7], //parentId
                                (String) result[8],//cstartcolor
                                (String) result[9]);//cendcolor
                        fundAccountMoneys.add(fundAccountMoney);
                        // Collections.sort is stable and runs after each add, so the emitted list
                        // follows FundAccountMoney's own ordering, with the SQL order deciding
                        // only ties.
                        Collections.sort(fundAccountMoneys);
                    }
                    subscriber.onNext(fundAccountMoneys);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserFundAccountMoneys failed!", e);
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * 添加流水 或者更新
     *
     * @param saveAutoConfig 是否保存UserCharge里面的配置
     */
    @Override
    public Observable<Integer> addOrModifyChargeRecord(Context context,
                                                       @NonNull final UserCharge userCharge,
                                                       final boolean saveAutoConfig) {
        // Inserts or updates a charge with a new version, rebuilds its member rows, optionally
        // refreshes the linked auto-accounting config, then syncs the image table. These steps are
        // separate DAO calls, not one transaction: after an SQLException the method logs and
        // returns 0, but rows written before the failure remain.
        final Context appContext = context.getApplicationContext();

        return versionSource.getCurrentVersion(appContext, userCharge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long oldVersion) {
                        synchronized (UserCharge.class) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            int changeRows = 0;
                            try {
                                Date now = new Date();
                                userCharge.setUpdateTime(now);
                                userCharge.setVersion(oldVersion + 1);
                                // The stored row is read before createOrUpdate overwrites it, so
                                // saveChargeImage can still see the old image URL. The same read
                                // decides operation type 1 for an existing id and 0 for a new one.
                                UserCharge oldUserCharge = helper.getUserChargeDao().queryForId(userCharge.getChargeId());
                                if (oldUserCharge != null) { // NonNull -> 更新
                                    userCharge.setOperationType(1);
                                } else {
                                    userCharge.setOperationType(0);
                                }
                                changeRows += helper.getUserChargeDao().createOrUpdate(userCharge)
                                        .getNumLinesChanged();
                                // The member rows get the same version and time as the charge. A
                                // missing member list on a charge that is neither a transfer nor
                                // type 6 throws a RuntimeException, which the SQLException catch
                                // below does not stop.
                                changeRows += saveMemberCharges(appContext, oldVersion + 1, now, userCharge);
                                //修改自动记账的相关配置
                                AutoConfig oldConfig = null;
                                // Only type 1 charges with a non-empty typeId are tied to an
                                // auto-accounting config, and typeId is used as that config's id.
                                if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                    oldConfig = helper.getAutoConfigDao().queryForId(userCharge.getTypeId());
                                }
                                if (saveAutoConfig && oldConfig != null) {
                                    // The config takes the saved charge. The same id is then read
                                    // again: if found, the config is updated with type 1; if
                                    // absent, it is created with type 0. Both cases are stamped
                                    // with the charge's version and time.
                                    oldConfig.setUserCharge(userCharge);
                                    AutoConfig newConfig = helper.getAutoConfigDao().queryForId(oldConfig.getConfigId());
                                    if (newConfig != null) {//update
                                        oldConfig.setOperationType(1);
                                        oldConfig.setUpdateTime(now);
                                        oldConfig.setVersion(oldVersion + 1);
                                        changeRows += helper.getAutoConfigDao().update(oldConfig);
                                    } else {
                                        oldConfig.setOperationType(0);
                                        oldConfig.setUpdateTime(now);
                                        oldConfig.setVersion(oldVersion + 1);
                                        changeRows += helper.getAutoConfigDao().create(oldConfig);
                                    }
                                    // The re-read row goes in as the image helper's previous state
                                    // and the modified config as its new state. A config whose
                                    // image URL is now empty, while the stored one was not,
                                    // therefore loses its image row.
                                    saveConfigImage(helper, newConfig, oldConfig);
                                }
                                // oldUserCharge is null for a new charge, which the helper treats
                                // as having had no image.
                                saveChargeImage(helper, oldUserCharge, userCharge);
                            } catch (SQLException e) {
                                logger.d("addOrModifyChargeRecord failed", e);
                                changeRows = 0;
                            }
                            return changeRows;
                        }
                    }
                });
    }

    /**
     * Keeps the image row keyed by the charge id in step with the charge. A deleted charge loses
     * its image row. A charge whose URL became empty loses the row only if the previous state had
     * one. A charge with a URL gets its row created or refreshed as image type 0 with status 0 and
     * the charge's thumbnail URL. Failures of that upsert are ignored, while delete failures
     * propagate to the caller.
     */
    private void saveChargeImage(DBHelper helper, @Nullable UserCharge oldUserCharge, UserCharge newUserCharge) throws SQLException {
        if (newUserCharge.getOperationType() == 2) {
            helper.getChargeImageDao().deleteById(newUserCharge.getChargeId());
        } else {
            if (TextUtils.isEmpty(newUserCharge.getImgUrl())) {
                if (oldUserCharge != null && !TextUtils.isEmpty(oldUserCharge.getImgUrl())) {
                    helper.getChargeImageDao().deleteById(newUserCharge.getChargeId());
                }
            } else {
                try {
                    ChargeImage chargeImage = new ChargeImage();
                    chargeImage.setImageId(newUserCharge.getChargeId());
                    chargeImage.setStatus(0);
                    chargeImage.setImageName(newUserCharge.getImgUrl());
                    chargeImage.setImageType(0);
                    chargeImage.setThumbImageName(newUserCharge.getImgThumbUrl());
                    chargeImage.setUpdateTime(new Date());
                    helper.getChargeImageDao().createOrUpdate(chargeImage);
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Follows the same rules as saveChargeImage, keyed by the config id and stored as image type
     * 1. The thumbnail name is derived from the image name by ImageNames.getThumbName instead of
     * being read from the config. oldConfig may be null, as when the re-read in
     * addOrModifyChargeRecord finds no row.
     */
    private void saveConfigImage(DBHelper helper, @Nullable AutoConfig oldConfig, AutoConfig newConfig) throws SQLException {
        if (newConfig.getOperationType() == 2) {
            helper.getChargeImageDao().deleteById(newConfig.getConfigId());
        } else {
            if (TextUtils.isEmpty(newConfig.getImageUrl())) {
                if (oldConfig != null && !TextUtils.isEmpty(oldConfig.getImageUrl())) {
                    helper.getChargeImageDao().deleteById(newConfig.getConfigId());
                }
            } else {
                try {
                    ChargeImage chargeImage = new ChargeImage();
                    chargeImage.setImageId(newConfig.getConfigId());
                    chargeImage.setStatus(0);
                    chargeImage.setImageName(newConfig.getImageUrl());
                    chargeImage.setImageType(1);
                    chargeImage.setThumbImageName(ImageNames.getThumbName(chargeImage.getImageName()));
                    chargeImage.setUpdateTime(new Date());
                    helper.getChargeImageDao().createOrUpdate(chargeImage);
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Records a transfer as two charges written in one transaction: bill type "4" on the source
     * account and "3" on the target. Both carry the same amount, memo, user, version and a single
     * timestamp used as both bill date and write time; those shared values are the fields
     * getTransferCharge compares when it looks for a partner. Returns 2 on success; an
     * SQLException rolls both back and yields 0 without logging. No member rows are written for
     * either charge.
     */
    @Override
    public Observable<Integer> addTransferCharges(final Context context,
                                                  final User fromUser,
                                                  final FundAccount fromFundAccount,
                                                  final FundAccount toFundAccount,
                                                  final String memo,
                                                  final double money) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, fromUser.getUserId())
                .map(new Func1<Long, Integer>() {

                    @Override
                    public Integer call(final Long version) {
                        synchronized (UserCharge.class) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            int addRows = 0;
                            try {
                                addRows = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

                                    public Integer call() throws Exception {
                                        Date date = new Date();
                                        long newVersion = version + 1;
                                        UserCharge charge = new UserCharge();
                                        charge.setChargeId(UUID.randomUUID().toString());
                                        charge.setDate(date);
                                        charge.setUpdateTime(date);
                                        charge.setMoney(money);
                                        charge.setBillType(new BillType("4"));
                                        charge.setFundAccount(fromFundAccount);
                                        charge.setMemo(memo);
                                        charge.setOperationType(0);
                                        charge.setUser(fromUser);
                                        charge.setVersion(newVersion);

                                        UserCharge charge2 = new UserCharge();
                                        charge2.setChargeId(UUID.randomUUID().toString());
                                        charge2.setDate(date);
                                        charge2.setUpdateTime(date);
                                        charge2.setMoney(money);
                                        charge2.setBillType(new BillType("3"));
                                        charge2.setFundAccount(toFundAccount);
                                        charge2.setMemo(memo);
                                        charge2.setOperationType(0);
                                        charge2.setUser(fromUser);
                                        charge2.setVersion(newVersion);

                                        final Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                                        // Each create returns 1, so a successful sum is 2. The
                                        // target side is inserted first.
                                        return chargeDao.create(charge2) + chargeDao.create(charge);
                                    }
                                });
                            } catch (SQLException e) {
                            }
                            return addRows;
                        }
                    }
                });
    }

    /**
     * Returns the user's charges with a version above sinceVersion, including soft-deleted ones,
     * since no operation type filter is applied. Before the query, it rewrites write dates for all
     * users that are stored with only 19 characters by appending ".001". That gives the
     * 23-character form that the yyyy-MM-dd HH:mm:ss.SSS pattern used elsewhere in this file
     * produces.
     */
    @Override
    public Observable<List<UserCharge>> getSyncUserCharge(Context context, User fromUser, long sinceVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // 只精确到秒的写入时间补上毫秒
                    int size = helper.getUserChargeDao().executeRaw("update bk_user_charge set " +
                            "cwritedate = cwritedate || '.001' where length(cwritedate) = 19");
                    logger.d("Fix UserCharge cwritedate count->%d", size);

                    QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", fromUser).and().gt("iversion", sinceVersion);
                    List<UserCharge> userCharges = queryBuilder.query();
                    subscriber.onNext(userCharges);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getSyncUserCharge failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies server charges to the local table inside one transaction. It returns true when the
     * transaction commits, or false after a logged SQLException with everything rolled back. It
     * runs synchronously on the calling thread under the UserCharge.class monitor. The iterator is
     * consumed as the merge goes, so it cannot be replayed after a failure.
     */
    @Override
    public boolean mergeUserCharge(final Context context, final User fromUser, final Iterator<UserCharge> chargeList,
                                   final long oldVersion, final long newVersion) {
        final Context appContext = context.getApplicationContext();
        synchronized (UserCharge.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            boolean isMerge = false;
            try {
                isMerge = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {

                    public Boolean call() throws Exception {
                        Dao<UserCharge, String> dao = helper.getUserChargeDao();
                        // Before any server row is written, local rows with a version above
                        // oldVersion are moved past the server's new version, for every user in
                        // the table. For example, oldVersion 10 and newVersion 15 turn local
                        // versions 11 to 14 into 16. Server rows written afterwards keep their own
                        // versions.
                        long tempVersion = newVersion + 1;
                        UpdateBuilder<UserCharge, String> updateBuilder = dao.updateBuilder();
                        updateBuilder.updateColumnValue("iversion", tempVersion);
                        updateBuilder.where().gt("iversion", oldVersion);
                        updateBuilder.update();

                        // Collects the ids of shared books the user belongs to with a non-zero
                        // istate. .and(2) joins the two preceding clauses with AND, and distinct
                        // keeps each book id once.
                        QueryBuilder<ShareBooksMember, String> queryBuilder = helper.getShareBooksMemberDao().queryBuilder();
                        queryBuilder.selectColumns("cbooksid");
                        queryBuilder.where().eq("cmemberid", fromUser.getUserId())
                                .ne("istate", 0)
                                .and(2);
                        GenericRawResults<String[]> rawResults = queryBuilder.distinct().queryRaw();
                        List<String[]> bookIds = rawResults.getResults();
                        List<String> joinShareBooks = new ArrayList<>(bookIds.size());
                        for (String[] id : bookIds) {
                            joinShareBooks.add(id[0]);
                        }
                        while (chargeList.hasNext()) {
                            UserCharge chargeCloud = chargeList.next();
                            chargeCloud.restoreForeignId();
                            // Types above 6 are skipped entirely: they are neither created nor
                            // updated.
                            if (chargeCloud.getType() > 6) {
                                continue;
                            }
                            UserCharge chargeLocal = dao.queryForId(chargeCloud.getChargeId());
                            // Unknown ids are inserted as they come from the server, whatever
                            // their operation type.
                            if (chargeLocal == null) {
                                //即本地没有改条记录。那么新增即可
                                dao.create(chargeCloud);
                            } else {
                                // The rules apply in this order. Rows owned by another user, and
                                // type 6 rows in a shared book this user joined, take the server
                                // copy outright. For the user's own rows, a local delete wins;
                                // then a server delete wins and clears the image row; otherwise
                                // the later updateTime wins, and a tie keeps the local row.
                                if (!chargeCloud.getUser().getUserId().equals(fromUser.getUserId())) {
                                    // 其他用户的流水直接以服务器为准
                                    dao.update(chargeCloud);
                                } else if (chargeCloud.getType() == 6 && joinShareBooks.contains(chargeCloud.getBooksId())) {
                                    dao.update(chargeCloud);
                                } else {
                                    if (chargeLocal.getOperationType() != 2) {
                                        if (chargeCloud.getOperationType() == 2) {
                                            dao.update(chargeCloud);
                                            saveChargeImage(helper, chargeLocal, chargeCloud);
                                        } else {
                                            // Both update times must be non-null here, since a
                                            // NullPointerException would abort the whole merge and
                                            // roll it back.
                                            if (chargeLocal.getUpdateTime().getTime() < chargeCloud.getUpdateTime().getTime()) { // 服务器上的记录较新则更新本地
                                                dao.update(chargeCloud);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        logger.i("mergeUserCharge check OperationType of add success");
                        return true;
                    }
                });

            } catch (SQLException e) {
                logger.d("mergeUserCharge failed", e);
            }
            return isMerge;
        }
    }


    /**
     * Physically removes all charges of the user, with no soft delete, version stamp or lock, and
     * lets any SQLException reach the caller. Member rows and images linked to those charges are
     * not touched here.
     */
    @Override
    public int deleteUserCharges(Context context, User user) throws SQLException {
        DeleteBuilder<UserCharge, String> writeQuery = DBHelper.getInstance(context)
                .getUserChargeDao().deleteBuilder();
        writeQuery.where().eq("cuserid", user.getUserId());
        return writeQuery.delete();
    }

    private void addDefaultMemberCharge(DBHelper helper, UserCharge charge, long version, Date date) throws SQLException {
        Member member = new Member(charge.getUser().getUserId() + "-0");

        MemberCharge memberCharge = new MemberCharge(charge, member, charge.getMoney(), date, version, 0);
        helper.getMemberChargeDao().create(memberCharge);
    }

    /**
     * Emits the latest bill date, as stored text, among charges with ichargetype 1 and cid equal
     * to configId; rows with any operation type count. max() over no rows yields null, and an
     * SQLException also emits null instead of an error, so the stream completes in both cases.
     */
    @Override
    public Observable<String> getLastAutoChargeDate(Context context, final String configId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    GenericRawResults<String[]> result = helper.getUserChargeDao().queryRaw("select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?", configId);
                    String[] values = result.getFirstResult();
                    subscriber.onNext(values[0]);
                } catch (SQLException e) {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns the earliest bill date for the user, optionally within one book. It excludes charges
     * whose bill type has state 2, the state getTransferCharge treats as a transfer.
     */
    @Override
    public Observable<Date> getFirstChargeDate(Context context, String userId, @Nullable String bookId) {
        return getFirstChargeDateOfBill(context, userId, bookId, null, false);
    }

    /**
     * Builds the query from parts. Without includeAllBills it joins bk_bill_type to drop state 2
     * bill types; with it, it reads charges alone. Book and bill filters are appended only when
     * non-empty, and args grows in the same order as the placeholders. Deleted charges are
     * excluded either way.
     */
    @Override
    public Observable<Date> getFirstChargeDateOfBill(Context context, String userId, String bookId, @Nullable String billId, boolean includeAllBills) {
        final Context cxt = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Date>() {
            @Override
            public void call(Subscriber<? super Date> subscriber) {
                DBHelper helper = DBHelper.getInstance(cxt);
                try {
                    String sql;
                    if (!includeAllBills) {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_bill_type bt where uc.cuserid=? and uc.ibillid = bt.id and bt.istate != 2 and uc.operatortype != 2";
                    } else {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and uc.operatortype != 2";
                    }
                    List<String> args = new LinkedList<>();
                    args.add(userId);
                    if (!TextUtils.isEmpty(bookId)) {
                        sql += " and cbooksid=? ";
                        args.add(bookId);
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sql += " and uc.ibillid = ? ";
                        args.add(billId);
                    }

                    GenericRawResults<String[]> result = helper.getUserChargeDao().queryRaw(sql,
                            args.toArray(new String[args.size()]));
                    String[] values = result.getFirstResult();
                    String date = values[0];
                    // min() over no rows gives null, which is emitted as a null Date followed by
                    // completion.
                    if (TextUtils.isEmpty(date)) {
                        subscriber.onNext(null);
                    } else {
                        // parse reads the leading yyyy-MM-dd and ignores any time that follows, so
                        // the result is midnight of that day in the device's time zone. A
                        // ParseException reaches onError through the general catch.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        Date d = format.parse(date);
                        subscriber.onNext(d);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns the earliest non-deleted bill date in a book across all users. With billName,
     * charges are limited to bill types whose cname equals it, so every bill type sharing that
     * name counts. As in getFirstChargeDateOfBill, the result is null for no charges and a
     * date-only Date otherwise.
     */
    @Override
    public Observable<Date> getBooksFirstChargeDate(Context cxt, @NonNull final String bookId, @Nullable final String billName) {
        final Context context = cxt.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Date>() {
            @Override
            public void call(Subscriber<? super Date> subscriber) {
                DBHelper helper = DBHelper.getInstance(context);
                try {
                    String sql;
                    GenericRawResults<String[]> result;
                    if (TextUtils.isEmpty(billName)) {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cbooksid = ? and uc.operatortype != 2";
                        result = helper.getUserChargeDao().queryRaw(sql, bookId);
                    } else {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_bill_type bt where " +
                                "uc.cbooksid=? and uc.ibillid = bt.id and bt.cname=? and uc.operatortype != 2";

                        result = helper.getUserChargeDao().queryRaw(sql,
                                bookId, billName);
                    }
                    String[] values = result.getFirstResult();
                    String date = values[0];
                    if (TextUtils.isEmpty(date)) {
                        subscriber.onNext(null);
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        Date d = format.parse(date);
                        subscriber.onNext(d);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Writes one transfer-side charge on a single account, in its own transaction, using the
     * caller's date for both bill date and write time. Returns 1 on success, or 0 when an
     * SQLException rolls it back, without logging. A counterpart charge written by a separate call
     * is found by getTransferCharge only if both calls pass the same date, amount and user.
     */
    @Override
    public Observable<Integer> addTransferCharge(final Context context,
                                                 final User user,
                                                 final FundAccount fundAccount,
                                                 final Date date,
                                                 final String memo,
                                                 final double money,
                                                 final String billTypeId) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {

                    @Override
                    public Integer call(final Long version) {
                        synchronized (UserCharge.class) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            int addRows = 0;
                            try {
                                addRows = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

                                    public Integer call() throws Exception {
                                        long newVersion = version + 1;
                                        UserCharge charge = new UserCharge();
                                        charge.setChargeId(UUID.randomUUID().toString());
                                        charge.setDate(date);
                                        charge.setUpdateTime(date);
                                        charge.setMoney(money);
                                        // billTypeId must not be null. "3" selects bill type "3", and
                                        // any other value selects "4".
                                        if (billTypeId.equals("3")) {
                                            charge.setBillType(new BillType("3"));
                                        } else {
                                            charge.setBillType(new BillType("4"));
                                        }
                                        charge.setFundAccount(fundAccount);
                                        charge.setMemo(memo);
                                        charge.setOperationType(0);
                                        charge.setUser(user);
                                        charge.setVersion(newVersion);

                                        final Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                                        return chargeDao.create(charge);
                                    }
                                });
                            } catch (SQLException e) {
                            }
                            return addRows;
                        }
                    }
                });
    }

    /**
     * Runs the SQL stored in the string resource addDefaultChargeMemberForOldCharge with three
     * arguments: the current time in the millisecond format, the next version as a string, and the
     * user id. It emits the count from executeRaw and takes no lock and no transaction of its own.
     * An SQLException becomes a RuntimeException and so reaches onError.
     */
    @Override
    public Observable<Integer> addDefaultChargeMemberForOldCharge(Context context, User user) {
        final Context appContext = context.getApplicationContext();

        return versionSource.getCurrentVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<? extends Integer>>() {
                    @Override
                    public Observable<? extends Integer> call(Long version) {
                        final long newVersion = version + 1;
                        String sql = appContext.getString(R.string.addDefaultChargeMemberForOldCharge);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        try {
                            return Observable.just(DBHelper
                                    .getInstance(appContext)
                                    .getUserChargeDao()
                                    .executeRaw(sql, format.format(new Date()), String.valueOf(newVersion), user.getUserId()));
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Finds the charge written together with a loan-related charge, matching user, write time and
     * non-deleted state. For bill ids 7 or 8 it emits the first charge with bill id 5 or 6. For 5
     * or 6 it scans bill ids 7, 8, 3 and 4, keeping the last row on another account as the
     * transfer and the last row on the same account as the interest. It then emits one of them
     * according to the transfer flag, possibly null. Any other bill id completes without emitting.
     */
    @Override
    public Observable<UserCharge> getLOTransferOrInterest(Context context, final User fromUser, final UserCharge charge, final boolean transfer) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                    String rentType = charge.getBillType().getId();//借贷类型
                    UserCharge zcUserCharge = null;
                    UserCharge lxUserCharge = null;
                    if (rentType.equals("7") || rentType.equals("8"))
                    {
                        // .and(4) combines the four clauses before it with AND. queryForFirst
                        // yields null when nothing matches, and that null is emitted.
                        subscriber.onNext(builder.where().eq("cuserid", fromUser.getUserId())
                                .eq("cwritedate", charge.getUpdateTime()).in("ibillid", "5", "6")
                                .ne("operatortype", 2)
                                .and(4).queryForFirst());
                    } else if (rentType.equals("5") || rentType.equals("6")) {
                        // 同一写入时间的流水中，资金账户不同的为转账流水，相同的为利息流水
                        Iterator<UserCharge> it = builder.where().eq("cuserid", fromUser.getUserId())
                                .eq("cwritedate", charge.getUpdateTime()).in("ibillid", "7", "8", "3", "4")
                                .ne("operatortype", 2)
                                .and(4).query().iterator();
                        while (it.hasNext()) {
                            UserCharge cz = it.next();
                            // When several rows fall on the same side, each later row in query
                            // order replaces the earlier one.
                            if (!cz.getFundAccount().getFundId().equals(charge.getFundAccount().getFundId())) {
                                zcUserCharge = cz;
                            } else {
                                lxUserCharge = cz;
                            }
                        }
                        subscriber.onNext(transfer ? zcUserCharge : lxUserCharge);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.d("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    /**
     * Emits the other half of a transfer: a different, non-deleted charge of the same user with
     * equal amount, bill date and write time. The search runs only when the given charge's bill
     * type has state 2, and the first match is returned, or null if there is none. A missing
     * charge or a non-transfer bill type raises a RuntimeException, which the SQLException catch
     * here does not handle.
     */
    @Override
    public Observable<UserCharge> getTransferCharge(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    UserCharge charge = helper.getUserChargeDao().queryForId(chargeId);
                    if (charge == null) {
                        throw new RuntimeException("找不到该流水！");
                    }

                    QueryBuilder<UserCharge, String> builder = helper.getUserChargeDao().queryBuilder();
                    if (charge.getBillType().getState() == 2) { // 转账流水
                        // Amount equality is exact on a double, and write time must match to the
                        // stored precision, so the two halves must have been written with
                        // identical values, as addTransferCharges does.
                        Where<UserCharge, String> where = builder.where().ne("ichargeid", chargeId)
                                .eq("cuserid", charge.getUser().getUserId())
                                .eq("imoney", charge.getMoney())
                                .eq("cbilldate", charge.getDate())
                                .eq("cwritedate", charge.getUpdateTime())
                                .ne("operatortype", 2)
                                .and(6);
                        UserCharge result = where.queryForFirst();
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    } else {
                        throw new RuntimeException("非转账流水！");
                    }
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.d("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * Pairs a charge with the loan record whose id is the charge's typeId. The LoanOwed may be
     * null if no row has that id. An unknown chargeId leaves charge null, and the next line then
     * throws a NullPointerException outside the SQLException catch.
     */
    @Override
    public Observable<LoanBundle> getLoanBundle(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<LoanBundle>() {
            @Override
            public void call(Subscriber<? super LoanBundle> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                    Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
                    UserCharge charge = userChargeDao.queryForId(chargeId);
                    LoanOwed loanOwed = loanOwedDao.queryForId(charge.getTypeId());

                    subscriber.onNext(new LoanBundle(charge, loanOwed));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Pairs a charge with the credit repayment named by its typeId, plus an account name. When the
     * id of the charge account's parent is not "3", the name is read from the account identified
     * by the repayment's credit id; otherwise it stays empty. Unknown ids lead to null
     * dereferences that are not turned into onError here.
     */
    @Override
    public Observable<RepaymentBundle> getRepaymentBundle(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<RepaymentBundle>() {
            @Override
            public void call(Subscriber<? super RepaymentBundle> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                    Dao<CreditRepayment, String> repaymentDao = helper.getCreditRepaymentDao();
                    UserCharge charge = userChargeDao.queryForId(chargeId);
                    CreditRepayment repayment = repaymentDao.queryForId(charge.getTypeId());
                    FundAccount account;
                    String accountName = "";
                    if (!charge.getFundAccount().getParent().getFundId().equals("3")) {
                        account = helper.getFundAccountDao().queryForId(repayment.getCreditExtra().getCreditId());
                        accountName = account.getAccountName();
                    }
                    subscriber.onNext(new RepaymentBundle(charge, repayment, accountName));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }


}
