/*
 * Reads, soft-deletes, hides, reorders and sync-merges fund accounts stored through ORMLite, and
 * cascades soft deletion to linked charges, loan records and reminders. Each read builds its query
 * inside an OnSubscribe, then emits one result and completes, or emits onError. Versioned writes
 * start from versionService.getCurrentVersion and do their work in a map over the emitted version,
 * mostly inside a TransactionManager transaction. Every method reaches the database through the
 * DBHelper singleton for the given context. deleteFundAccount and importFundAccountBatch both lock
 * on FundAccount.class, so a sync merge and a delete cannot run at the same time.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.FundAccountDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Fund account storage on ORMLite. Reads run when the returned Observable is subscribed. Every
 * write stamps version as the current version from versionService plus one. Deletion is soft:
 * operatortype is set to 2 and the row stays.
 */
public class FundAccountDataSource implements FundAccountDao {
    /**
     * Supplies the current version for a user id as an Observable. The versioned writes stamp rows
     * with that value plus one.
     */
    private UserCountService versionService;
    private Logger logger = new Logger();

    public FundAccountDataSource(UserCountService versionService) {
        this.versionService = versionService;
    }

    @Override
    public Observable<List<FundAccount>> loadFundAccountsByGroup(Context context, final String groupType) {
        // The closure keeps only the application context, so an Activity passed in is not held
        // while the query waits for a subscriber.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                // The helper is looked up on each subscription, so every subscriber runs a fresh
                // query.
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
                    // Only top-level accounts (no cparent) are read. Group "0" or "1" also filters
                    // on itype, and any other value returns all top-level accounts.
                    if (groupType.equals("0") || groupType.equals("1")) {
                        builder.where().isNull("cparent").and().eq("itype", groupType);
                    } else {
                        builder.where().isNull("cparent");
                    }

                    List<FundAccount> accountList = builder.query();

                    if (accountList != null && accountList.size() > 0) {
                        // Sorts by order ascending in memory. For orders 3 and 1, the comparator
                        // returns 3 - 1 = 2, which puts the second account first. An empty or null
                        // list is emitted unsorted.
                        Collections.sort(accountList, new Comparator<FundAccount>() {
                            @Override
                            public int compare(FundAccount lhs, FundAccount rhs) {
                                return compareOrder(lhs, rhs);
                            }

                            public int compareOrder(FundAccount lhs, FundAccount rhs) {
                                return lhs.getOrder() - rhs.getOrder();
                            }
                        });
                    }


                    subscriber.onNext(accountList);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getParentFundAccounts failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<FundAccount>> loadFundAccounts(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> fundAccountBuilder = helper.getFundAccountDao().queryBuilder();
                    // Returns the user's child accounts that are not soft-deleted, leaving out
                    // those whose parent is 10 or 11.
                    fundAccountBuilder.where().isNotNull("cparent").and().ne("cparent", 10).and().ne("cparent", 11).and().ne("operatortype", 2).and().eq("cuserid", user.getUserId());

                    // Adding 0 makes SQLite compare iorder as a number, so a stored "10" sorts
                    // after "9". Ties fall back to the newest cwritedate first.
                    fundAccountBuilder.orderByRaw(" iorder + 0 asc ").orderBy("cwritedate", false);
                    List<FundAccount> accountList = fundAccountBuilder.query();
                    subscriber.onNext(accountList);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getUserFundAccounts failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<FundAccount>> loadActiveFundAccounts(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> fundAccountBuilder = helper.getFundAccountDao().queryBuilder();
                    // Unlike loadFundAccounts, this keeps only displayed accounts (idisplay 1) and
                    // does not exclude parents 10 and 11.
                    fundAccountBuilder.where().isNotNull("cparent").and().eq("idisplay", 1).and().eq("cuserid", user.getUserId()).and().ne("operatortype", 2);

                    fundAccountBuilder.orderByRaw(" iorder + 0 asc ").orderBy("cwritedate", false);
                    List<FundAccount> accountList = fundAccountBuilder.query();
                    subscriber.onNext(accountList);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getUserFundAccounts failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Soft-deletes the account and, if withCharges, its charges. Emits the number of
     * changed rows. Emits 0 if the account is not in the database or the transaction fails; the
     * SQLException is only logged.
     */
    @Override
    public Observable<Integer> deleteFundAccount(
            Context context, final FundAccount account, final boolean withCharges) {
        final Context appContext = context.getApplicationContext();
        // The version is fetched first, and the delete runs in map once it arrives, so nothing is
        // written until the Observable is subscribed.
        return versionService.getCurrentVersion(appContext, account.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        // Shares its lock with importFundAccountBatch, so a sync merge cannot
                        // interleave with this delete.
                        synchronized (FundAccount.class) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager.callInTransaction(
                                        helper.getConnectionSource(), new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                // The stored row is re-read by id, so only the id
                                                // and user of the passed account are used, and the
                                                // caller's object is left unchanged.
                                                FundAccount fundAccount = helper.getFundAccountDao().queryForId(account.getFundId());
                                                if (fundAccount == null) {
                                                    return 0;
                                                } else {
                                                    Date date = new Date();
                                                    fundAccount.setOperationType(2);
                                                    // The account and every charge changed below get the
                                                    // same version + 1, and they commit or roll back
                                                    // together in this transaction.
                                                    fundAccount.setVersion(version + 1);
                                                    fundAccount.setUpdateTime(date);
                                                    // count starts at the rows updated for the account
                                                    // itself, normally 1, and then adds every charge row
                                                    // changed below.
                                                    int count = helper.getFundAccountDao().update(fundAccount);
                                                    if (withCharges) {
                                                        //Delete Charge Records
                                                        count += markChargesDeleted(helper, version + 1, account);
                                                        //Delete the account's remaining charges with the raw SQL from resources
                                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                                        String strDate = dateFormat.format(date);
                                                        // The raw SQL string comes from resources and is
                                                        // bound in this order: new version, formatted
                                                        // timestamp, fund id, user id.
                                                        String sql = appContext.getString(R.string.deleteFundAccountCharges);
                                                        count += helper.getUserChargeDao().updateRaw(sql, String.valueOf(version + 1),
                                                                strDate, account.getFundId(), account.getUser().getUserId());
                                                    }
                                                    return count;
                                                }
                                            }
                                        });
                            } catch (SQLException e) {
                                logger.error("saveFundAccountMoney failed", e);
                            }
                        }
                        return 0;
                    }
                });
    }



    /**
     * Soft-deletes two groups of charges tied to the account and returns the total rows changed.
     * The first group is transfer-style charges of bill types 3 and 4 together with their
     * counterparts. The second is the loan charges and the LoanOwed rows they reference. It does
     * not open a transaction, so the caller must provide one if the writes should be atomic.
     */
    public static int markChargesDeleted(DBHelper helper, long version, FundAccount account) throws SQLException {
        //Delete charges of bill types 3 and 4 belonging to current FundAccount, and their counterparts
        QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
        // and(3) ANDs the previous three clauses: this fund, not deleted, and bill type 3 or 4.
        queryBuilder.where().eq("ifunsid", account.getFundId())
                .ne("operatortype", 2)
                .in("ibillid", "3", "4").and(3);

        List<UserCharge> chargeList = queryBuilder.query();
        Date current = new Date();
        Calendar calendar = Calendar.getInstance();
        int count = 0;

        // One update builder sets the three column values once, and its where clause is rebuilt
        // for each charge in the loop.
        UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
        updateBuilder.updateColumnValue("operatortype", 2);
        updateBuilder.updateColumnValue("iversion", version);
        updateBuilder.updateColumnValue("cwritedate", current);

        Date minDate, maxDate;
        for (UserCharge chargeInList : chargeList) {

            //The counterpart has the other bill type and was written within one second of this charge
            String billId = "3";
            // A charge of type 3 is paired with a type 4 counterpart, and any other charge here
            // (type 4) with type 3.
            if ("3".equals(chargeInList.getBillType().getId()))
                billId = "4";

            // Builds a window one second either side of the charge's write time. A charge written
            // at 10:00:05.500 goes back to 10:00:04.500, and then forward two seconds to
            // 10:00:06.500.
            calendar.setTime(chargeInList.getUpdateTime());
            calendar.add(Calendar.SECOND, -1);
            minDate = new Date(calendar.getTimeInMillis());

            calendar.add(Calendar.SECOND, 2);
            maxDate = new Date(calendar.getTimeInMillis());

            // and(6) ANDs all six conditions. The counterpart must match user, amount, bill date,
            // the opposite bill type and the time window, and must not be deleted already.
            updateBuilder.where()
                    .eq("ibillid", billId)
                    .eq("cuserid", chargeInList.getUser().getUserId())
                    .eq("imoney", chargeInList.getMoney())
                    .eq("cbilldate", chargeInList.getDate())
                    .ne("operatortype", 2)
                    .between("cwritedate", minDate, maxDate).and(6);

            // Adds 0 when no counterpart matches, and more than 1 if several rows fit the window.
            // The charge found in the list is itself only marked deleted by the caller's raw SQL,
            // not here.
            count += updateBuilder.update();
        }

        //Delete charges of charge type 2 and the LoanOwed records they point to
        queryBuilder = helper.getUserChargeDao().queryBuilder();
        // Selects this account's loan charges (ichargetype 2) that carry a loan id in cid. and(4)
        // ANDs the four clauses.
        queryBuilder.where().eq("ifunsid", account.getFundId())
                .eq("cuserid", account.getUser())
                .eq("ichargetype", 2)
                .isNotNull("cid")
                .and(4);

        String loanId;
        // distinct over cid alone yields each loan id once, and only that column is filled in the
        // returned objects, which getTypeId reads.
        List<UserCharge> loanChargeList = queryBuilder.distinct().selectColumns("cid").query();
        for (UserCharge loanChargeInList : loanChargeList) {
            loanId = loanChargeInList.getTypeId();

            // New builders are made for each loan, so earlier where clauses do not carry over.
            UpdateBuilder<UserCharge, String> chargeUpdateBuilder = helper.getUserChargeDao().updateBuilder();
            chargeUpdateBuilder.updateColumnValue("operatortype", 2);
            chargeUpdateBuilder.updateColumnValue("iversion", version);
            chargeUpdateBuilder.updateColumnValue("cwritedate", current);
            // Matches every not-yet-deleted charge of this loan, whatever fund account it was
            // posted to.
            chargeUpdateBuilder.where().ne("operatortype", 2)
                    .eq("cid", loanId).and(2);
            count += chargeUpdateBuilder.update();

            UpdateBuilder<LoanOwed, String> loanOwedUpdateBuilder = helper.getLoanOwedDao().updateBuilder();
            loanOwedUpdateBuilder.updateColumnValue("operatortype", 2);
            loanOwedUpdateBuilder.updateColumnValue("iversion", version);
            loanOwedUpdateBuilder.updateColumnValue("cwritedate", current);
            // The LoanOwed row keyed by the same loan id is soft-deleted with the same version and
            // write date.
            loanOwedUpdateBuilder.where().eq("loanid", loanId)
                    .ne("operatortype", 2).and(2);
            count += loanOwedUpdateBuilder.update();
        }

        return count;
    }

    @Override
    //根据id来查询
    public Observable<FundAccount> loadFundAccountById(
            Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<FundAccount>() {
            @Override
            public void call(Subscriber<? super FundAccount> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
                    // Matches only child accounts (non-null cparent) of this user. queryForFirst
                    // gives null when nothing matches, and that null is emitted.
                    builder.where().eq("cfundid", fundId).and().isNotNull("cparent").and().eq("cuserid", user.getUserId());
                    FundAccount fundAccount = builder.queryForFirst();
                    subscriber.onNext(fundAccount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getFundAccountById failed", e);
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<List<FundAccount>> loadFundAccountsSince(
            Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();

                    // A version of -1 is turned into -100, so every row with iversion above -100
                    // comes back, including version 0. Any other value returns rows strictly newer
                    // than it.
                    builder.where().eq("cuserid", user).and()
                            .gt("iversion", version == -1 ? -100 : version);
                    List<FundAccount> accountList = builder.query();

                    subscriber.onNext(accountList);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getSyncFundAccount failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean importFundAccountBatch(Context context, final Iterator<FundAccount> it,
                                          final long sinceVersion, final long version) {
        final Context applicationContext = context.getApplicationContext();
        // The whole batch runs in one transaction under the FundAccount lock. A failure anywhere
        // rolls it back and returns false.
        synchronized (FundAccount.class) {
            final DBHelper helper = DBHelper.getInstance(applicationContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        UpdateBuilder<FundAccount, String> updateBuilder =
                                helper.getFundAccountDao().updateBuilder();
                        // Local rows newer than sinceVersion move past version. For example, with
                        // sinceVersion 5 and version 9, rows at version 6 or more become 10.
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", sinceVersion);
                        updateBuilder.update();

                        FundAccount account, lastAccount;
                        while (it.hasNext()) {
                            account = it.next();
                            account.restoreForeignId();

                            // Merge rules: an id not stored yet is created. A locally deleted row
                            // is never overwritten. An incoming deleted row always replaces the
                            // stored one. Otherwise the row with the later update time wins.
                            lastAccount = helper.getFundAccountDao().queryForId(account.getFundId());
                            if (lastAccount == null) {
                                helper.getFundAccountDao().create(account);
                            } else {
                                if (lastAccount.getOperationType() == 2) {
                                    //已经删除，不再合并
                                } else if (account.getOperationType() == 2) {
                                    //传入的记录已被删除
                                    helper.getFundAccountDao().update(account);
                                } else {
                                    // On equal update times the local row is kept.
                                    if (lastAccount.getUpdateTime().getTime() < account.getUpdateTime().getTime()) {
                                        helper.getFundAccountDao().update(account);
                                    }
                                }
                            }
                        }

                        logger.debug("mergeFundAccount check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeFundAccount failed", e);
            }
        }
        return false;
    }

    /**
     * Deletes every row of the user, including hidden and soft-deleted ones. Returns
     * how many were removed.
     */
    @Override
    public int deleteFundAccounts(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        int count = 0;
        DeleteBuilder<FundAccount, String> builder = helper.getFundAccountDao().deleteBuilder();
        // Matches on cuserid alone, so display and operatortype are not filtered.
        builder.where().eq("cuserid", user.getUserId());
        count += builder.delete();
        return count;
    }

    @Override
    //判断资金账户名称是否已存在
    public Observable<Boolean> isFundAccountNameTaken(Context context, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = helper.getFundAccountDao().queryBuilder();
                    // The account's own id is excluded, so saving it under its current name does
                    // not count as taken. Soft-deleted accounts do not block a name.
                    queryBuilder.where().ne("cfundid", account.getFundId()).and().eq("cacctname", account.getAccountName()).and().eq("cuserid", account.getUser()).and().ne("operatortype", 2);
                    FundAccount fundAccount = queryBuilder.queryForFirst();
                    subscriber.onNext(fundAccount != null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("checkFundAccountNameExists failed", e);
                    // On a SQL error the stream completes without emitting a value, so subscribers
                    // waiting for onNext receive nothing.
                    subscriber.onCompleted();
                }
            }
        });

    }

    @Override
    public Observable<Integer> saveFundAccounts(Context context, final List<FundAccount> accounts) {
        final Context appContext = context.getApplicationContext();
        //判断数量是否为0，
        if (accounts == null || accounts.size() == 0) {
            // An empty or null list returns 0 at once, without asking for a version.
            return Observable.just(0);
        }
        // The version is taken for the first account's user and applied to every account in the
        // list.
        return versionService.getCurrentVersion(appContext, accounts.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date date = new Date();
                                    Dao<FundAccount, String> dao = instance.getFundAccountDao();
                                    FundAccount lastAccount;
                                    for (FundAccount account : accounts) {
                                        // Only the order is copied from the input. All other
                                        // fields come from the stored row, and ids not found are
                                        // skipped.
                                        lastAccount = dao.queryForId(account.getFundId());
                                        if (lastAccount != null) {
                                            lastAccount.setUpdateTime(date);
                                            lastAccount.setOperationType(1);
                                            lastAccount.setVersion(version + 1);
                                            lastAccount.setOrder(account.getOrder());
                                            dao.update(lastAccount);
                                        }
                                    }
                                    // Returns the input size, including accounts that were not
                                    // found and so not written.
                                    return accounts.size();
                                }
                            });
                        } catch (SQLException exception) {
                            // Wrapping in RuntimeException lets map turn the SQL failure into
                            // onError on the returned Observable.
                            throw new RuntimeException(exception);
                        }
                    }
                });
    }

    @Override
    public Observable<FundAccount> loadFundAccountByParentId(
            Context context, final User user, final String parentId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<FundAccount>() {
            @Override
            public void call(Subscriber<? super FundAccount> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // and(3) ANDs parent id, user and not-deleted. Emits null when nothing
                    // matches.
                    FundAccount debtFundAccount = helper.getFundAccountDao().queryBuilder().where().eq("cparent", parentId).eq("cuserid", user.getUserId()).ne("operatortype", 2).and(3).queryForFirst();
                    subscriber.onNext(debtFundAccount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getFundAccountByParentId failed ->", e);
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }


    @Override
    public Observable<Integer> hideFundAccount(
            Context context, final User user, final FundAccount account, final boolean hasRelevantRecords) {
        final Context appContext = context.getApplicationContext();
        return versionService.getCurrentVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        try {
                            final DBHelper instance = DBHelper.getInstance(appContext);
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date date = new Date();
                                    long newVersion = version + 1;
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> reminderDao = instance.getRemindDao();
                                    List<LoanOwed> loanOwedList;
                                    int resultNum = 0;
                                    int loanOwedNum = 0;
                                    int reminderNum = 0;
                                    int userChargeNum = 0;
                                    // With hasRelevantRecords, every live LoanOwed paying through
                                    // this account is soft-deleted, along with its reminder and
                                    // its loan charges. All of them are collected before any
                                    // write.
                                    if (hasRelevantRecords) {
                                        //处理与该资金账户相关的所有记录
                                        loanOwedList = loanOwedDao.queryBuilder().where().eq("cthefundid", account.getFundId()).eq("cuserid", user.getUserId()).ne("operatortype", 2).and(3).query();
                                        //1.收集与借贷记录相关的提醒
                                        List<Remind> reminderList = new ArrayList<>();
                                        for (LoanOwed loanOwed : loanOwedList) {
                                            Remind remind = loanOwed.getRemind();
                                            if (remind != null) {
                                                reminderList.add(remind);
                                            }
                                        }
                                        //2.收集与借贷记录相关的流水记录
                                        List<UserCharge> userChargeList = new ArrayList<>();
                                        for (LoanOwed loanOwed : loanOwedList) {
                                            // Charges are found per loan through cid and
                                            // ichargetype 2, and are not limited to this fund
                                            // account.
                                            List<UserCharge> chargeList = userChargeDao.queryBuilder().where()
                                                    .eq("cuserid", user.getUserId())
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .ne("operatortype", 2)
                                                    .and(4)
                                                    .query();
                                            if (chargeList.size() > 0) {
                                                userChargeList.addAll(chargeList);
                                            }
                                        }
                                        //3.将与该资金账户相关的借贷记录设置为删除
                                        if (loanOwedList.size() > 0) {
                                            for (LoanOwed loanOwed : loanOwedList) {
                                                loanOwed.setOperationType(2);
                                                loanOwed.setVersion(newVersion);
                                                loanOwed.setWriteDate(date);
                                                loanOwedDao.update(loanOwed);
                                                loanOwedNum++;
                                            }
                                        }
                                        //4.将收集到的提醒设置为删除
                                        if (reminderList.size() > 0) {
                                            for (Remind remind : reminderList) {
                                                remind.setOperationType(2);
                                                remind.setVersion(newVersion);
                                                remind.setUpdateTime(date);
                                                reminderDao.update(remind);
                                                reminderNum++;
                                            }

                                        }

                                        //5.将收集到的流水记录设置为删除
                                        if (userChargeList.size() > 0) {
                                            for (UserCharge userCharge : userChargeList) {
                                                userCharge.setUpdateTime(date);
                                                userCharge.setOperationType(2);
                                                userCharge.setVersion(newVersion);
                                                userChargeDao.update(userCharge);
                                                userChargeNum++;
                                            }
                                        }
                                    }
                                    //6.隐藏该资金账户
                                    account.setIsDisplay(0);
                                    account.setOperationType(1);
                                    account.setVersion(newVersion);
                                    account.setUpdateTime(date);
                                    resultNum = fundAccountDao.update(account);
                                    // Example: 1 account row, 2 loans, 1 reminder and 3 charges
                                    // give 7.
                                    resultNum = resultNum + loanOwedNum + reminderNum + userChargeNum;
                                    return resultNum;
                                }
                            });
                        } catch (SQLException exception) {
                            logger.error("deleteLoanOwedAccount failed->", exception);
                            // On failure the transaction rolls back and 0 is emitted instead of an
                            // error.
                            return 0;
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> updateFundAccount(Context context, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return versionService.getCurrentVersion(appContext, account.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        try {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            // Version, type and update time are set on the caller's object before
                            // the update, so they remain changed even if the update fails.
                            account.setVersion(version + 1);
                            account.setOperationType(1);
                            account.setUpdateTime(new Date());

                            // Emits the number of rows ORMLite reports as updated, 0 when the id
                            // is not stored.
                            return helper.getFundAccountDao().update(account);

                        } catch (SQLException exception) {
                            logger.error("update budget failed ->", exception);
                            throw new RuntimeException(exception);
                        }
                    }
                });
    }

    @Override
    public Observable<Boolean> hasFundAccountCharges(Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // Counts live charges of this user posted to the fund. The whole list is
                    // loaded only to check whether it is empty.
                    List<UserCharge> charges = helper.getUserChargeDao().queryBuilder()
                            .where().eq("ifunsid", fundId).and().eq("cuserid", user.getUserId()).and().ne("operatortype", 2).query();
                    subscriber.onNext(charges.size() > 0);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
