/*
 * Stores the credit-card details attached to fund accounts and exposes them as RxJava Observables
 * or as direct calls. Most reads skip rows whose operation type is 2, the value that
 * deleteCreditExtra writes, so deletion is a soft mark carried by a raised version number. Local
 * writes get the user's current version from the injected version service and stamp changed rows
 * with that version plus one. They run inside ORMLite transactions. The save path also updates the
 * linked reminder and fund account, and adds a balancing charge when the amount changes.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.CreditExtraDao;
import com.lormevio.accounting.repo.CreditRepaymentDao;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserChargeService;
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
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.functions.Func2;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements CreditExtraDao on top of the DAOs that DBHelper hands out. The two injected services
 * are read only by the update and delete paths.
 */
public class CreditExtraServiceImpl implements CreditExtraDao {

    /**
     * Supplies the user's current sync version, which every local write raises by one.
     */
    private UserCountService versionService;

    /**
     * Supplies a fund account's remaining money, one part of the old amount in
     * updateCreditExtraAmount.
     */
    private UserChargeService balanceService;

    private Logger logger = new Logger();

    public CreditExtraServiceImpl(UserCountService versionService, UserChargeService balanceService) {
        this.versionService = versionService;
        this.balanceService = balanceService;
    }

    @Override
    public Observable<List<CreditExtra>> loadCreditExtrasSince(final Context context, final User user, final long version) {
        // The deferred query keeps only the application context, not the caller's context, because
        // it runs when subscribed rather than now.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<CreditExtra>>() {
            @Override
            public void call(Subscriber<? super List<CreditExtra>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<CreditExtra, String> builder = helper.getCreditDao().queryBuilder();
                    Where<CreditExtra, String> where = builder.where();
                    where.gt("iversion", version).eq("cuserid", user.getUserId()).and(2);
                    List<CreditExtra> creditExtras = builder.query();
                    subscriber.onNext(creditExtras);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges a batch of incoming rows in one transaction. It first moves local rows newer than
     * sinceVersion past the incoming version, then inserts or conditionally overwrites each item.
     * Returns true on commit and false when an SQLException is caught and logged.
     */
    @Override
	public boolean importCreditExtraBatch(Context context, final Iterator<CreditExtra> items, final long sinceVersion, final long version){
		final Context applicationContext = context.getApplicationContext();
    	
    	// Holds the same class lock that updateCreditExtraAmount takes, so an import and a local
    	// amount save never overlap.
    	synchronized(CreditExtra.class) {

    		final DBHelper dbHelper = DBHelper.getInstance(applicationContext);
    		
    		try {
    			return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
    					@Override
    					public Boolean call() throws Exception {
    						Dao<CreditExtra, String> extraDao = dbHelper.getCreditDao();

    						UpdateBuilder<CreditExtra, String> updateBuilder = extraDao.updateBuilder();
    						// Gives every row with iversion above sinceVersion, with no user
    						// filter, the value version + 1. A later
    						// loadCreditExtrasSince(version) therefore still returns these local
    						// changes.
    						updateBuilder.updateColumnValue("iversion", version + 1);
    						updateBuilder.where().gt("iversion", sinceVersion);
    						updateBuilder.update();

    						while (items.hasNext()) {
    							final CreditExtra creditExtra = items.next();

    							// Runs before the fund account is read, because the fund id taken
    							// from it is the lookup key for the existing row.
    							creditExtra.restoreForeignId();

    							CreditExtra old = extraDao.queryForId(creditExtra.getFundAccount().getFundId());
    							if (old == null) {
    								extraDao.create(creditExtra);
    							} else {
                                    // A row that is already soft-deleted locally is never
                                    // overwritten, even by a newer incoming row.
                                    if (old.getOperationType() != 2 ) {

                                        // An incoming delete mark always replaces a live local
                                        // row, whatever its time stamp.
                                        if (creditExtra.getOperationType() == 2) {
                                            extraDao.update(creditExtra);
                                        } else if (old.getUpdateTime().getTime() < creditExtra.getUpdateTime().getTime()) {
                                            extraDao.update(creditExtra);
                                        }
                                    }
    							}
    						}
    						logger.debug("mergeCreditExtra check OperationType of add success");
                            return true;
    					}
    				});
    		} catch (SQLException e) {
    			logger.error("mergeCreditExtra failed", e);
    		}
    	}
    	return false;
    }

    @Override
    public Observable<CreditExtra> loadCreditExtraByFundId(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<CreditExtra>() {
            @Override
            public void call(Subscriber<? super CreditExtra> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);

                    QueryBuilder<CreditExtra, String> builder = helper.getCreditDao().queryBuilder();
                    Where<CreditExtra, String> where = builder.where();
                    where.ne("operatortype", 2).eq("cfundid", fundId).and(2);

                    List<CreditExtra> creditExtras = builder.query();
                    // The query has no ordering, so with duplicates "first" is simply the first
                    // row the database returns.
                    if (creditExtras != null && creditExtras.size() > 1) {
                        logger.error("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                    }
                    subscriber.onNext(creditExtras != null && creditExtras.size() > 0 ? creditExtras.get
                            (0): null);

                    subscriber.onCompleted();
                } catch (Exception e) {
                    // throwOrReport rethrows fatal errors and sends all other errors to onError.
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    @Override
    public Observable<Integer> updateCreditExtraAmount(Context context, final CreditExtra creditExtra,
                                                       final double newAmount) {
        final Context appContext = context.getApplicationContext();
        // The repayment sum is looked up for JZApp's current user, not for the credit's own user.
        final CreditRepaymentDao repaymentDao = RepositoryProvider.getInstance().getCreditRepaymentDao();
        // Runs only after all three sources emit; the current version becomes the base version, and
        // the fund balance plus the repayment sum becomes the old amount.
        return versionService.getCurrentVersion(appContext,creditExtra.getUser().getUserId())
                .zipWith(balanceService.getFundAccountLeftMoney(appContext,creditExtra.getFundAccount())
                        .zipWith(repaymentDao.sumCreditRepaymentAmount(appContext,JZApp.getCurrentUser(),creditExtra.getFundAccount().getFundId()),
                                new Func2<Double, Double, Double>() {
                                    @Override
                                    public Double call(Double leftMoney, Double repaymentSum) {
                                        return leftMoney+repaymentSum;
                                    }
                                }), new Func2<Long, Double, Integer>() {
            @Override
            public Integer call(Long version, Double balance) {
                // The four class locks are always taken in this order: UserCharge, Remind,
                // CreditExtra, FundAccount. Any other code that nests them in a different order
                // can deadlock against this path.
                synchronized(UserCharge.class) {
                    synchronized (Remind.class) {
                        synchronized (CreditExtra.class) {
                            synchronized (FundAccount.class) {
                                try {
                                    return saveCreditExtra(appContext, creditExtra, version,
                                                    balance, newAmount);
                                } catch (SQLException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs in one transaction and adds up the rows changed across the reminder, credit, fund
     * account and charge tables. It returns -1 without writing anything when the account name is
     * taken.
     */
    private int saveCreditExtra(Context context, final CreditExtra creditExtra,
                                 final long version, final double oldAmount, final double newAmount) throws SQLException {
        final DBHelper helper = DBHelper.getInstance(context);
        return TransactionManager.callInTransaction(helper.getConnectionSource(),
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        FundAccount fundAccount = creditExtra.getFundAccount();
                        Remind remind = creditExtra.getRemind();
                        int result = 0;
                        QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
                        Where<FundAccount, String> where = builder.where();
                        where.eq("cacctname",fundAccount.getAccountName()).eq("cuserid",creditExtra.getUser())
                                .ne("cfundid",fundAccount.getFundId()).ne("operatortype",2).and(4);
                        if (builder.query().size()>0){
                            result = -1;
                        } else {
                            CreditExtra oldCredit = helper.getCreditDao().queryForId(creditExtra.getFundAccount()
                                    .getFundId());
                            Remind oldReminder;
                            Date now = new Date();
                            // The old reminder is retired only if the stored credit had a live
                            // reminder and the new one is missing or has a different id. Old R1
                            // and new R2 marks R1 deleted and saves R2. Old R1 and new R1 leaves
                            // R1 to be overwritten below.
                            if (oldCredit != null && (oldReminder = oldCredit.getRemind()) != null && oldReminder.getOperationType() != 2 && (remind == null || !oldReminder.getRemindId().equals(remind.getRemindId()))) {
                                oldReminder.setOperationType(2);
                                oldReminder.setVersion(version + 1);
                                oldReminder.setUpdateTime(now);
                                // Plain assignment is enough here because result is still 0 at
                                // this point.
                                result = helper.getRemindDao().update(oldReminder);
                            }

                            if (remind != null) {
                                remind.setUpdateTime(now);
                                remind.setVersion(version + 1);
                                remind.setOperationType(1);
                                remind.setLastRemindDate(null);

                                // createOrUpdate inserts or replaces by id, so the same call
                                // covers a new reminder and an edited one.
                                result += helper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
                            }
                            creditExtra.setUpdateTime(now);
                            creditExtra.setVersion(version + 1);
                            creditExtra.setOperationType(1);
                            result += helper.getCreditDao().createOrUpdate(creditExtra).getNumLinesChanged();

                            FundAccount oldFundAccount = helper.getFundAccountDao().queryForId(fundAccount.getFundId());
                            // An existing account keeps its place in the list. A new one goes
                            // after the user's highest iorder: if the maximum is 4, the new order
                            // is 5.
                            if (oldFundAccount != null) {
                                fundAccount.setOrder(oldFundAccount.getOrder());
                            } else {
                                fundAccount.setOrder((int) (helper.getFundAccountDao().queryRawValue("select max" +
                                        "(iorder) from bk_fund_info fi where " +
                                        "fi.cuserid = ?", creditExtra.getUser().getUserId())+1));
                            }
                            fundAccount.setOperationType(1);
                            fundAccount.setVersion(version + 1);
                            fundAccount.setUpdateTime(now);

                            result += helper.getFundAccountDao().createOrUpdate(fundAccount).getNumLinesChanged();

                            // 金额有变动时记一笔差额流水
                            if (oldAmount != newAmount) {
                                // Signed difference between the new and old amounts. Old 1000 and
                                // new 1500 give 500, bill type "1", money 500. Old 1000 and new
                                // 800 give -200, bill type "2", money 200. The charge always
                                // stores the absolute value.
                                double balance = newAmount - oldAmount;
                                BillType billType = new BillType(balance > 0 ? "1" : "2");
                                UserCharge charge = new UserCharge();
                                charge.setChargeId(UUID.randomUUID().toString());
                                charge.setBillType(billType);
                                charge.setOperationType(1);
                                charge.setVersion(version + 1);
                                charge.setUser(fundAccount.getUser());
                                charge.setDate(now);
                                charge.setFundAccount(fundAccount);
                                charge.setMoney(Math.abs(balance));
                                charge.setUpdateTime(now);

                                // create returns the number of rows inserted, normally 1.
                                result += helper.getUserChargeDao().create(charge);
                            }
                        }
                        return result;
                    }
                });
    }


    @Override
    public Observable<Integer> deleteCreditExtra(Context context, final CreditExtra creditExtra,
                                                final boolean flag) {
        if (creditExtra == null) {
            return Observable.just(0);
        }
        final Context appContext = context.getApplicationContext();
        return versionService.getCurrentVersion(appContext,creditExtra.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        final Date now = new Date();
                        final Remind remind = creditExtra.getRemind();
                        // The reminder is changed in memory here, but it is written only inside
                        // the transaction below.
                        if (remind != null) {
                            remind.setOperationType(2);
                            remind.setUpdateTime(now);
                            remind.setVersion(version + 1);
                        }
                        try {
                            // The account is reloaded by id so that the stored row, not the
                            // passed-in copy, receives the delete mark.
                            final FundAccount account = helper.getFundAccountDao().queryForId(creditExtra
                                    .getFundAccount().getFundId());
                            account.setOperationType(2);
                            account.setUpdateTime(now);
                            account.setVersion(version + 1);
                            creditExtra.setOperationType(2);
                            creditExtra.setUpdateTime(now);
                            creditExtra.setVersion(version + 1);
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int count = 0;
                                    if (remind != null) {
                                        count += helper.getRemindDao().update(remind);
                                    }
                                    count += helper.getFundAccountDao().update(account);
                                    if (flag) {
                                        count += helper.getCreditDao().update(creditExtra);
                                    }

                                    UpdateBuilder<AutoConfig, String> updateBuilder = helper.getAutoConfigDao
                                            ().updateBuilder();
                                    // Matches this fund's auto configs that are not deleted and
                                    // have a nonzero istate (and(3) joins the three clauses). They
                                    // get istate 0, operation type 1 and the new version, so they
                                    // sync as edits rather than deletions.
                                    updateBuilder.updateColumnValue("operatortype", 1);
                                    updateBuilder.updateColumnValue("iversion", version + 1);
                                    updateBuilder.updateColumnValue("cwritedate", now);
                                    updateBuilder.updateColumnValue("istate", 0);
                                    updateBuilder.where().eq("ifunsid", account.getFundId())
                                            .ne("operatortype", 2).ne("istate", 0).and(3);
                                    count += updateBuilder.update();

                                    if (flag) {
                                        // Marks the account's charges through
                                        // FundAccountDataSource, then runs a raw update read from
                                        // a string resource. Its four parameters are the new
                                        // version, the current time formatted to milliseconds, the
                                        // fund id and the user id.
                                        count += FundAccountDataSource.markChargesDeleted(helper, version + 1, account);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale
                                                .getDefault());
                                        String nowStr = sdf.format(now);
                                        String update = appContext.getString(R.string
                                                .deleteFundAccountCharges);
                                        count += helper.getUserChargeDao().updateRaw(update, String.valueOf
                                                (version + 1), nowStr, account.getFundId(), account.getUser()
                                                .getUserId());
                                    }
                                    return count;
                                }
                            });
                        } catch (Exception e) {
                            // Any failure, an SQLException included, is rethrown unchecked so that
                            // map delivers it as onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<CreditExtra> loadCreditExtraByRemind(Context context, final Remind remind) {
        // A null reminder short-circuits to an Observable that emits a single null.
        if (remind == null) {
            return Observable.just(null);
        }
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditExtra>() {
            @Override
            public void call(Subscriber<? super CreditExtra> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);

                    QueryBuilder<CreditExtra, String> builder = helper.getCreditDao().queryBuilder();
                    Where<CreditExtra, String> where = builder.where();
                    where.eq("cremindid", remind.getRemindId()).ne("operatortype", 2).and(2);
                    // Among live rows linked to the reminder, the one with the latest cwritedate
                    // is emitted. queryForFirst gives null when nothing matches.
                    builder.orderBy("cwritedate", false);
                    CreditExtra creditExtra = builder.queryForFirst();
                    subscriber.onNext(creditExtra);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteCreditExtras(Context context, User user) {
        try {
            Dao<CreditExtra,String> dao = DBHelper.getInstance(context).getCreditDao();
            DeleteBuilder<CreditExtra,String> deleteBuilder = dao.deleteBuilder();
            Where<CreditExtra,String> where = deleteBuilder.where();
            where.eq("cuserid",user.getUserId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
