/*
 * Merges the records that a user who is not logged in has created into the data of the registered,
 * logged-in user. checkNoLoginUserMerge opens a merge screen when the anonymous user has records
 * newer than a merge version. mergeNoLoginUserData runs two transactions. The first copies the
 * anonymous user's charges in a date range, and every record they reference, into tmp_ tables. The
 * second moves those rows into the real tables, reusing matching records of the logged-in user or
 * creating new ids, and rewrites references inside the tmp tables through updateReferences. Tmp
 * tables are dropped before and after each run, and the user's offline sync version is then
 * advanced.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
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
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SyncUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class UserAccountMergeHelper {
    /**
     * Names of the scratch tables that createTmpTables fills with create table ... as select, so
     * each one gets the columns of the table it copies. Every name is also listed in tables, which
     * is how dropTmpTables finds them.
     */
    private static final String userChargeTable = "tmp_user_charge";
    private static final String userBillTable = "tmp_user_bill";
    private static final String billTypeTable = "tmp_bill_type";
    private static final String fundInfoTable = "tmp_fund_info";
    private static final String autoAccountTable = "tmp_auto_account";
    private static final String booksTypeTable = "tmp_books_type";
    private static final String memberTable = "tmp_member";
    private static final String memberChargeTable = "tmp_member_charge";//成员流水
    private static final String remindTable = "tmp_remind";
    private static final String creditTable = "tmp_credit";
    private static final String loanTable = "tmp_loan";
    private static final String creditRepaymentTable = "tmp_credit_repayment";

    /**
     * Lazily built cache from tmp table name to a DAO bound to that table. It lives as long as
     * this helper, so a later merge reuses the same DAOs once the tables are recreated under the
     * same names.
     */
    private Map<String, TmpTableDao> tmpTableDaos;
    private Logger logger = new Logger("UserAccountMergeHelper");
    /**
     * Application context, used for database access, services and starting the merge screen, so
     * the helper holds no activity.
     */
    private final Context appContext;

    UserAccountMergeHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Entity classes whose records take part in a merge. The list is used both to test whether the
     * anonymous user has newer records and to find the highest stored version when the offline
     * sync version is advanced. A new array is built on each call.
     */
    private static Class[] getMergedDataClasses() {
        return new Class[]{BooksType.class, Budget.class, CreditExtra.class, FundAccount.class,
                LoanOwed.class, Member.class,
                UserBill.class, UserCharge.class, Remind.class, AutoConfig.class};
    }

    /**
     * True only when the given user is still the current user, is registered and sync is enabled.
     * It is tested before the asynchronous check and again in onNext, because the login can change
     * in between.
     */
    private boolean isCurrentLoginUser(User user) {
        return JZApp.getCurrentUser().getUserId().equals(user.getUserId()) //是同一个用户
                && user.isUserRegistered()
                && SyncUtils.isSyncEnabled();
    }

    /**
     * 检查未登录用户是否有需要合并的数据，有就打开合并页面
     */
    void checkNoLoginUserMerge(final User user) {
        // Nothing is checked or opened for an anonymous or no-longer-current user.
        if (isCurrentLoginUser(user)) {
            UserExtra ue = user.getUserExtra();
            // The offline sync version is the baseline: only records after it count as needing a
            // merge.
            long syncTimestamp = ue.getOffLineSyncVer();

            // A saved creation time of the anonymous user can raise the baseline. For example, a
            // sync version of 1000 and a saved value of 1500 give 1500. The saved string is parsed
            // with Long.valueOf, so it must be a decimal number.
            String nologinUserChargeDate = AppUtils.getSpString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE");
            if (!TextUtils.isEmpty(nologinUserChargeDate)) {
                //取保存的未登录用户创建时间与离线同步版本中较大的一个
                syncTimestamp = Math.max(Long.valueOf(nologinUserChargeDate), syncTimestamp);
            }
            // Copied into a final local so the anonymous Func1 below can read it.
            final long mergeVer = syncTimestamp;

            // The anonymous user is loaded asynchronously and flatMap chains the existence check
            // onto it; mergeVer and the mergeable classes bound the check.
            Observable<User> userObservable = RepositoryProvider.getInstance().getUserService().getNoLoginUser(appContext);
            userObservable.flatMap(new Func1<User, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(User noLoginUser) {
                    //检查未登录用户在该版本之后是否有数据
                    return RepositoryProvider.getInstance().getBaseRepository().existsUserRecords
                            (appContext, noLoginUser, mergeVer, getMergedDataClasses());
                }
            }).filter(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean) {
                    // Passes only true results, so onNext runs only when there is something to
                    // merge and a false result ends the stream silently.
                    return aBoolean;
                }
            }).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A failed check is only logged; no screen is opened and nothing is retried.
                    logger.d("checkMergeUnLoginUserMsg failed!", e);
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    // Rechecks the login after the asynchronous work, and the next test skips
                    // opening the screen while StartActivity is on top.
                    if (isCurrentLoginUser(user)) {
                        //启动页时不打开合并页面
                        if (!BaseActivity.getTopActivity().getClass().getName().equals(StartActivity.class.getName())) {
                            // FLAG_ACTIVITY_NEW_TASK is required because an application context,
                            // not an activity, starts the screen.
                            Intent intent = new Intent(appContext, MergeNoLoginUserDataActivity.class);
                            //以application context启动Activity
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * 合并未登录用户数据
     *
     * @param user        合并到的登录用户
     * @param byWriteDate true表示根据流水创建时间过滤数据，否则根据流水日期过滤数据
     * @param startDate   开始日期，允许为null
     * @param endDate     结束日期，允许为null
     * @return 是否开始了合并
     */
    boolean mergeNoLoginUserData(final User user,
                                 final boolean byWriteDate,
                                 @Nullable final Date startDate,
                                 @Nullable final Date endDate) {
        // The return value tells only whether the merge was started, not whether it succeeded; the
        // outcome arrives later as a MergeResultEvent on the event bus.
        boolean mergeStarted = false;
        // Refuses to merge into an anonymous user or into a user who is no longer current; both
        // cases only log and return false.
        if (!user.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
        } else if (!user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
        } else {
            // Loads the anonymous user, then runs the whole merge for it through mergeUserData.
            Observable<User> userObservable = RepositoryProvider.getInstance().getUserService().getNoLoginUser(appContext);
            userObservable.flatMap(new Func1<User, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(User noLoginUser) {
                    // A null start date falls back to the offline sync version, read as epoch
                    // milliseconds, so only charges since the last merge are taken; endDate may
                    // stay null for no upper bound.
                    Date newStartDate = startDate;
                    if (startDate == null) {
                        //如果起始时间为空，就从离线库同步版本开始合并
                        newStartDate = new Date(user.getUserExtra().getOffLineSyncVer());
                    }

                    return mergeUserData(appContext, noLoginUser,
                            user, byWriteDate, newStartDate, endDate);
                }
            }).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                    // Tmp tables are dropped on success as well as on failure; on success onNext
                    // has already run by this point.
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                }

                @Override
                public void onError(Throwable e) {
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());

                    //出错后也将版本号设置为当前最新版本
                    setToCurrentVersion(appContext, user);

                    // Tells listeners the merge failed; the error itself is only logged.
                    JZApp.getEBus().post(new MergeResultEvent(false));
                    logger.d("mergeNoLoginUserData failed!", e);
                }

                @Override
                public void onNext(Integer integer) {
                    // On success the version is advanced before the result events are posted.
                    setToCurrentVersion(appContext, user);
                    JZApp.getEBus().post(new MergeResultEvent(true));

                    // The number is the merge count from mergeTmpDataIntoTables; only a positive
                    // count asks screens to reload charges for the current user.
                    if (integer > 0) { //有数据变动
                        JZApp.getEBus().post(new ChargeRefreshEvent(JZApp.getCurrentUser()));
                    }
                }
            });

            mergeStarted = true;
        }

        return mergeStarted;
    }

    /**
     * 更新用户的离线合并版本
     */
    private void setToCurrentVersion(Context context,final User user){
        // Fire-and-forget: errors and an updated row count of zero or less are only logged.
        updateOffLineSyncVer(context, user)
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("setToCurrentVersion failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer <= 0) {
                            logger.d("setToCurrentVersion failed!");
                        }
                    }
                });
    }

    /**
     * Reads the highest version among the mergeable tables for the user, raises it to at least the
     * current clock, and stores it as the user's offline sync version. It then emits the row count
     * that updateUserExtra returns.
     */
    public static Observable<Integer> updateOffLineSyncVer(Context context, final User user) {
        final Context applicationContext = context.getApplicationContext();

        return RepositoryProvider
                .getInstance()
                .getBaseRepository()
                .getMaxVersion(applicationContext, user, getMergedDataClasses()) //合并相关表的最大版本号
                .map(new Func1<Long, UserExtra>() {
                    @Override
                    public UserExtra call(Long uploadedVersion) {
                        // In debug builds only, a stored version ahead of the device clock is
                        // logged; the value is still used below.
                        if (AppConfig.isDebug && uploadedVersion > System.currentTimeMillis()) {
                            Log.w("---", "调整了系统时间，直接设置当期合并版本到调整后的时间！");
                        }

                        //取当前时间与已有最大版本中较大的一个做为新的版本号
                        long newVer = Math.max(System.currentTimeMillis(), uploadedVersion);
                        //设置合并的开始时间
                        UserExtra ue = user.getUserExtra();
                        // The passed user's extra is changed in memory first, then written by the
                        // flatMap below.
                        ue.setOffLineSyncVer(newVer);

                        //是当前登录用户时，当前用户的版本号也一起修改
                        User currentUser = JZApp.getCurrentUser();
                        // The current user is a separate object, so when the ids match it gets the
                        // same version; otherwise later checks would keep reading the old one.
                        if (user.getUserId().equals(currentUser.getUserId())) {
                            currentUser.getUserExtra().setOffLineSyncVer(newVer);
                        }

                        return ue;
                    }
                })
                .flatMap(new Func1<UserExtra, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(UserExtra ue) {
                        // Persists the changed UserExtra; the emitted value is the update count
                        // checked by setToCurrentVersion.
                        return RepositoryProvider.getInstance()
                                .getUserExtraService()
                                .updateUserExtra(applicationContext, ue);
                    }
                });
    }

    /**
     * Drops every name in tables. A table that does not exist makes its drop fail, which
     * execSqlQuietly ignores, so this can run before the tables were ever created.
     */
    private static void dropTmpTables(SQLiteDatabase db) {
        int length = tables.length;
        for (int i = 0; i < length; i++) {
            String tableName = tables[i];
            execSqlQuietly(db, "drop table " + tableName);
        }
    }

    /**
     * Runs one statement and discards any exception; used only for the drops above, where a
     * missing table is an expected failure.
     */
    private static void execSqlQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
        }
    }

    /**
     * 合并数据
     *
     * @param context     application context
     * @param noLoginUser 未登录用户
     * @param loginUser   登陆用户
     * @param byWriteDate true表示根据流水创建时间过滤数据，否则根据流水日期过滤数据
     * @param startDate   开始日期
     * @param endDate     结束日期，可以为null
     * @return 合并的数据数目
     */
    private Observable<Integer> mergeUserData(final Context context,
                                              final User noLoginUser,
                                              final User loginUser,
                                              boolean byWriteDate,
                                              Date startDate,
                                              Date endDate) {
        //创建临时表
        return createTmpTablesRx(context, noLoginUser, byWriteDate, startDate, endDate)
                .flatMap(new Func1<Integer, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Integer integer) {
                        //查找登陆用户的同步表最大版本
                        return RepositoryProvider.getInstance().getBaseRepository()
                                .getCurrentVersion(context, loginUser.getUserId());
                    }
                }).flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        //合并临时表中的数据到实际的数据表中
                        return mergeTmpDataRx(context, loginUser, aLong + 1);
                    }
                });
    }

    /**
     * Runs createTmpTables inside one database transaction and emits its result once.
     * TransactionManager rolls back on an exception, which is then passed to onError, so a partial
     * set of tmp tables is not committed.
     */
    private Observable<Integer> createTmpTablesRx(final Context context,
                                                  final User user,
                                                  final boolean byWriteDate,
                                                  final Date startDate,
                                                  final Date endDate) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    subscriber.onNext(TransactionManager.callInTransaction(DBHelper.getInstance
                                    (context).getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    return createTmpTables(context,
                                            user,
                                            byWriteDate,
                                            startDate,
                                            endDate);
                                }
                            }));

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    /**
     * 创建 临时表[tmp_user_charge, tmp_books_type, tmp_bill_type, tmp_user_bill,
     * tmp_member_charge, tmp_member, tmp_fund_info, tmp_credit,
     * tmp_credit_repayment, tmp_remind, tmp_auto_account, tmp_loan]
     *
     * @param context     上下文
     * @param mergeUser   待合并的用户
     * @param byWriteDate 根据流水创建时间过滤流水，否则根据流水日期过滤流水
     * @param startDate   合并的数据中流水的最小日期
     * @param endDate     合并的数据中流水的最大日期，可以为null
     */
    private int createTmpTables(Context context, User mergeUser, boolean byWriteDate,
                                Date startDate,
                                @Nullable Date endDate) throws SQLException {
        // Stays 0; the value only signals that the tables were built, and mergeUserData ignores
        // it.
        int resultCount = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Leftovers from an earlier run are dropped first, because create table ... as fails when
        // the table already exists.
        dropTmpTables(db); //清除临时表

        //过滤所有未删除的记账流水
        QueryBuilder<UserCharge, String> ucQB = dbHelper.getUserChargeDao().queryBuilder();
        // Chooses the column for the date range: the creation time when byWriteDate is true,
        // otherwise the charge date.
        String dateField = byWriteDate ? "cwritedate" : "cbilldate";
        Where<UserCharge, String> where = ucQB.where();
        where.eq("cuserid", mergeUser.getUserId())
                .ge(dateField, startDate)
                .ne("operatortype", 2);
        // Counts the conditions so where.and(n) joins exactly those. Without endDate the owner,
        // start date and operatortype tests give 3; with endDate there are 4.
        int andStmtCount = 3;
        if (endDate != null) {
            where.le(dateField, endDate);
            ++andStmtCount;
        }
        where.and(andStmtCount);
        // The charge query is also the join target for the tables below, so each other tmp table
        // holds only rows reached from these charges.
        db.execSQL(String.format("create table %s as %s", userChargeTable, ucQB.prepareStatementString()));

        //流水对应的账本
        QueryBuilder<BooksType, String> btQB = dbHelper.getBooksTypeDao().queryBuilder();
        // Joining with ucQB also applies its where clause, so only books used by the filtered
        // charges are copied; distinct collapses a book used by several charges into one row.
        btQB.distinct().join("cbooksid", "cbooksid", ucQB);
        db.execSQL(String.format("create table %s as %s", booksTypeTable, btQB.prepareStatementString()));

        //流水对应的自定义收支类别
        QueryBuilder<BillType, String> bqQB = dbHelper.getBillTypeDao().queryBuilder();
        // A join without column names relies on the foreign field linking the two classes; only
        // custom types with icustom = 1 are copied.
        bqQB.distinct()
                .join(ucQB).where().eq("icustom", 1); //只取自定义类别
        db.execSQL(String.format("create table %s as %s", billTypeTable, bqQB.prepareStatementString()));

        //流水所在账本对应的bk_user_bill
        QueryBuilder<UserBill, String> ubQB = dbHelper.getUserBillDao().queryBuilder();
        // User bills of the books reached through the filtered charges.
        ubQB.distinct().join("cbooksid", "cbooksid", ucQB);
        db.execSQL(String.format("create table %s as %s", userBillTable, ubQB.prepareStatementString()));

        //流水包含的成员对应的流水
        QueryBuilder<MemberCharge, String> mcQB = dbHelper.getMemberChargeDao().queryBuilder();
        // Member charges of the filtered charges, skipping rows with operatortype 2 as the charge
        // filter does.
        mcQB.join(ucQB).where().ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", memberChargeTable, mcQB.prepareStatementString()));

        //流水包含成员
        QueryBuilder<Member, String> mQB = dbHelper.getMemberDao().queryBuilder();
        // Members are found through the member-charge query, so only members appearing on a copied
        // charge are taken.
        mQB.distinct().join(mcQB);
        db.execSQL(String.format("create table %s as %s", memberTable, mQB.prepareStatementString()));

        //流水包含的账户有FundAccount
        QueryBuilder<FundAccount, String> faQB = dbHelper.getFundAccountDao().queryBuilder();
        // Accounts used by the filtered charges.
        faQB.distinct().join(ucQB);
        db.execSQL(String.format("create table %s as %s", fundInfoTable, faQB.prepareStatementString()));

        //FundAccount包含的，所有的信用卡信息
        QueryBuilder<CreditExtra, String> cefaQB = dbHelper.getCreditDao().queryBuilder();
        // Card rows joined to the account query, so the chain is charge, then account, then card.
        cefaQB.distinct().join(faQB);
        db.execSQL(String.format("create table %s as %s", creditTable, cefaQB.prepareStatementString()));

        //信用卡对应的还款信息
        QueryBuilder<CreditRepayment, String> crepQB = dbHelper.getCreditRepaymentDao().queryBuilder();
        // Repayments of the cards found above.
        crepQB.distinct().join(cefaQB);
        db.execSQL(String.format("create table %s as %s", creditRepaymentTable, crepQB.prepareStatementString()));

        //Credit包含的提醒信息
        QueryBuilder<Remind, String> crQB = dbHelper.getRemindDao().queryBuilder();
        // Reminders attached to those cards.
        crQB.distinct().join(cefaQB);
        db.execSQL(String.format("create table %s as %s", remindTable, crQB.prepareStatementString()));

        //查出所有流水关联的未删除的自动账
        QueryBuilder<AutoConfig, String> acQB = dbHelper.getAutoConfigDao().queryBuilder();
        acQB.distinct()
                .join("iconfigid", "cid", ucQB).where().ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", autoAccountTable, acQB.prepareStatementString()));

        //查出所有流水对应的未删除的loan
        QueryBuilder<LoanOwed, String> loanQB = dbHelper.getLoanOwedDao().queryBuilder();
        // Loans whose loanid equals a copied charge's cid, skipping operatortype 2; the loan query
        // is reused just below.
        loanQB.distinct().join("loanid", "cid", ucQB).where().ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", loanTable, loanQB.prepareStatementString()));

        //获取Loan对应的提醒，不用判断是否被删除
        QueryBuilder<Remind, String> cloanQB = dbHelper.getRemindDao().queryBuilder();
        // Loan reminders are read into memory and, when there are any, appended to tmp_remind
        // through a DAO bound to it. That table then holds both card and loan reminders.
        List<Remind> reminders = cloanQB.distinct().join(loanQB).query();
        if (reminders.size() > 0) {
            Dao<Remind, String> remindTmpDao = getTmpTableDao(Remind.class, remindTable);
            remindTmpDao.create(reminders);
        }

        return resultCount;
    }

    /**
     * Runs mergeTmpDataIntoTables inside one transaction, so either all merged rows are written or
     * an exception rolls them back and reaches onError.
     */
    private Observable<Integer> mergeTmpDataRx(final Context context, final User loginUser, final long uploadVer) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    subscriber.onNext(TransactionManager.callInTransaction(DBHelper.getInstance
                                    (context).getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    return mergeTmpDataIntoTables(context, loginUser, uploadVer);
                                }
                            }));

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    /**
     * 合并临时表中的数据到实际的表中去，需要注意版本号
     *
     * @param context   上下文
     * @param loginUser 登陆用户
     * @return 合并的数据数
     */
    private int mergeTmpDataIntoTables(Context context, User loginUser, long uploadVer) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        int resultCount = 0;

        // Holds the name of the tmp table being counted; each block assigns it inline while
        // fetching that table's DAO.
        String tmpTableName = null;
        //添加remind,如果remind已经存在了，就更新对应的loan和credit的cremindid
        Dao<Remind, String> remindTmpDao = getTmpTableDao(Remind.class, tmpTableName = remindTable);
        // The row count is taken once; rows are then read one at a time by offset.
        long count = remindTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
            // The builder is reused across rows; where() starts a fresh clause on each call, so no
            // condition carries over from the previous row.
            QueryBuilder<Remind, String> queryBuilder = remindDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                // Fetches row i with limit 1 offset i.
                Remind remind = remindTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // An existing reminder matches on owner, type and name, and and(3) joins the three
                // tests.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("itype", remind.getType()).eq("cremindname", remind.getName()).and(3);
                Remind remindExt = queryBuilder.queryForFirst();
                String newRemindId;
                if (remindExt == null) {//新建
                    newRemindId = UUID.randomUUID().toString();
                } else {//替换
                    newRemindId = remindExt.getRemindId();
                }
                //更新关联的Credit和Loan的cremindid
                updateReferences("bk_user_remind", remind.getRemindId(), newRemindId);

                // Only unmatched reminders are inserted, with the new id, the logged-in owner and
                // the merge version. A matched one is reused through the renamed references.
                if (remindExt == null) {
                    remind.setRemindId(newRemindId);
                    remind.setUser(loginUser);
                    remind.setVersion(uploadVer);
                    // create returns the number of inserted rows, which is added to the merge
                    // count.
                    resultCount += remindDao.create(remind);
                }
            }
        }

        Dao<Member, String> memberTmpDao = getTmpTableDao(Member.class, tmpTableName = memberTable);
        count = memberTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {//处理成员
            Dao<Member, String> memberDao = dbHelper.getMemberDao();
            QueryBuilder<Member, String> queryBuilder = memberDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                Member tmpMember = memberTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Members match on owner and name only.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("cname", tmpMember.getName()).and(2);

                Member member = queryBuilder.queryForFirst();
                String newMemberId;
                // No match means a new id; with a match the existing member's id is reused.
                if (member == null) {
                    newMemberId = UUID.randomUUID().toString();
                } else {
                    newMemberId = member.getMemberId();
                }

                //更新关联表
                updateReferences("bk_member", tmpMember.getMemberId(), newMemberId);

                // Only a new member is inserted; with a match, the tmp member charges already
                // point to the existing member.
                if (member == null) {
                    tmpMember.setMemberId(newMemberId);
                    tmpMember.setUser(loginUser);
                    tmpMember.setVersion(uploadVer);

                    resultCount += memberDao.create(tmpMember);
                }
            }
        }

        Dao<BooksType, String> booksTypeTmpDao = getTmpTableDao(BooksType.class, tmpTableName = booksTypeTable);
        count = booksTypeTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {//处理账本信息
            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
            QueryBuilder<BooksType, String> queryBuilder = booksTypeDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                BooksType booksType = booksTypeTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Books match on owner and name.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("cbooksname", booksType.getName()).and(2);

                BooksType extBooksType = queryBuilder.queryForFirst();
                String newBooksId;
                if (extBooksType == null) {
                    newBooksId = UUID.randomUUID().toString();
                } else {
                    newBooksId = extBooksType.getBooksId();
                }
                //更新关联的账本id
                updateReferences("bk_books_type", booksType.getBooksId(), newBooksId);

                // A new book is inserted under the new id with the logged-in owner and merge
                // version.
                if (extBooksType == null) {
                    booksType.setUser(loginUser);
                    booksType.setVersion(uploadVer);
                    booksType.setBooksId(newBooksId);

                    resultCount += booksTypeDao.create(booksType);
                } else {
                    //账本已经存在，删除临时表中该账本的系统类别user_bill
                    Dao<UserBill, String> tmpNewBillDao = getTmpTableDao(UserBill.class, tmpTableName = userBillTable);
                    DeleteBuilder<UserBill, String> deleteBuilder = tmpNewBillDao.deleteBuilder();
                    deleteBuilder.where().eq("cbooksid", newBooksId).raw("length(cbillid) < 10").and(2);
                    deleteBuilder.delete();
                }
            }
        }

        Dao<BillType, String> billTypeTmpDao = getTmpTableDao(BillType.class, tmpTableName = billTypeTable);
        //添加BillType
        count = billTypeTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {//处理收支类别
            Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
            for (long i = 0; i < count; i++) {
                BillType billType = billTypeTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // A type id shorter than 10 characters is only logged; the type still gets a new
                // id below.
                if (billType.getId().length() < 10) {
                    logger.d("add system billType!");
                }

                //每个自定义类别都使用新的id
                String newBillTypeId = UUID.randomUUID().toString();
                //更新关联的类别id
                updateReferences("bk_bill_type", billType.getId(), newBillTypeId);

                // Every copied bill type is inserted as a new record with operation type 0; none
                // is matched against the user's existing types.
                billType.setId(newBillTypeId);
                billType.setVersion(uploadVer);
                billType.setOperationType(0);
                resultCount += billTypeDao.create(billType);
            }
        }

        Dao<UserBill, String> userBillTmpDao = getTmpTableDao(UserBill.class, tmpTableName = userBillTable);
        count = userBillTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {//处理万用账本
            // Every user bill added in this block takes this one value, the largest iorder the
            // user already has.
            int iorder = (int) dbHelper.getUserBillDao().queryRawValue
                    ("select max(iorder) from bk_user_bill ub where cuserid = ?", loginUser.getUserId());

            Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
            QueryBuilder<UserBill, String> queryBuilder = userBillDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                UserBill userBill = userBillTmpDao.queryBuilder().limit(1L)
                        .offset(i).queryForFirst();
                // A user bill matches on bill type, book and owner; the earlier blocks have
                // already rewritten the bill type and book ids.
                queryBuilder.where().eq("cbillid", userBill.getBillType().getId())
                        .eq("cbooksid", userBill.getBooksId())
                        .eq("cuserid", loginUser.getUserId()).and(3);

                // Only missing user bills are inserted, keeping their tmp id, with state 1,
                // operation type 1 and the order read above.
                if (queryBuilder.queryForFirst() == null) {//不存在
                    userBill.setId(userBill.getId());
                    userBill.setUser(loginUser);
                    userBill.setVersion(uploadVer);
                    userBill.setState(1);
                    userBill.setOrder(iorder);
                    userBill.setOperationType(1);
                    resultCount += userBillDao.create(userBill);
                }
            }
        }

        //添加fund账户
        Dao<FundAccount, String> fundInfoTmpDao = getTmpTableDao(FundAccount.class, tmpTableName = fundInfoTable);
        count = fundInfoTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<FundAccount, String> fundInfoDao = dbHelper.getFundAccountDao();
            QueryBuilder<FundAccount, String> queryBuilder = fundInfoDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                FundAccount fundAccount = fundInfoTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Accounts match on owner, parent and name.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("cparent", fundAccount.getParent())
                        .eq("cacctname", fundAccount.getAccountName()).and(3);

                FundAccount fundAccountEx = queryBuilder.queryForFirst();
                String fundId;
                if (fundAccountEx == null) {
                    fundId = UUID.randomUUID().toString();
                } else {
                    fundId = fundAccountEx.getFundId();
                }

                //更新关联的资金账户表
                updateReferences("bk_fund_info", fundAccount.getFundId(), fundId);

                // A new account is inserted under its new id; a matched one keeps its own data.
                if (fundAccountEx == null) {
                    fundAccount.setFundId(fundId);
                    fundAccount.setUser(loginUser);
                    fundAccount.setVersion(uploadVer);
                    resultCount += fundInfoDao.create(fundAccount);
                } else {
                    //账户已经存在，删除临时表中对应的信用卡信息
                    Dao<CreditExtra, String> creditExtraDao = getTmpTableDao(CreditExtra.class, tmpTableName = creditTable);
                    // updateReferences has just set the tmp card and repayment card ids to fundId.
                    // Deleting them here by that value keeps the existing account's own card data
                    // from being overwritten.
                    creditExtraDao.deleteById(fundId);

                    //对应的还款记录也要删除
                    Dao<CreditRepayment, String> crDao = getTmpTableDao(CreditRepayment.class, tmpTableName = creditRepaymentTable);
                    DeleteBuilder<CreditRepayment, String> deleteBuilder = crDao.deleteBuilder();
                    deleteBuilder.where().eq("ccardid", fundId);
                    deleteBuilder.delete();
                }
            }
        }

        //添加CreditEx
        Dao<CreditExtra, String> creditExtraTmpDao = getTmpTableDao(CreditExtra.class, tmpTableName = creditTable);
        count = creditExtraTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<CreditExtra, String> creditInfoDao = dbHelper.getCreditDao();
            QueryBuilder<CreditExtra, String> queryBuilder = creditInfoDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                CreditExtra creditInfo = creditExtraTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // A card matches on owner and linked account id; a matched card is skipped.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("cfundid", creditInfo.getFundAccount().getFundId()).and(2);

                CreditExtra creditInfoExt = queryBuilder.queryForFirst();
                if (creditInfoExt == null) {
                    creditInfo.setUser(loginUser);
                    creditInfo.setVersion(uploadVer);
                    // Inserted cards get operation type 0 along with the logged-in owner and merge
                    // version.
                    creditInfo.setOperationType(0);

                    resultCount += creditInfoDao.create(creditInfo);
                }
            }
        }

        //添加CreditExRepayment
        Dao<CreditRepayment, String> creditRepaymentTmpDao =
                getTmpTableDao(CreditRepayment.class, tmpTableName = creditRepaymentTable);
        count = creditRepaymentTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> queryBuilder = creditRepaymentDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                CreditRepayment creditRepayment = creditRepaymentTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Repayments match on card id, instalment count, amount and apply date; the owner
                // is not part of the test.
                queryBuilder.where().eq("ccardid", creditRepayment.getCreditExtra().getCreditId())
                        .eq("iinstalmentcount", creditRepayment.getInstalmentCount())
                        .eq("repaymentmoney", creditRepayment.getRepaymentMoney())
                        .eq("capplydate", creditRepayment.getApplyDate()).and(4);

                CreditRepayment creditRepaymentExt = queryBuilder.queryForFirst();
                String newRepaymentId;
                if (creditRepaymentExt == null) {
                    newRepaymentId = UUID.randomUUID().toString();
                } else {
                    newRepaymentId = creditRepaymentExt.getRepaymentId();
                }

                //更新关联信息
                updateReferences("bk_credit_repayment", creditRepayment.getRepaymentId(), newRepaymentId);

                // A new repayment is inserted under its new id; charges of type 3 were already
                // pointed at that id.
                if (creditRepaymentExt == null) {
                    creditRepayment.setRepaymentId(newRepaymentId);
                    creditRepayment.setUser(loginUser);
                    creditRepayment.setVersion(uploadVer);
                    resultCount += creditRepaymentDao.create(creditRepayment);
                }
            }
        }

        //添加loan
        Dao<LoanOwed, String> loanTmpDao = getTmpTableDao(LoanOwed.class, tmpTableName = loanTable);
        count = loanTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            QueryBuilder<LoanOwed, String> queryBuilder = loanOwedDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                LoanOwed loanOwed = loanTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Loans match on owner, type and lender-or-borrower name.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("itype", loanOwed.getType())
                        .eq("lender", loanOwed.getLenderOrBorrower()).and(3);

                LoanOwed loanOwedExt = queryBuilder.queryForFirst();
                String newLoanId;
                if (loanOwedExt == null) {
                    newLoanId = UUID.randomUUID().toString();
                } else {
                    newLoanId = loanOwedExt.getLoanId();
                }

                //更新关联loan
                updateReferences("bk_loan", loanOwed.getLoanId(), newLoanId);

                // A new loan is inserted under its new id; its reminder and account references
                // were rewritten earlier.
                if (loanOwedExt == null) {
                    loanOwed.setLoanId(newLoanId);
                    loanOwed.setUser(loginUser);
                    loanOwed.setVersion(uploadVer);
                    resultCount += loanOwedDao.create(loanOwed);
                }
            }
        }

        //添加自动账
        Dao<AutoConfig, String> autoAccountTmpDao = getTmpTableDao(AutoConfig.class, tmpTableName = autoAccountTable);
        count = autoAccountTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<AutoConfig, String> autoAccountDao = dbHelper.getAutoConfigDao();
            QueryBuilder<AutoConfig, String> queryBuilder = autoAccountDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                AutoConfig autoConfig = autoAccountTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Automatic entries match on owner, bill type id, amount and type.
                queryBuilder.where().eq("cuserid", loginUser.getUserId())
                        .eq("ibillid", autoConfig.getBillType().getId())
                        .eq("imoney", autoConfig.getMoney())
                        .eq("itype", autoConfig.getType()).and(4);
                AutoConfig config = queryBuilder.queryForFirst();
                String newConfigId;
                if (config == null) {
                    newConfigId = UUID.randomUUID().toString();
                } else {
                    newConfigId = config.getConfigId();
                }

                //更新关联表
                updateReferences("bk_charge_period_config", autoConfig.getConfigId(), newConfigId);

                if (config == null) {
                    autoConfig.setConfigId(newConfigId);
                    autoConfig.setVersion(uploadVer);
                    autoConfig.setUser(loginUser);

                    Date date = autoConfig.getDate();
                    // A start date that is not in the future is replaced: today's date is passed
                    // through AppUtils.setToDayStart and moved one day ahead.
                    if (date.getTime() <= new Date().getTime()) {
                        Calendar calendar = Calendar.getInstance();
                        AppUtils.setToDayStart(calendar);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        autoConfig.setDate(calendar.getTime());
                    }

                    resultCount += autoAccountDao.create(autoConfig);
                }
            }
        }

        //添加用户流水
        Dao<UserCharge, String> userChargeTmpDao = getTmpTableDao(UserCharge.class, tmpTableName = userChargeTable);
        count = userChargeTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            QueryBuilder<UserCharge, String> uchargeQB = userChargeDao.queryBuilder();
            for (long i = 0; i < count; i++) {
                UserCharge userCharge = userChargeTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                UserCharge userChargeExt;
                // An automatic charge of type 1 with a config id matches only on date, type, owner
                // and that id. updateReferences has already rewritten the id to the merged
                // automatic entry's id.
                if (userCharge.getType() == 1 //自动记账
                        && !TextUtils.isEmpty(userCharge.getTypeId())) {
                    uchargeQB.where().eq("cbilldate", userCharge.getDate())
                            .eq("ichargetype", 1)
                            .eq("cid", userCharge.getTypeId())
                            .eq("cuserid", loginUser.getUserId()).and(4);
                    userChargeExt = uchargeQB.queryForFirst();
                } else {
                    // Other charges match on owner, date, amount and type, plus each of account,
                    // bill type, cid and book that is not null. For example, a charge with an
                    // account and a book but no bill type or cid ends with and(6).
                    Where<UserCharge, String> where = uchargeQB.where();
                    where.eq("cuserid", loginUser.getUserId())
                            .eq("cbilldate", userCharge.getDate())
                            .eq("imoney", userCharge.getMoney())
                            .eq("ichargetype", userCharge.getType());//必备字段

                    int andCount = 4;
                    if (userCharge.getFundAccount() != null) {
                        where.eq("ifunsid", userCharge.getFundAccount());
                        ++andCount;
                    }

                    if (userCharge.getBillType() != null) {
                        where.eq("ibillid", userCharge.getBillType());
                        ++andCount;
                    }

                    if (userCharge.getTypeId() != null) {
                        where.eq("cid", userCharge.getTypeId());
                        ++andCount;
                    }

                    if (userCharge.getBooksId() != null) {
                        where.eq("cbooksid", userCharge.getBooksId());
                        ++andCount;
                    }

                    where.and(andCount);
                    userChargeExt = uchargeQB.queryForFirst();
                }

                String newChargeId;
                // No match gives a new id; a match reuses the existing charge's id.
                if (userChargeExt == null) {
                    newChargeId = UUID.randomUUID().toString();
                } else {
                    newChargeId = userChargeExt.getChargeId();
                }

                //更新关联的流水表
                updateReferences("bk_user_charge", userCharge.getChargeId(), newChargeId);

                // Only unmatched charges are inserted. A matched charge is not copied, and its
                // member charges already point to the existing one.
                if (userChargeExt == null) {
                    userCharge.setUser(loginUser);
                    userCharge.setVersion(uploadVer);
                    userCharge.setChargeId(newChargeId);
                    resultCount += userChargeDao.create(userCharge);
                }
            }
        }

        //添加成员流水
        Dao<MemberCharge, String> memberChargeTmpDao = getTmpTableDao(MemberCharge.class, tmpTableName = memberChargeTable);
        count = memberChargeTmpDao.queryRawValue("select count(1) from " + tmpTableName);
        if (count > 0) {
            Dao<MemberCharge, String> memberChargeDao = dbHelper.getMemberChargeDao();
            for (long i = 0; i < count; i++) {
                MemberCharge memberCharge = memberChargeTmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                memberCharge.setId(memberCharge.getId());
                memberCharge.setVersion(uploadVer);
                // createIfNotExists inserts only when the id is not already present, yet
                // resultCount grows for every tmp row whether or not it was inserted.
                memberChargeDao.createIfNotExists(memberCharge);
                ++resultCount;
            }
        }

        // The total is the sum of inserted rows plus every member-charge row; mergeNoLoginUserData
        // uses it to decide whether to request a charge refresh.
        return resultCount;
    }

    //更新关联表中的关联信息
    private void updateReferences(String tableName, String oldValue, String newValue) throws SQLException {
        // Dispatches on the real table name and rewrites oldValue to newValue in every tmp table
        // that stores that kind of id; only tmp tables change here. The tmp reminder itself is
        // renamed first, then the cards and loans pointing at it.
        if ("bk_user_remind".equals(tableName)) { //reminder被替换了，就更换对应的loan和Credit的提醒

            //更新临时提醒表
            Dao<Remind, ?> tmpRemindDao = getTmpTableDao(Remind.class, remindTable);
            UpdateBuilder updateBuilder = tmpRemindDao.updateBuilder();
            updateBuilder.updateColumnValue("cremindid", newValue);
            updateBuilder.where().eq("cremindid", oldValue);
            updateBuilder.update();


            Dao<CreditExtra, ?> tmpCreditDao = getTmpTableDao(CreditExtra.class, creditTable);
            updateBuilder = tmpCreditDao.updateBuilder();
            updateBuilder.updateColumnValue("cremindid", newValue);
            updateBuilder.where().eq("cremindid", oldValue);
            updateBuilder.update();

            //更新loan的提醒的id
            Dao<LoanOwed, ?> tmpLoanDao = getTmpTableDao(LoanOwed.class, loanTable);
            updateBuilder = tmpLoanDao.updateBuilder();
            updateBuilder.updateColumnValue("cremindid", newValue);
            updateBuilder.where().eq("cremindid", oldValue);
            updateBuilder.update();
        } else if ("bk_member".equals(tableName)) { //更新成员

            // The tmp member is renamed, then its member charges and any automatic entries listing
            // it.
            Dao<Member, ?> tmpMemberDao = getTmpTableDao(Member.class, memberTable);
            UpdateBuilder updateBuilder = tmpMemberDao.updateBuilder();
            updateBuilder.updateColumnValue("cmemberid", newValue);
            updateBuilder.where().eq("cmemberid", oldValue);
            updateBuilder.update();

            //搜索mcharge表中的成员id并替换
            Dao<MemberCharge, ?> memberChargeDao = getTmpTableDao(MemberCharge.class, memberChargeTable);
            updateBuilder = memberChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("cmemberid", newValue);
            updateBuilder.where().eq("cmemberid", oldValue);
            updateBuilder.update();


            //收支自动记账，要更换
            Dao<AutoConfig, ?> autoConfigDao = getTmpTableDao(AutoConfig.class, autoAccountTable);
            QueryBuilder<AutoConfig, ?> autoConfigQueryBuilder = autoConfigDao.queryBuilder();
            // Member ids are stored together in one text column, so rows are found with a
            // substring LIKE and the id is replaced inside the string, one row at a time.
            autoConfigQueryBuilder.where().like("cmemberids", "%" + oldValue + "%");
            List<AutoConfig> autoConfigs = autoConfigQueryBuilder.query();
            for (AutoConfig autoConfig : autoConfigs) {
                String memberIds = autoConfig.getMemberIds();
                memberIds = memberIds.replace(oldValue, newValue);
                autoConfig.setMemberIds(memberIds);
                autoConfigDao.update(autoConfig);
            }
        } else if ("bk_bill_type".equals(tableName)) { //更新收支类别

            // The tmp bill type is renamed, then the charges, automatic entries and user bills
            // that point at it.
            Dao<BillType, ?> billTypeDao = getTmpTableDao(BillType.class, billTypeTable);
            UpdateBuilder updateBuilder = billTypeDao.updateBuilder();
            updateBuilder.updateColumnValue("id", newValue);
            updateBuilder.where().eq("id", oldValue);
            updateBuilder.update();


            //流水表更新
            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            updateBuilder = userChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("ibillid", newValue);
            updateBuilder.where().eq("ibillid", oldValue);
            updateBuilder.update();

            //自动记账表更新
            Dao<AutoConfig, ?> autoConfigDao = getTmpTableDao(AutoConfig.class, autoAccountTable);
            updateBuilder = autoConfigDao.updateBuilder();
            updateBuilder.updateColumnValue("ibillid", newValue);
            updateBuilder.where().eq("ibillid", oldValue);
            updateBuilder.update();

            //万用账本id更新
            Dao<UserBill, ?> userBillDao = getTmpTableDao(UserBill.class, userBillTable);
            updateBuilder = userBillDao.updateBuilder();
            updateBuilder.updateColumnValue("cbillid", newValue);
            updateBuilder.where().eq("cbillid", oldValue);
            updateBuilder.update();

        } else if ("bk_fund_info".equals(tableName)) { //更新资金账户
            //更新资金账户id
            Dao<FundAccount, ?> fundInfoDao = getTmpTableDao(FundAccount.class, fundInfoTable);
            // The tmp account is renamed, then charges, automatic entries, cards, repayments and
            // the loans' account columns.
            UpdateBuilder updateBuilder = fundInfoDao.updateBuilder();
            updateBuilder.updateColumnValue("cfundid", newValue);
            updateBuilder.where().eq("cfundid", oldValue);
            updateBuilder.update();

            //更新流水中的资金账户
            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            updateBuilder = userChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("ifunsid", newValue);
            updateBuilder.where().eq("ifunsid", oldValue);
            updateBuilder.update();

            //自动记账表账户id更新
            Dao<AutoConfig, ?> autoConfigDao = getTmpTableDao(AutoConfig.class, autoAccountTable);
            updateBuilder = autoConfigDao.updateBuilder();
            updateBuilder.updateColumnValue("ifunsid", newValue);
            updateBuilder.where().eq("ifunsid", oldValue);
            updateBuilder.update();

            //信用卡自身账户id更新
            //信用卡id更新
            Dao<CreditExtra, ?> credDao = getTmpTableDao(CreditExtra.class, creditTable);
            updateBuilder = credDao.updateBuilder();
            // The update filters on ccardid but sets both columns. A card row whose card id equals
            // the old account id ends up with both ids set to the new account id.
            updateBuilder.updateColumnValue("cfundid", newValue);
            updateBuilder.updateColumnValue("ccardid", newValue);
            updateBuilder.where().eq("ccardid", oldValue);
            updateBuilder.update();

            //信用卡对应的还款
            Dao<CreditRepayment, ?> creRepayDao = getTmpTableDao(CreditRepayment.class, creditRepaymentTable);
            updateBuilder = creRepayDao.updateBuilder();
            updateBuilder.updateColumnValue("ccardid", newValue);
            updateBuilder.where().eq("ccardid", oldValue);
            updateBuilder.update();

            //借贷目标账户的id更新
            Dao<LoanOwed, ?> loanDao = getTmpTableDao(LoanOwed.class, loanTable);
            updateBuilder = loanDao.updateBuilder();
            updateBuilder.updateColumnValue("ctargetfundid", newValue);
            updateBuilder.where().eq("ctargetfundid", oldValue);
            updateBuilder.update();

            // reset clears the previous column and where clause, so the same builder can update
            // cetarget and then cthefundid on the tmp loans.
            updateBuilder.reset();
            updateBuilder.updateColumnValue("cetarget", newValue);
            updateBuilder.where().eq("cetarget", oldValue);
            updateBuilder.update();

            //借贷账户更新
            updateBuilder.reset();
            updateBuilder.updateColumnValue("cthefundid", newValue);
            updateBuilder.where().eq("cthefundid", oldValue);
            updateBuilder.update();

        } else if ("bk_user_credit".equals(tableName)) { //信用卡，不需要处理
        } else if ("bk_books_type".equals(tableName)) { //更新账本

            // The tmp book is renamed, then the charges, automatic entries and user bills in it.
            Dao<BooksType, ?> booksTypeDao = getTmpTableDao(BooksType.class, booksTypeTable);
            UpdateBuilder updateBuilder = booksTypeDao.updateBuilder();
            updateBuilder.updateColumnValue("cbooksid", newValue);
            updateBuilder.where().eq("cbooksid", oldValue);
            updateBuilder.update();

            //更新流水表
            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            updateBuilder = userChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("cbooksid", newValue);
            updateBuilder.where().eq("cbooksid", oldValue);
            updateBuilder.update();

            //更新自动记账表
            Dao<AutoConfig, ?> autoConfigDao = getTmpTableDao(AutoConfig.class, autoAccountTable);
            updateBuilder = autoConfigDao.updateBuilder();
            updateBuilder.updateColumnValue("cbooksid", newValue);
            updateBuilder.where().eq("cbooksid", oldValue);
            updateBuilder.update();

            //更新万用账本表
            Dao<UserBill, ?> userBillDao = getTmpTableDao(UserBill.class, userBillTable);
            updateBuilder = userBillDao.updateBuilder();
            updateBuilder.updateColumnValue("cbooksid", newValue);
            updateBuilder.where().eq("cbooksid", oldValue);
            updateBuilder.update();
        } else if ("bk_loan".equals(tableName)) { //loan更换
            // The tmp loan is renamed, then the charges that point at it.
            Dao<LoanOwed, ?> loanDao = getTmpTableDao(LoanOwed.class, loanTable);
            UpdateBuilder updateBuilder = loanDao.updateBuilder();
            updateBuilder.updateColumnValue("loanid", newValue);
            updateBuilder.where().eq("loanid", oldValue);
            updateBuilder.update();

            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            updateBuilder = userChargeDao.updateBuilder();
            // cid holds a different kind of id depending on ichargetype: 2 for loans, 1 for
            // automatic entries and 3 for repayments. Each rename is therefore limited to its own
            // type.
            updateBuilder.updateColumnValue("cid", newValue);
            updateBuilder.where().eq("cid", oldValue)
                    .eq("ichargetype", 2)
                    .and(2);
            updateBuilder.update();
        } else if ("bk_charge_period_config".equals(tableName)) { //自动账
            // The tmp automatic entry is renamed, then the type 1 charges generated from it.
            Dao<AutoConfig, ?> autoConfigDao = getTmpTableDao(AutoConfig.class, autoAccountTable);
            UpdateBuilder updateBuilder = autoConfigDao.updateBuilder();
            updateBuilder.updateColumnValue("iconfigid", newValue);
            updateBuilder.where().eq("iconfigid", oldValue);
            updateBuilder.update();

            Dao<UserCharge, ?> chargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            updateBuilder = chargeDao.updateBuilder();
            updateBuilder.updateColumnValue("cid", newValue);
            updateBuilder.where().eq("cid", oldValue)
                    .eq("ichargetype", 1)
                    .and(2);
            updateBuilder.update();
        } else if ("bk_user_charge".equals(tableName)) { //流水更换

            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            UpdateBuilder updateBuilder = userChargeDao.updateBuilder();
            // Renaming the tmp charge and its member charges together keeps them linked to the
            // charge that is kept or created.
            updateBuilder.updateColumnValue("ichargeid", newValue);
            updateBuilder.where().eq("ichargeid", oldValue);
            updateBuilder.update();

            Dao<MemberCharge, ?> memCharDao = getTmpTableDao(MemberCharge.class, memberChargeTable);
            updateBuilder = memCharDao.updateBuilder();
            updateBuilder.updateColumnValue("ichargeid", newValue);
            updateBuilder.where().eq("ichargeid", oldValue);
            updateBuilder.update();
        } else if ("bk_credit_repayment".equals(tableName)) { //信用卡还款
            // Repayment charges, type 3, follow the repayment's new id; the repayment row itself
            // is renamed when it is inserted.
            Dao<UserCharge, ?> userChargeDao = getTmpTableDao(UserCharge.class, userChargeTable);
            UpdateBuilder updateBuilder = userChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("cid", newValue);
            updateBuilder.where().eq("cid", oldValue)
                    .eq("ichargetype", 3)
                    .and(2);
            updateBuilder.update();
        }
    }

    //获取临时表的dao，按表名缓存
    private <D extends Dao<T, ?>, T> D getTmpTableDao(Class<T> clazz, String tmpTable) {
        // The map is created on first use. Its key is the tmp table name alone, so each name must
        // always be requested with the same entity class.
        if (tmpTableDaos == null) {
            tmpTableDaos = new HashMap<>();
        }
        TmpTableDao dao = tmpTableDaos.get(tmpTable);
        if (dao == null) {
            try {
                // A missing DAO is built on the shared connection source and cached. A failure
                // becomes a RuntimeException; inside a transaction callable it aborts the
                // transaction and reaches onError.
                dao = new TmpTableDao<>(DBHelper.getInstance(appContext).getConnectionSource(), clazz, tmpTable);
                tmpTableDaos.put(tmpTable, dao);
            } catch (Exception ex) {
                logger.d("getTmpTableDao failed!", ex);
                throw new RuntimeException("could not create tmp table dao", ex);
            }
        }
        // Unchecked cast to the DAO type the caller asks for.
        return (D) dao;
    }

    /**
     * Every tmp table name, read by dropTmpTables; a tmp table missing from this array is not
     * dropped.
     */
    private static final String[] tables = {userChargeTable, userBillTable, billTypeTable, fundInfoTable,
            autoAccountTable, booksTypeTable, memberTable, memberChargeTable, remindTable, creditTable,
            loanTable, creditRepaymentTable};


    /**
     * ORMLite DAO that reads and writes a tmp table instead of the entity's own table, using the
     * entity class's field definitions under the tmp table name.
     */
    private static final class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {
        /**
         * Per-thread list of DAOs whose initialize is in progress, so a nested initialization
         * triggered while wiring fields is finished by the outermost call.
         */
        private static final ThreadLocal<List<BaseDaoImpl<?, ?>>> initializingDaos = new ThreadLocal<List<BaseDaoImpl<?, ?>>>() {
            @Override
            protected List<BaseDaoImpl<?, ?>> initialValue() {
                return this.createDaoList();
            }

            protected List<BaseDaoImpl<?, ?>> createDaoList() {
                return new ArrayList<>();
            }
        };

        TmpTableDao(ConnectionSource source, Class<T> clazz, String tmpTable) throws
                SQLException {
            // A null field-config list makes the table config take the fields from the class;
            // BaseDaoImpl's constructor calls initialize when given a connection source.
            super(source, new DatabaseTableConfig<>(clazz, tmpTable, null));
        }

        /**
         * Runs the full prepared query and returns its first row or null; callers add limit(1), so
         * at most one row is read.
         */
        @Override
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            List<T> results = this.query(preparedQuery);
            if (results != null && results.size() > 0) {
                return results.get(0);
            }
            return null;
        }

        /**
         * Left empty, so DAO calls skip the check that initialization has completed.
         */
        @Override
        protected void checkForInitialized() {
        }

        @Override
        public void initialize() throws SQLException {
            // Sets up the database type, the table info built from the tmp table config and the
            // statement executor, in that order, because each one needs the one before it.
            databaseType = connectionSource.getDatabaseType();
            if (databaseType == null) {
                throw new IllegalStateException("connectionSource is getting a null DatabaseType in "
                        + getClass().getSimpleName());
            }

            if (tableConfig == null) {
                tableInfo = new TableInfo<T, ID>(connectionSource, this, dataClass);
            } else {
                // Field types are read from the class into the tmp table config before TableInfo
                // is built from it.
                tableConfig.extractFieldTypes(connectionSource);
                tableInfo = new TableInfo<T, ID>(databaseType, this, tableConfig);
            }

            statementExecutor = new StatementExecutor<T, ID>(databaseType, tableInfo, this);

            // Each DAO adds itself; a nested call returns after this and leaves field wiring to
            // the outermost call.
            List<BaseDaoImpl<?, ?>> daoConfigList = initializingDaos.get();

            // add ourselves to the list
            daoConfigList.add(this);

            // if we are not the top call then just return
            if (daoConfigList.size() > 1) {
                return;
            }

            try {
                // we are the top level call, iterate through our configs and complete the configuration
                for (int i = 0; i < daoConfigList.size(); i++) {
                    // Only this method adds to the list, so every entry is a TmpTableDao.
                    TmpTableDao<?, ?> daoConfig = (TmpTableDao<?, ?>) daoConfigList.get(i);
                    FieldType[] fieldTypes = daoConfig.getTableInfo().getFieldTypes();
                    for (FieldType fieldType : fieldTypes) {
                        // Links each field type to DAO information for the data class, such as the
                        // DAOs behind foreign fields.
                        fieldType.configDaoInformation(connectionSource, daoConfig.getDataClass());
                    }
                }
            } finally {
                // we've reached the end of the list of daos for initializing
                daoConfigList.clear();
                // The list is cleared and the thread-local removed even on failure, so the next
                // initialization on this thread starts as a top-level call.
                initializingDaos.remove();
            }
        }
    }
}
