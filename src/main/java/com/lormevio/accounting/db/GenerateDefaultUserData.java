/*
 * Seeds a new user's default rows in the local ORMLite database and runs one-off data upgrades
 * between schema versions. For a new user, addDefaultData reads the current version, adds one, and
 * writes bill-type links, fund accounts, a default book, members and reminders inside one
 * transaction. The upgradeVn methods and the fix and check helpers each rewrite existing rows,
 * mostly through raw SQL or query builders; many first take a version from the base repository's
 * observable and stamp it on the rows they change. Row ids follow one scheme: the user id alone
 * names the default book, and the user id plus '-N' names derived books, accounts, members and
 * reminders, so every method that pairs bills with books rebuilds ids the same way. Per-user
 * upgrades walk the users emitted by getAllUserIds.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.RegexUtil;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every method is static and keeps no state of its own; all shared state lives in the database
 * reached through DBHelper and in the versions the base repository hands out.
 */
public class GenerateDefaultUserData {

    /**
     * Returns the total rows added for a new user, or 0 if the version observable has not emitted
     * by the time subscribe returns. All five seeding steps share one version, one above the
     * current one, and run in a single ORMLite transaction, so an exception that reaches call
     * rolls every insert back.
     */
    public static int addDefaultData(final Context context, final User user) throws Exception {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The mapped function cannot return into call, so the count is passed out through
                // this holder.
                final AtomicInteger res = new AtomicInteger();
                // map receives the version from getCurrentVersion and turns it into the insert
                // count.
                RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(context, user.getUserId()).map(new Func1<Long,
                        Integer>() {

                    @Override
                    public Integer call(Long aLong) {
                        // Every row written below uses the next version; a current version of 41
                        // writes 42.
                        aLong++;
                        try {
                            int count = 0;
                            // Bill links for parent type '0' point at book id userId, the id
                            // addDefaultBooksType gives the default book two steps later; both
                            // writes sit in the same transaction.
                            count += addDefaultUserBillData(dbHelper, user, aLong);
                            count += addDefaultUserAccountData(dbHelper, user, aLong);
                            count += addDefaultBooksType(dbHelper, user, aLong);
                            count += addDefaultMember(dbHelper, user, aLong);
                            count += addDefaultRemind(dbHelper, user, aLong);
                            res.getAndAdd(count);
                            return count;
                        } catch (Exception e) {
                            // Wrapped so the checked exception can leave the Func1; it then
                            // travels as an error through the observable.
                            throw new RuntimeException(e);
                        }
                    }
                }).subscribe();
                return res.get();
            }
        });
    }

    /**
     * Writes the reminder with id userId-0 by plain create, then the two extra reminders; returns
     * create's row count plus the fixed 2 from add260ExtraRemind.
     */
    private static Integer addDefaultRemind(DBHelper dbHelper, User user, long version) throws SQLException {
        int count = 0;
        Remind remind = new Remind(user.getUserId() + "-0");
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("精打细算，有吃有穿，小主快来记账啦～");
        // The start time is today at 20:00:00 in the default time zone; milliseconds are not
        // reset, so they keep the current clock's value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        remind.setStartDate(calendar.getTime());
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUser(user);
        remind.setVersion(version);
        // Plain create inserts unconditionally; unlike the two extra reminders there is no
        // existence check here.
        count += dbHelper.getRemindDao().create(remind);
        count += add260ExtraRemind(dbHelper, user.getUserId(), version);
        return count;
    }

    /**
     * Adds reminders userId-1 and userId-2 with createIfNotExists, so rerunning for the same user
     * leaves existing rows alone; the return value is always 2, whether or not anything was
     * inserted.
     */
    private static int add260ExtraRemind(DBHelper dbHelper, String userId, long version) throws SQLException {
        Remind remind1 = new Remind(userId + "-1");
        remind1.setCycle(0);
        remind1.setState(0);
        remind1.setType(1);
        remind1.setName("来记账咯，money money go my home");
        // The calendar is computed once and read for both reminders, so they share one start time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        remind1.setStartDate(calendar.getTime());
        remind1.setOperationType(0);
        remind1.setUpdateTime(new Date());
        // A User built from the id alone is enough here, since only userId is known to this
        // method.
        remind1.setUser(new User(userId));
        remind1.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind1);
        Remind remind2 = new Remind(userId + "-2");
        remind2.setCycle(0);
        remind2.setState(0);
        remind2.setType(1);
        remind2.setName("记的是账，理的是生活，继续坚持");
        remind2.setStartDate(calendar.getTime());
        remind2.setOperationType(0);
        remind2.setUpdateTime(new Date());
        remind2.setUser(new User(userId));
        remind2.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind2);
        return 2;
    }

    /**
     * Backfills the two extra reminders for every user row lacking a reminder whose id is the user
     * id plus '-1'. Each user's version comes from the synchronous queryCurrentVersion and is used
     * as is, without adding one.
     */
    public static int add260ExtraRemindForAllUser(Context context) throws SQLException {
        int count = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        GenericRawResults<String[]> results = dbHelper.getUserDao().queryRaw("select * from bk_user where cuserid not in (select cuserid from bk_user_remind where cremindid = cuserid || '-1')");
        for (String[] data : results.getResults()) {
            // data[0] is read as the user id, so this relies on cuserid being the first column
            // that select * returns from bk_user.
            String userId = data[0];
            long version = RepositoryProvider.getInstance().getBaseRepository().queryCurrentVersion(context, userId);
            // Adds 2 per user; three matching users return 6.
            count += add260ExtraRemind(dbHelper, userId, version);
        }
        return count;
    }

    /**
     * Creates a single book and returns create's row count; the icon 'bk_moren' is also the value
     * upgradeV6 fills into books whose icon is null.
     */
    public static Integer addDefaultBooksType(DBHelper dbHelper, User user, long version) throws
            SQLException {
        int count = 0;
        Date date = new Date();
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        // The book's id equals the user id, the same value addDefaultUserBillData and
        // upgradeV8UserBill use as the default book id.
        BooksType createBooksType = new BooksType(user.getUserId(), "日常账本", "#fc6eac,#fb92bd",
                0, user, date, version, 0, "bk_moren", 0);
        count += booksTypeDao.create(createBooksType);
        return count;
    }

    /**
     * Creates seven fund accounts with ids userId-1 to userId-7 (the -7 account is created fifth)
     * under parent ids 1, 2, 3, 13, 14, 10 and 11, each with a gradient start and end color.
     */
    public static Integer addDefaultUserAccountData(DBHelper dbHelper, User user, long version)
            throws SQLException {
        int count = 0;
        Date date = new Date();
        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
        FundAccount fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-1",
                user, "1", "现金", "#fc7a60", "ft_cash", date, version, "", 0, 1, "#fc6eac", "#fb94be");
        count += fundAccountDao.create(fundAccountMoney);
        // Order comes from the running row count: the first account got 0, and if each create
        // returns 1 the later ones get 1 through 6 in creation order.
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-2",
                user, "2", "储蓄卡", "#b1c23e", "ft_chuxuka", date, version, "", count, 1, "#f96566", "#ff8989");
        count += fundAccountDao.create(fundAccountMoney);
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-3",
                user, "3", "信用卡", "#5a98de", "ft_creditcard", date, version, "", count, 1, "#7c91f8", "#9fb0fc");
        count += fundAccountDao.create(fundAccountMoney);
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-4",
                user, "13", "支付宝", "#fab059", "ft_zhifubao", date, version, "", count, 1, "#7fb4f1", "#8ddcf0");
        count += fundAccountDao.create(fundAccountMoney);
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-7",
                user, "14", "微信钱包", "#ef6161", "ft_weixin", date, version, "", count, 1, "#39d4da", "#7fe8e0");
        count += fundAccountDao.create(fundAccountMoney);
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-5",
                user, "10", "借出款", "#a883d8", "ft_jiechukuan", date, version, "", count, 1, "#55d696", "#9be2a1");
        count += fundAccountDao.create(fundAccountMoney);
        fundAccountMoney = generateFundAccountMoney(user.getUserId() + "-6",
                user, "11", "欠款", "#ef6161", "ft_qiankuan", date, version, "", count, 1, "#f9b656", "#f7cf70");
        count += fundAccountDao.create(fundAccountMoney);
        // Returns 7 when every create inserts one row.
        return count;
    }

    /**
     * Creates three members with ids userId-0, userId-1 and userId-2, all sharing one timestamp
     * and version.
     */
    public static Integer addDefaultMember(DBHelper dbHelper, User user, long version) throws SQLException {
        int count = 0;
        Date date = new Date();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();

        count += memberDao.create(new Member(user.getUserId() + "-0", "我", user, "#fc7a60", date, version, 0));
        count += memberDao.create(new Member(user.getUserId() + "-1", "爱人", user, "#b1c23e", date, version, 0));
        count += memberDao.create(new Member(user.getUserId() + "-2", "小宝宝", user, "#25b4dd", date, version, 0));
        return count;
    }

    /**
     * Builds, but does not save, an account whose parent is a new FundAccount holding only
     * parentId, so no parent row is read. This form sets no gradient colors; addV6UserFundAccount
     * uses it for the two accounts it backfills.
     */
    public static FundAccount generateFundAccountMoney(String fundId, User user, String parentId,
                                                       String name, String color, String iconName,
                                                       Date date, long version, String memo, int
                                                               order, int isdisplay) {
        FundAccount fundAccountMoney;
        FundAccount fund = new FundAccount();
        fund.setFundId(parentId);
        fundAccountMoney = new FundAccount(fundId, name, null, iconName,
                /*parent*/fund, user, color, isdisplay);
        fundAccountMoney.setOperationType(0);
        fundAccountMoney.setVersion(version);
        fundAccountMoney.setAccountMemo(memo);
        fundAccountMoney.setUpdateTime(date);
        fundAccountMoney.setOrder(order);
        fundAccountMoney.setIsDisplay(isdisplay);
        return fundAccountMoney;
    }

    /**
     * Same as the overload above, plus the gradient start and end colors passed to the
     * constructor; addDefaultUserAccountData uses this form.
     */
    public static FundAccount generateFundAccountMoney(String fundId, User user, String parentId,
                                                       String name, String color, String iconName,
                                                       Date date, long version, String memo, int
                                                               order, int isdisplay, String startColor, String endColor) {
        FundAccount fundAccountMoney;
        FundAccount fund = new FundAccount();
        fund.setFundId(parentId);
        fundAccountMoney = new FundAccount(fundId, name, null, iconName,
                /*parent*/fund, user, color, isdisplay, startColor, endColor);
        fundAccountMoney.setOperationType(0);
        fundAccountMoney.setVersion(version);
        fundAccountMoney.setAccountMemo(memo);
        fundAccountMoney.setUpdateTime(date);
        fundAccountMoney.setOrder(order);
        fundAccountMoney.setIsDisplay(isdisplay);
        return fundAccountMoney;
    }

    /**
     * Links every selectable bill type to the user's books. Each comma-separated entry of a bill
     * type's books type makes one UserBill: '0' maps to the default book id userId with the bill
     * type's own state, and any other N maps to userId-N with state 1. An empty books type counts
     * as '0'.
     */
    public static Integer addDefaultUserBillData(DBHelper dbHelper, User user, long version)
            throws SQLException {
        Integer result = 0;

        Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
        QueryBuilder<BillType, String> billBld = billTypeDao.queryBuilder();
        // and(2) joins the two preceding ne clauses, giving istate != 2 and icustom != '1'; rows
        // are then read in ascending iorder.
        billBld.where().ne("istate", 2).ne("icustom", "1").and(2);
        billBld.orderBy("iorder", true);
        List<BillType> billTypes = billBld.query();
        if (billTypes != null) {
            result = 0;
            Date date = new Date();
            Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
            String itemBooksId;
            int itemState;
            for (BillType bt : billTypes) {
                // Example: books type ' 0, 2 ' gives the rows (userId, bill type state) and
                // (userId-2, 1); trimming the whole string and each entry drops the spaces, and
                // empty entries such as the middle of ',,' are skipped.
                String booksTypes = TextUtils.isEmpty(bt.getBooksType()) ? "0" : bt.getBooksType();
                String[] bksarr = booksTypes.trim().split(",");
                for (String parentType : bksarr) {
                    parentType = parentType.trim();
                    if (!TextUtils.isEmpty(parentType)) {
                        itemBooksId = "0".equals(parentType) ? user.getUserId() : user.getUserId() + "-" + parentType;
                        itemState = "0".equals(parentType) ? bt.getState() : 1;
                        userBillDao.create(new UserBill(bt, user, itemBooksId, itemState, date,
                                version, 0));
                    }
                }
            }
            // The result counts bill types read, not UserBill rows created; a bill type listed
            // under three books still adds 1 here.
            result += billTypes.size();
        }
        return result;
    }

    /**
     * For each book id returned by the SQL held in the string resource, run with userId as its one
     * argument, loads the shared book and adds its bill links through addBookUserBill, using the
     * emitted version without adding one. Errors are only logged.
     */
    public static void checkAndGenerateShareBookUserBill(final Context context, final String userId) {
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(context, userId).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                // The try wraps the whole loop, so an exception on one book stops every book after
                // it.
                try {
                    String sql = context.getString(R.string.checkShareBookUserBillCount);
                    GenericRawResults<String[]> results = DBHelper.getInstance(context).getShareBooksDao()
                            .queryRaw(sql, userId);
                    List<String[]> list = results.getResults();
                    if (list.size() > 0) {
                        for (String[] rs : list) {
                            String booksId = rs[0];
                            // The book is reloaded by id so its own books id and parent type are
                            // passed on.
                            ShareBooks shareBooks = DBHelper.getInstance(context).getShareBooksDao().queryForId(booksId);
                            addBookUserBill(context, userId, shareBooks.getBooksId(), shareBooks.getParentType(), aLong);
                        }
                    }
                } catch (Exception e) {
                    new Logger().error("checkAndGenerateShareBookUserBill failed!", e);
                }
            }
        });
    }

    /**
     * Adds bill links for one book, skipping the book entirely if it already has any UserBill
     * whose cbillid is shorter than 10 characters. Only bill types whose books type list contains
     * parentType produce rows, all with this bookId; returns the rows created, 0 when skipped.
     */
    public static int addBookUserBill(Context context, String userId, String bookId, int parentType, long version) throws SQLException {
        int count = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        QueryBuilder<UserBill, String> existsBuilder = userBillDao.queryBuilder();
        existsBuilder.where().eq("cbooksid", bookId).raw("length(cbillid) < 10").and(2);
        // countOf runs a count query, so existing links are checked in the database, not in
        // memory.
        long c = existsBuilder.countOf();
        if (c > 0) {
            return count;
        }
        Dao<BillType, String> btDao = dbHelper.getBillTypeDao();
        QueryBuilder<BillType, String> btBuilder = btDao.queryBuilder();
        btBuilder.where().ne("istate", 2).ne("icustom", "1").and(2);
        btBuilder.orderBy("iorder", true);
        List<BillType> billTypes = btBuilder.query();
        if (billTypes == null) {
            return count;
        }
        Date now = new Date();
        // A User built from the id carries the owner for each new link.
        User user = new User(userId);
        for (BillType bt : billTypes) {
            String booksTypes = TextUtils.isEmpty(bt.getBooksType()) ? "0" : bt.getBooksType();
            String[] bksarr = booksTypes.trim().split(",");
            for (String bk : bksarr) {
                bk = bk.trim();
                // Each entry is parsed as an integer and compared with parentType; an entry that
                // is not a number throws NumberFormatException out of this method. Example: list
                // '0,3' with parentType 3 creates one row with state 1.
                if (!TextUtils.isEmpty(bk) && Integer.valueOf(bk) == parentType) {
                    // "0" is reached only when parentType is 0; every other matching book gets state
                    // 1.
                    int billitemstate = "0".equals(bk) ? bt.getState() : 1;
                    UserBill ub = new UserBill(bt, user, bookId, billitemstate, now, version, 0);
                    count += userBillDao.create(ub);
                }
            }
        }
        return count;
    }

    /**
     * 将版本3的用户账单信息升级到大于版本3
     */
    static int upgradeV3(Dao<UserBill, String> userBillDao) throws SQLException {
        // Finds every user with bill links but none with cbillid '2018' and gives each the fixed
        // block from addV3UserBillMsg; returns the total rows added, 0 when no such user exists.
        int count = 0;
        String sql = "select distinct ub.cuserid from bk_user_bill ub where ub.cuserid not in ( " +
                "select distinct cuserid from bk_user_bill where cbillid = '2018')";
        GenericRawResults<String[]> grs = userBillDao.queryRaw(sql);
        List<String[]> results = grs.getResults();
        if (results == null || results.size() == 0) {
            return count;
        }
        Date date = new Date();
        // One BillType and one date are shared by every user; addV3UserBillMsg resets the bill
        // type's id before each row.
        BillType bt = new BillType();
        for (String[] c : results) {
            String id = c[0];
            User user = new User(id);
            count += addV3UserBillMsg(userBillDao, user, date, bt);
        }
        return count;

    }

    /**
     * 添加版本3升级版本到大于版本3的账单信息
     */
    private static int addV3UserBillMsg(Dao<UserBill, String> userBillDao, User user,
                                        @Nullable Date date, @Nullable BillType bt) throws SQLException {
        // Adds a fixed block of bill links to the user's default book (book id equals user id)
        // unless a '2018' link already exists, then resyncs order, write date and version of the
        // user's active links from bk_bill_type. A null date or bill type is replaced with a new
        // one.
        int count = 0;
        if (bt == null) {
            bt = new BillType();
        }
        if (date == null) {
            date = new Date();
        }
        QueryBuilder<UserBill, String> ubqb = userBillDao.queryBuilder();
        Where<UserBill, String> ubw = ubqb.where();
        // The presence of bill id '2018' for this user is the only marker checked; if found,
        // nothing is written and 0 is returned.
        ubw.eq("cbillid", "2018").eq("cuserid", user.getUserId()).and(2);
        UserBill ub = ubw.queryForFirst();
        if (ub != null) {
            return count;
        }

        String userId = user.getUserId();
        // exp++ hands 2018 to the first row and 2019 to the second, then the loops pass i itself;
        // the total is 2 + 6 (2021 to 2026) + 9 (1034 to 1042) + 15 (1043 to 1057) = 32 rows.
        int exp = 2018;
        // setId returns the same BillType, and create runs right after each setId, so each row is
        // written with the id set just before it.
        ub = new UserBill(bt.setId("2018"), user, userId, 1, date, 1, 0, exp++);
        userBillDao.create(ub);
        count++;
        ub = new UserBill(bt.setId("2020"), user, userId, 1, date, 1, 0, exp++);
        userBillDao.create(ub);
        count++;
        // Ids 2021 to 2026 and 1043 to 1057 get state 0; 2018, 2020 and 1034 to 1042 get state 1.
        for (int i = 2021; i <= 2026; i++) {
            ub = new UserBill(bt.setId("" + i), user, userId, 0, date, 1, 0, i);
            userBillDao.create(ub);
            count++;
        }
        for (int i = 1034; i <= 1042; i++) {
            ub = new UserBill(bt.setId("" + i), user, userId, 1, date, 1, 0, i);
            userBillDao.create(ub);
            count++;
        }
        for (int i = 1043; i <= 1057; i++) {
            ub = new UserBill(bt.setId("" + i), user, userId, 0, date, 1, 0, i);
            userBillDao.create(ub);
            count++;
        }

        // For this user's rows with istate != 0 whose cbillid has a bill type, copies the bill
        // type's iorder, stamps the local time, sets iversion to one second past the latest
        // bk_sync time in milliseconds, and sets operatortype 1. Example: a latest time of 1000
        // seconds gives (1000 + 1) * 1000 = 1001000; with bk_sync empty, max is null and so is
        // iversion.
        String sql = "update bk_user_bill set iorder = (select bt.iorder from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) , cwritedate = (select strftime('%Y-%m-%d %H:%M:%f','now','localtime')), iversion = (select (strftime('%s', max(time)) + 1)* 1000 from bk_sync), operatortype=1 where exists (select * from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) ";
        // The user id binds twice: once in the iorder subquery and once in the exists filter.
        userBillDao.updateRaw(sql, user.getUserId(), user.getUserId());
        return count;
    }

    /**
     * Runs the fixed V3 block for one user; any failure is logged and yields 0, so a caller sees
     * the same result as for a user who already had the rows.
     */
    public static int checkUpdateV3(Context context, User user) {
        int count = 0;
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            count += addV3UserBillMsg(dbHelper.getUserBillDao(), user, new Date(), new BillType
                    ());
        } catch (Exception e) {
            new Logger().error("checkUpdateV3 user failed!", e);
        }
        return count;
    }

    /**
     * 将版本4的用户账单信息升级到大于版本4
     */
    static int upgradeV4(final DBHelper dbHelper) {
        // Moves charges whose book id is null, empty or '0' to the user's default book, and
        // budgets whose book id is null or empty likewise; the returned count covers only these
        // two updates. Then, per user, a default book is added and missing bill links are filled.
        // Any exception caught here resets the count to 0 even if updates already ran.
        int count = 0;
        try {
            String sql = "update bk_user_charge set cbooksid = bk_user_charge.cuserid " +
                    " where bk_user_charge.cbooksid is null or bk_user_charge.cbooksid = '' or bk_user_charge.cbooksid = '0' ";
            count += dbHelper.getUserChargeDao().updateRaw(sql);
            String updateBudgetSql = "update bk_user_budget set cbooksid = cuserid where cbooksid is null or cbooksid = ''";
            count += dbHelper.getBudgetDao().updateRaw(updateBudgetSql);
            // getAllUserIds emits on the subscribing thread, so users are handed to this action
            // here.
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), user.getUserId()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            try {
                                // The book is written at the version plus one;
                                // checkUpgradeV8UserBill then adds links for any of the user's
                                // books that has none, which can include the one just created.
                                addDefaultBooksType(dbHelper, user, aLong + 1);
                                checkUpgradeV8UserBill(dbHelper, user);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            new Logger().error("upgradeV4 failed!", e);
            count = 0;
        }
        return count;
    }

    /**
     * Per user, adds the three default members and starts assigning default members to older
     * charges; the latter is subscribed on the worker scheduler, so it may finish after this
     * method returns and reports only through the log.
     */
    static void upgradeV5(final DBHelper dbHelper) {
        try {
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), user.getUserId()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            try {
                                // Members are written at the version plus one.
                                addDefaultMember(dbHelper, user, aLong + 1);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                    RepositoryProvider.getInstance().getUserChargeService().addDefaultChargeMemberForOldCharge(JZApp.getAppContext(), user).subscribeOn(JZApp.workerScheduler()).subscribe(new Subscriber<Integer>() {
                        // Sums the counts emitted by the charge service so onCompleted can log the
                        // total.
                        int count = 0;

                        @Override
                        public void onCompleted() {
                            new Logger().info("addDefaultChargeMemberForOldCharge count = " + count);
                        }

                        @Override
                        public void onError(Throwable e) {
                            new Logger().error("addDefaultChargeMemberForOldCharge failed!", e);
                        }

                        @Override
                        public void onNext(Integer integer) {
                            count += integer;
                        }
                    });
                }
            });
        } catch (Exception e) {
            new Logger().error("upgradeV5 failed!", e);
        }
    }

    /**
     * Adds parent fund accounts 10, 11 and 12 and, only when upgrading from a version above 3,
     * bill types 5 and 6; then gives books a default icon and, per user, runs addV6UserFundAccount
     * at the version plus one. Inserts use plain create, and any exception here is logged and
     * stops the remaining steps.
     */
    static void upgradeV6(final DBHelper dbHelper, int oldVersion) {
        try {
            Date date = new Date();
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            FundAccount fa = new FundAccount("10", "借出款", "应收钱款", "ft_yingshouqian", null,
                    null, "#f1658c");
            fundAccountDao.create(fa);
            fa = new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#5a98de");
            fundAccountDao.create(fa);
            fa = new FundAccount("12", "社保", "医保", "bt_shebao", null, null, "#aecc50");
            fundAccountDao.create(fa);
            if (oldVersion > 3) {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                BillType bt = new BillType("5", "借贷利息收入", 0, "0", "bt_interest", 2, 0, 0, null, "#993f84");
                billTypeDao.create(bt);
                bt = new BillType("6", "借贷利息支出", 1, "0", "bt_interest", 2, 0, 0, null, "#4a8984");
                billTypeDao.create(bt);
            }
            // The update has no user filter, so it touches every book whose cicon is null.
            UpdateBuilder<BooksType, String> booksTypeUpdate = dbHelper.getBooksTypeDao().updateBuilder();
            booksTypeUpdate.updateColumnValue("cicon", "bk_moren");
            booksTypeUpdate.where().isNull("cicon");
            booksTypeUpdate.update();
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), user.getUserId()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            addV6UserFundAccount(aLong + 1, user, dbHelper);
                        }
                    });
                }
            });
        } catch (Exception e) {
            new Logger().error("updateV6 failed！", e);
        }
    }

    /**
     * Emits each user whose operatortype is not 2, loading only the cuserid, booksType and cfpwd
     * columns, so other fields of the emitted users are left unset. The query runs anew on every
     * subscription, on the subscribing thread, and a SQLException arrives as onError.
     */
    private static Observable<User> getAllUserIds(final DBHelper dbHelper) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    QueryBuilder<User, String> userBuilder = userDao.queryBuilder();
                    userBuilder.where().ne("operatortype", 2);
                    userBuilder.selectColumns("cuserid").selectColumns("booksType").selectColumns
                            ("cfpwd");
                    List<User> userList = userBuilder.query();
                    for (User u : userList) {
                        subscriber.onNext(u);
                    }
                    // onCompleted follows the last user; an empty result emits only onCompleted.
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets display flags, then, if the user has no account userId-5, creates userId-5 under parent
     * 10 and userId-6 under parent 11 with orders 100 and 101, and finally adds the default
     * reminders.
     */
    private static void addV6UserFundAccount(long version, User user, DBHelper dbHelper) {
        Date date = new Date();
        try {
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            UpdateBuilder<FundAccount, String> fundAccountUpdate = fundAccountDao.updateBuilder();
            // idisplay becomes 1 on accounts whose cparent is neither '10' nor '11', with no user
            // filter, so it repeats for every user; in SQL a null cparent fails both != tests, so
            // accounts without a parent keep their value.
            fundAccountUpdate.updateColumnValue("idisplay", 1);
            fundAccountUpdate.where().ne("cparent", "10").ne("cparent", "11").and(2);
            fundAccountUpdate.update();
            String payableFundName = "借出款";
            String payableFundIcon = "ft_jiechukuan";
            String debtFundName = "欠款";
            String debtFundIcon = "ft_qiankuan";
            FundAccount existingPayable = dbHelper.getFundAccountDao().queryForId(user
                    .getUserId() + "-5");
            // Only userId-5 is checked; userId-6 uses createIfNotExists, so an existing -6 row is
            // left as it is.
            if (existingPayable == null) {
                FundAccount payableFund = generateFundAccountMoney(user.getUserId() + "-5",
                        user, "10", payableFundName, "#a883d8", payableFundIcon, date, version, "", 100, 1);
                fundAccountDao.create(payableFund);
                FundAccount debtFund = generateFundAccountMoney(user.getUserId() + "-6",
                        user, "11", debtFundName, "#ef6161", debtFundIcon, date, version, "", 101, 1);
                fundAccountDao.createIfNotExists(debtFund);
            }
            // The reminders get the current time in milliseconds as their version, not the version
            // passed in.
            addDefaultRemind(dbHelper, user, date.getTime());
        } catch (SQLException e) {
            // Wrapped so the error can leave the Action1 that calls this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Per user, builds a UserExtra from the user row, moves values from AppUtils storage into it,
     * attaches it to the in-memory current user when the ids match, and saves it with
     * createOrUpdate. Afterwards fills missing client add dates and sets every budget's bill type
     * to 'all'. Nothing here catches the RuntimeException thrown per user.
     */
    static void upgradeV7(final DBHelper dbHelper) {
        getAllUserIds(dbHelper).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                UserExtra userExtra = new UserExtra(user);
                moveUserUnSyncField(user, userExtra);
                User curUser = JZApp.getCurrentUserNoGenerate();
                // Keeps the in-memory current user in step with the row saved below.
                if (curUser != null && curUser.getUserId().equals(user.getUserId())) {
                    curUser.setUserExtra(userExtra);
                }
                try {
                    dbHelper.getUserExtraDao().createOrUpdate(userExtra);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        setupUserChargeClientDate(dbHelper);
        updateOldBudgetBillType(dbHelper);
    }

    /**
     * Runs the V8 steps in order: book parent types first, because upgradeV8UserBill reads
     * iparenttype; then bill types with a null, empty or 'root' cparent are removed, ibookstype is
     * reset to 0 on the rest, and bill type data is added through GenerateDefaultData; then bill
     * links for all users are rebuilt and loan data is fixed. A failure is logged and rethrown as
     * RuntimeException.
     */
    static void upgradeV8(final DBHelper dbHelper) {
        try {
            updateBooksParentTypeV8(dbHelper, null);
            int count = 0;
            // Row counts from each statement are summed only for the log line below.
            count += dbHelper.getBillTypeDao().executeRaw("delete from bk_bill_type where cparent is null or cparent = 'root' or cparent = ''");
            count += dbHelper.getBillTypeDao().executeRaw("update bk_bill_type set ibookstype = 0");
            count += GenerateDefaultData.addBillTypeData(dbHelper.getBillTypeDao());
            // A null user and null map select all-user mode.
            count += upgradeV8UserBill(dbHelper, null, null);
            // These three helpers do their work when the version observable emits and swallow
            // their own errors, so their effects are not part of count.
            updateV8LoanOwedCharge(dbHelper);
            updateV8LoanOwedAccountColor(dbHelper);
            updateV8LoanOwedChargeItem(dbHelper);
            new Logger().info("数据升级->upgradeV8 总更新行数：%d", count);
        } catch (Exception e) {
            new Logger().error("数据升级出错!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds bill types 11 and 12 when upgrading from above version 3 (an error there is only
     * printed), tags auto-config and loan charges, then, for each user from the user service,
     * repairs transfer charges.
     */
    static void upgradeV9(final DBHelper dbHelper, int oldVersion) {
        //补添分期还款本金和费率科目
        if (oldVersion > 3) {
            try {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                BillType bt = new BillType("11", "分期还款本金", 1, "0", "ft_cash", 2, 0, 0, null,
                        "#FC7A60");
                billTypeDao.create(bt);
                bt = new BillType("12", "分期还款费率", 1, "0", "bt_shouxufei", 2, 0, 0, null,
                        "#CCB530");
                billTypeDao.create(bt);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        //标记自动记账和借贷流水的类型
        updateV9AutoConfigOrLoanCharge(dbHelper);

        //修复旧的转账流水
        RepositoryProvider.getInstance().getUserService()
                .getAllUsers(JZApp.getAppContext())
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<User> users) {
                        // Flattens the user list so each user is handled separately.
                        return Observable.from(users);
                    }
                })
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        fixOldTransferCharge(JZApp.getAppContext(), user);
                        // updateV9TransferCharge takes no user and works on all users' matching
                        // charges on each call, so it repeats once per user, assigning new random
                        // ids each time.
                        updateV9TransferCharge();
                    }
                });

    }

    static void upgradeV10(final DBHelper dbHelper, int oldVersion) {
        //补全用户流水中的时间
        setupUserChargeDetailTime(dbHelper);
    }

    /**
     * Fills a null cdetaildate: charges with ichargetype other than 1 take characters 12 to 16 of
     * clientadddate, which for a 'yyyy-MM-dd HH:mm:ss' value is the HH:mm part, and charges with
     * ichargetype 1 get '00:00'. A null clientadddate leaves cdetaildate null; a failure in the
     * first update skips the second.
     */
    public static void setupUserChargeDetailTime(final DBHelper dbHelper) {
        try {
            Dao<UserCharge, String> udao = dbHelper.getUserChargeDao();
            String sqlTime = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5)\n" +
                    "where cdetaildate is null and ichargetype != 1"; // 普通流水

            udao.updateRaw(sqlTime);

            String sqlRemindTime = "update bk_user_charge set cdetaildate = '00:00'\n" +
                    "where cdetaildate is null and ichargetype = 1";
            udao.updateRaw(sqlRemindTime);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the version arrives, updates parent account 7, ensures parent accounts 13 and 14 exist,
     * gives the current user's child accounts lacking both gradient colors a palette pair, and
     * moves the user's matching child of parent 7 under parent 13. Errors from the version
     * observable are dropped by the empty onError; SQL errors are logged.
     */
    public static void upgradeV12FundAccountData(final Context context) {
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(context).getFundAccountDao();

                    Date date = new Date();

                    //更新父节点7的图标和备注，再添加父节点支付宝,微信钱包
                    FundAccount s = fundAccountDao.queryBuilder().where().eq("cfundid", "7").and().isNull("cparent").queryForFirst();
                    // Only a parent row (cparent null) with id 7 is changed, the first match if
                    // several exist.
                    if (s != null) {
                        s.setIcon("ft_wangluochongzhi");
                        s.setAccountMemo("示例商城、摩拜");
                        s.setUpdateTime(date);
                        // Rows changed in this method carry the emitted version as is, not plus
                        // one.
                        s.setVersion(aLong);
                        fundAccountDao.update(s);
                    }

                    // createIfNotExists skips ids already present, so reruns add nothing.
                    fundAccountDao.createIfNotExists(new FundAccount("13", "支付宝", null, "ft_zhifubao", null, null, "#2793cb"));
                    fundAccountDao.createIfNotExists(new FundAccount("14", "微信钱包", null, "ft_weixin", null, null, "#2793cb"));

                    //兼容之前添加的子节点资金账户颜色
                    String userId = JZApp.getCurrentUser().getUserId();
                    // The color fill and the move below apply only to the user returned by
                    // getCurrentUser.
                    QueryBuilder<FundAccount, String> query = fundAccountDao.queryBuilder();
                    Where<FundAccount, String> where = query.where();
                    Where where1 = where.isNotNull("cparent").ne("operatortype", 2).eq("cuserid", userId).isNull("cstartcolor").isNull("cendcolor");
                    // and(5) joins all five preceding clauses, so each must hold.
                    where1 = where1.and(5);
                    List<FundAccount> list = where1.query();

                    final String[][] colorAry = new String[][]{{"#fc6eac", "#fb92bd"},
                            {"#f96566", "#ff8989"}, {"#7c91f8", "#9fb0fc"},
                            {"#7fb4f1", "#8ddcf0"}, {"#39d4da", "#7fe8e0"},
                            {"#55d696", "#9be2a1"}, {"#f9b656", "#f7cf70"}, {"#fc8258", "#feb473"}};
                    if (list != null && list.size() > 0) {

                        // Colors cycle through the eight pairs by list position: with ten
                        // accounts, positions 8 and 9 reuse pairs 0 and 1.
                        for (int i = 0; i < list.size(); i++) {
                            FundAccount fundAccount = list.get(i);
                            fundAccount.setStartColor(colorAry[i % 8][0]);
                            fundAccount.setEndColor(colorAry[i % 8][1]);
                            fundAccount.setUpdateTime(date);
                            fundAccount.setVersion(aLong);
                            fundAccountDao.update(fundAccount);
                        }

                    }

                    //支持新增的支付宝父节点资金账户
                    FundAccount fa = fundAccountDao.queryBuilder().where().eq("cuserid", userId).eq("cparent", "7").eq("cacctname", "支付宝")
                            .ne("operatortype", 2).and(4).queryForFirst();
                    // The first matching child is re-parented to the row with id 13 and a null
                    // cparent; if that row is missing, the parent is set to null.
                    if (fa != null) {
                        FundAccount s2 = fundAccountDao.queryBuilder().where().eq("cfundid", "13").and().isNull("cparent").queryForFirst();
                        fa.setParent(s2);
                        fa.setUpdateTime(date);
                        fa.setVersion(aLong);
                        fundAccountDao.update(fa);
                    }

                } catch (SQLException e) {
                    new Logger().error("upgradeV12FundAccountData failed->" + e);
                }
            }
        });
    }

    /**
     * Ensures parent account 15 exists; createIfNotExists leaves an existing row unchanged, and
     * errors are only logged.
     */
    public static void upgradeV13FundAccountData(Context context) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<FundAccount, String> faDao = dbHelper.getFundAccountDao();
            faDao.createIfNotExists(new FundAccount("15", "其他资产", null, "ft_qita", null, null, "#57A9EE"));

        } catch (SQLException e) {
            new Logger().error("createParentFundAccount failed->" + e);
        }
    }

    /**
     * When the version arrives, ensures parent account 16 exists (createIfNotExists keeps any
     * existing row), then sets type and sort order on every parent account whose itype is null,
     * and finally gives credit records with a null itype type 0 at the version plus one. SQL
     * errors are logged; observable errors are dropped.
     */
    public static void upgradeV15FundAccountData(final Context context) {
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(context);
                    Dao<FundAccount, String> faDao = dbHelper.getFundAccountDao();

                    //添加蚂蚁花呗父节点母账户
                    faDao.createIfNotExists(new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei",
                            null, null, "#69B3F0", "1", "14"));

                    //根据fundId设置账户是否是信用类账户
                    QueryBuilder<FundAccount, String> parentQuery = faDao.queryBuilder();
                    Where<FundAccount, String> parentWhere = parentQuery.where();
                    // Rows already typed are skipped, so a second run changes none of them.
                    parentWhere.isNull("cparent").and().isNull("itype");
                    List<FundAccount> untypedParents = parentQuery.query();
                    if (untypedParents != null && untypedParents.size() > 0) {
                        for (FundAccount fa : untypedParents) {
                            String fundId = fa.getFundId();
                            // Ids 3, 11 and 16 get type '1'; every other id gets '0'.
                            if (fundId.equals("3") ||   //信用卡
                                    fundId.equals("11") ||    //欠款
                                    fundId.equals("16")) {   //蚂蚁花呗
                                fa.setType("1");    //信用类
                            } else {
                                fa.setType("0");    //储蓄类
                            }

                            //根据fundId设置账户排序
                            switch (fundId) {
                                // Resulting order by id: 1, 2, 13, 14, 4, 5, 6, 7, 8, 12, 10, 15,
                                // 3, 16, 11 take orders 1 through 15; any other id, such as 9,
                                // keeps its stored order.
                                case "1":    //现金
                                    fa.setOrder(1);
                                    break;
                                case "2": //储蓄卡
                                    fa.setOrder(2);
                                    break;
                                case "3":  //信用卡
                                    fa.setOrder(13);
                                    break;
                                case "4":
                                    fa.setOrder(5);
                                    break;
                                case "5":
                                    fa.setOrder(6);
                                    break;
                                case "6":
                                    fa.setOrder(7);
                                    break;
                                case "7": //网络充值
                                    fa.setOrder(8);
                                    break;
                                case "8":
                                    fa.setOrder(9);
                                    break;
                                case "10":  //借出款
                                    fa.setOrder(11);
                                    break;
                                case "11":    //欠款
                                    fa.setOrder(15);
                                    break;
                                case "12":  //社保
                                    fa.setOrder(10);
                                    break;
                                case "13":    //支付宝
                                    fa.setOrder(3);
                                    break;
                                case "14":  //微信钱包
                                    fa.setOrder(4);
                                    break;
                                case "15":   //其他资产
                                    fa.setOrder(12);
                                    break;
                                case "16":  //蚂蚁花呗
                                    fa.setOrder(14);
                                    break;
                                default:
                                    break;
                            }
                            // These parent rows are saved without a new version or update time,
                            // unlike the credit records below.
                            faDao.update(fa);
                        }
                    }

                    //补全信用账户的类型
                    Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();
                    QueryBuilder<CreditExtra, String> queryBuilder = creditDao.queryBuilder();
                    Where<CreditExtra, String> queryWhere = queryBuilder.where();
                    queryWhere.isNull("itype");
                    List<CreditExtra> errorCreditAccountList = queryBuilder.query();
                    if (errorCreditAccountList != null && errorCreditAccountList.size() > 0) {
                        // Credit records are stamped with the version plus one; 41 becomes 42.
                        long version = aLong;
                        version++;
                        Date date = new Date();
                        for (CreditExtra c : errorCreditAccountList) {
                            c.setType(0);
                            c.setOperationType(1);
                            c.setUpdateTime(date);
                            c.setVersion(version);
                            creditDao.update(c);
                        }
                    }

                } catch (SQLException e) {
                    new Logger().error("upgradeV15FundAccountData failed->", e);
                }
            }
        });
    }


    /**
     * 更新不是直接一级父类的账本的父id
     *
     * @param userId   可以更新某个用户的账本父类型
     */
    public static int updateBooksParentTypeV8(DBHelper dbHelper, @Nullable String userId) throws SQLException {
        int count = 0;
        // For books still at parent type 0 with a non-empty name, derives the parent type from the
        // id: an id of the form userId-N yields N, any other id yields '0'. Example: user 'u1' and
        // book 'u1-3' give substr('u1-3', 4, 1) = '3'.
        String sql4sub = "update bk_books_type set iparenttype = case when length(cbooksid) != length(cuserid) and cbooksid like cuserid || '%' then substr(cbooksid, length(cuserid) + 2, length(cbooksid) - length(cuserid) - 1) else '0' end where cbooksname is not null and cbooksname != '' and iparenttype = 0";
        String[] subArgs = new String[0];
        if (!TextUtils.isEmpty(userId)) {
            sql4sub += " and cuserid = ?";
            // Spaces are stripped from the bound id in this statement only.
            subArgs = new String[]{userId.replace(" ", "")};
        }
        Dao<BooksType, String> bkdao = dbHelper.getBooksTypeDao();
        count += bkdao.executeRaw(sql4sub, subArgs);
        // Books still at type 0 are then matched by name to types 1 to 4; __EXTRA becomes a user
        // filter or nothing.
        String sql4default = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";
        // This branch tests only for null, so an empty userId, which skipped the filter above,
        // filters here on cuserid = ''.
        if (userId != null) {
            sql4default = sql4default.replace("__EXTRA", " and cuserid = ?");
            // Each statement binds type, name and user id in that order.
            count += bkdao.executeRaw(sql4default, "1", "生意账本", userId);
            count += bkdao.executeRaw(sql4default, "2", "结婚账本", userId);
            count += bkdao.executeRaw(sql4default, "3", "装修账本", userId);
            count += bkdao.executeRaw(sql4default, "4", "旅行账本", userId);
        } else {
            sql4default = sql4default.replace("__EXTRA", "");
            count += bkdao.executeRaw(sql4default, "1", "生意账本");
            count += bkdao.executeRaw(sql4default, "2", "结婚账本");
            count += bkdao.executeRaw(sql4default, "3", "装修账本");
            count += bkdao.executeRaw(sql4default, "4", "旅行账本");
        }
        return count;
    }

    /**
     * 添加不添加类型时间且 不为空的账本的子账本
     */
    public static int upgradeV8UserBill(DBHelper dbHelper, @Nullable User user, SimpleArrayMap<String, List<String>> billIdsMap) throws SQLException {
        // Rebuilds bill links in stages: normalizes default-book links, adds links for every book
        // with a non-zero parent type, adds links implied by charges (all-user mode only), copies
        // default-book links to books whose id does not start with the owner's id, and, with a
        // user, adds links from billIdsMap. Returns the summed row counts.
        int count = 0;
        Date date = new Date();
        long time = date.getTime();
        // Every row written shares this write date string and, as iversion, the same time in
        // milliseconds.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date);
        String timeStr = String.valueOf(date.getTime());
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        // Points default-book links (cbooksid equal to cuserid, null or empty) at the user's own
        // id and rewrites their id to cbillid/cuserid.
        String sql = "update bk_user_bill set cbooksid = cuserid, cwritedate=?, iversion=?, operatortype=1, id= cbillid || '/' || cuserid where (cbooksid == cuserid or cbooksid is null or cbooksid = '') USER_EXTRA ";

        if (user != null) {
            sql = sql.replace("USER_EXTRA", " and cuserid = ?");
            count += userBillDao.executeRaw(sql, dateStr, timeStr, user.getUserId());
        } else {
            sql = sql.replace("USER_EXTRA", "");
            count += userBillDao.executeRaw(sql, dateStr, timeStr);
        }

        QueryBuilder<BillType, String> btBuilder = dbHelper.getBillTypeDao().queryBuilder();
        // Reads (cparent null or empty) and icustom '0' and istate != 2: or() joins the first two
        // clauses, and and(3) joins that result with the next two.
        btBuilder.where().isNull("cparent").or().eq("cparent", "").eq("icustom", "0").ne("istate", 2).and(3);
        List<BillType> billTypeList = btBuilder.query();
        QueryBuilder<BooksType, String> bkBuilder = dbHelper.getBooksTypeDao().queryBuilder();
        // With a user, only that user's books are read.
        List<BooksType> booksTypes = user == null ?
                bkBuilder.where().ne("iparenttype", 0).query() :
                bkBuilder.where().ne("iparenttype", 0).eq("cuserid", user.getUserId()).and(2).query();
        int pageCount = 20;
        int i = 0;
        String insertPrefix = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ";
        StringBuilder sqlBuilder = new StringBuilder(insertPrefix);
        List<String> argsList = new ArrayList<>();
        for (BooksType book : booksTypes) {
            String bksType = String.valueOf(book.getParentType());
            for (BillType bt : billTypeList) {
                // An empty books type counts as '0', which never equals a non-zero parent type, so
                // such bill types add nothing here.
                String[] bktsArr = TextUtils.isEmpty(bt.getBooksType()) ? "0".split(",") : bt.getBooksType().split(",");
                for (String bkt : bktsArr) {
                    if (bksType.equals(bkt)) {
                        // Every select after the first in a batch needs a leading union all.
                        if (i != 0) {
                            sqlBuilder.append(" union all ");
                        }
                        // Seven placeholders per select, bound in the order of the seven args
                        // added below; state and operatortype are the literal '1'.
                        sqlBuilder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");
                        // The link id is billId/booksId, so one bill type and book always map to
                        // the same row and insert or replace overwrites it.
                        argsList.add(bt.getId() + "/" + book.getBooksId());
                        argsList.add(bt.getId());
                        argsList.add(book.getUser().getUserId());
                        argsList.add(dateStr);
                        argsList.add(timeStr);
                        argsList.add(String.valueOf(bt.getOrder()));
                        argsList.add(book.getBooksId());

                        i++;
                        // A batch is flushed once it holds 21 selects; i is reset so the next
                        // select starts without union all, and the builder is cut back to the
                        // insert prefix. Example: 45 matches run as 21, 21, then the last 3 below.
                        if (i > pageCount) {
                            i = 0;
                            String[] args = new String[argsList.size()];
                            args = argsList.toArray(args);
                            count += userBillDao.executeRaw(sqlBuilder.toString(), args);
                            argsList.clear();
                            sqlBuilder.delete(insertPrefix.length(), sqlBuilder.length());
                        }
                    }
                }
            }
        }
        // Flushes whatever is left from the last partial batch.
        if (i > 0) {
            String[] args = new String[argsList.size()];
            args = argsList.toArray(args);
            count += userBillDao.executeRaw(sqlBuilder.toString(), args);
        }


        if (user == null) {
            // Charge-based links: for each charge in a book whose id starts with the user id but
            // differs from it, excluding bill id '1033', one link with state 1 and order 0.
            String sqlNotPermissionBill = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                    "select distinct uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, '1',  ?, ?, 1, 0, uc.cbooksid " +
                    "from bk_user_charge uc " +
                    "where uc.operatortype != 2 " +
                    "and uc.cuserid != uc.cbooksid and uc.cbooksid like uc.cuserid || '%' and uc.ibillid != '1033' ";
            count += userBillDao.executeRaw(sqlNotPermissionBill, dateStr, timeStr);  // 流水已有的数据
        }

        // For books whose id does not begin with the owner's id, copies each of the owner's
        // default-book links with bill ids under 10 characters, keeping state and order.
        String sqlExistBooksBill = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                "select ub.cbillid || '/' || bt.cbooksid, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, 1, ub.iorder, bt.cbooksid from bk_user_bill ub " +
                "inner join (select bk.cuserid, bk.cbooksid from bk_books_type bk" +
                "        where bk.operatortype != 2 and bk.cbooksname is not null" +
                "        and bk.cbooksname != '' and bk.cbooksid not like bk.cuserid || '%'" +
                "     ) bt on ub.cuserid = bt.cuserid " +
                "where ub.cbooksid = ub.cuserid and length(ub.cbillid) < 10 USER_EXTRA order by cbillid";
        if (user != null) {
            sqlExistBooksBill = sqlExistBooksBill.replace("USER_EXTRA", " and ub.cuserid = ?");
            count += userBillDao.executeRaw(sqlExistBooksBill, dateStr, timeStr, user.getUserId());
        } else {
            sqlExistBooksBill = sqlExistBooksBill.replace("USER_EXTRA", "");
            count += userBillDao.executeRaw(sqlExistBooksBill, dateStr, timeStr);
        }

        if (user == null) {
            // Links for charges whose bill id is longer than 10 characters in books not starting
            // with the user's id, taking state and order from bk_bill_type.
            String sqlNotExistBooksBill = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                    "select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                    "from bk_user_charge uc " +
                    "inner join bk_bill_type bt on uc.ibillid = bt.id " +
                    "where uc.operatortype != 2 " +
                    "and length(ibillid) > 10 and uc.cbooksid not like uc.cuserid || '%' ";
            count += userBillDao.executeRaw(sqlNotExistBooksBill, dateStr, timeStr); // 其它账本
        }

        // Links from billIdsMap (book id to bill ids) are added only in single-user mode.
        if (user != null && billIdsMap != null && billIdsMap.size() > 0) {
            List<UserBill> insertUserBillList = new ArrayList<>();
            List<UserBill> replaceUserBillList = new ArrayList<>();
            for (int j = 0, jLen = billIdsMap.size(); j < jLen; j++) {

                List<String> billIdsList = billIdsMap.valueAt(j);
                String booksId = billIdsMap.keyAt(j);
                // Entries whose id does not start with this user id and whose bill id is short go
                // through createOrUpdate; all others are batch-created. Both paths build the same
                // row, with booksId as the book id and the current millisecond time as
                // version.
                boolean isOtherUserId = !booksId.startsWith(user.getUserId());

                for (String cbillId : billIdsList) {
                    if (isOtherUserId && cbillId.length() < 10) {
                        UserBill ub = new UserBill(new BillType(cbillId), user, booksId, 1, date, time, 1, 0);
                        replaceUserBillList.add(ub);
                    } else {
                        UserBill ub = new UserBill(new BillType(cbillId), user, booksId, 1, date, time, 1, 0);
                        insertUserBillList.add(ub);
                    }
                }

            }

            // Batch-created rows are counted by create's return; the others add the lines changed
            // reported by createOrUpdate.
            count += userBillDao.create(insertUserBillList);
            for (UserBill replaceUserBill : replaceUserBillList) {
                // createOrUpdate reports how many lines it changed, which is added to the count.
                Dao.CreateOrUpdateStatus createOrUpdateStatus = userBillDao.createOrUpdate(replaceUserBill);
                count += createOrUpdateStatus.getNumLinesChanged();
            }
        }

        return count;
    }

    /**
     * For each of the user's books that has no bill link and whose operatortype is not 2, adds
     * links in one transaction: books with a non-zero parent type get one link per matching bill
     * type, batched as in upgradeV8UserBill, and books of parent type 0 copy the user's
     * default-book links. Every such book also gets links for the long bill ids its charges use.
     * Returns rows written, 0 when no book lacks links.
     */
    public static int checkUpgradeV8UserBill(final DBHelper dbHelper, final User user) throws SQLException {
        int count = 0;
        // The left join keeps only books with no link row at all under their id.
        GenericRawResults<String[]> booksResult = dbHelper.getBooksTypeDao().queryRaw("select bt.cbooksid, bt.iparenttype from bk_books_type bt left join bk_user_bill ub on bt.cbooksid = ub.cbooksid " +
                "where bt.cuserid = ? and ub.id is null and bt.operatortype != 2 ", user.getUserId());
        final List<String[]> bookResults = booksResult.getResults();
        if (bookResults.size() != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String dateStr = dateFormat.format(new Date());
            // iversion here is the wall-clock time in milliseconds, not the repository version.
            String timeStr = String.valueOf(System.currentTimeMillis());
            QueryBuilder<BillType, String> btBuilder = dbHelper.getBillTypeDao().queryBuilder();
            btBuilder.where().isNull("cparent").or().eq("cparent", "").eq("icustom", "0").ne("istate", 2).and(3);
            final List<BillType> billTypes = btBuilder.query();
            count = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int processedCount = 0;
                    // This count is separate from the outer one and becomes the method's result
                    // through the transaction's return value.
                    int count = 0;
                    String insertPrefix = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ";
                    StringBuilder sqlBuilder = new StringBuilder(insertPrefix);
                    List<String> argsList = new ArrayList<>();
                    for (String[] row : bookResults) {
                        String booksid = row[0];
                        String parentType = row[1];
                        // Parent type arrives as a string from the raw query, so '0' is compared
                        // as text.
                        if (!"0".equals(parentType)) {
                            for (BillType bt : billTypes) {
                                String[] bktsArr = TextUtils.isEmpty(bt.getBooksType()) ? "0".split(",") : bt.getBooksType().split(",");
                                for (String bkt : bktsArr) {
                                    if (parentType.equals(bkt)) {
                                        if (processedCount > 0) {
                                            sqlBuilder.append(" union all ");
                                        }
                                        sqlBuilder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");

                                        argsList.add(bt.getId() + "/" + booksid);
                                        argsList.add(bt.getId());
                                        argsList.add(user.getUserId());
                                        argsList.add(dateStr);
                                        argsList.add(timeStr);
                                        argsList.add(String.valueOf(bt.getOrder()));
                                        argsList.add(booksid);

                                        processedCount++;
                                        // Flush threshold is 21 selects, as in upgradeV8UserBill;
                                        // the remainder is written after the loop.
                                        if (processedCount > 20) {
                                            processedCount = 0;
                                            String[] args = new String[argsList.size()];
                                            args = argsList.toArray(args);
                                            count += dbHelper.getUserBillDao().executeRaw(sqlBuilder.toString(), args);
                                            argsList.clear();
                                            sqlBuilder.delete(insertPrefix.length(), sqlBuilder.length());
                                        }
                                    }
                                }
                            }
                        } else {
                            // Copies the user's default-book links with short bill ids to this
                            // book, keeping their state, order and operatortype, with ids
                            // cbillid/booksid.
                            String sqlDefaultBooks = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                                    "select ub.cbillid || '/' || ?, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, ub.operatortype, ub.iorder, ? from bk_user_bill ub " +
                                    "where ub.cbooksid = ub.cuserid and ub.cuserid = ? and length(ub.cbillid) < 10 order by cbillid;";
                            count += dbHelper.getUserBillDao().executeRaw(sqlDefaultBooks, booksid, dateStr, timeStr, booksid, user.getUserId());
                        }

                        // Runs for every listed book, whatever its parent type.
                        String sqlNotExistBooksBill = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                                "select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                                "from bk_user_charge uc " +
                                "inner join bk_bill_type bt on uc.ibillid = bt.id " +
                                "where uc.operatortype != 2 " +
                                "and length(ibillid) > 10 and uc.cbooksid = ? ";
                        count += dbHelper.getUserBillDao().executeRaw(sqlNotExistBooksBill, dateStr, timeStr, booksid); // 其它账本
                    }

                    if (processedCount > 0) {
                        String[] args = new String[argsList.size()];
                        args = argsList.toArray(args);
                        count += dbHelper.getUserBillDao().executeRaw(sqlBuilder.toString(), args);
                    }

                    return count;
                }
            });
        }

        return count;
    }

    /**
     * When the version arrives, sets the date of each loan charge (bill id 3 or 4 with a loan id)
     * to the loan's date under the rules below, and stamps every such charge with the version as
     * is whether or not its date changed. SQL errors are printed.
     */
    public static void updateV8LoanOwedCharge(final DBHelper dbHelper) {
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    QueryBuilder<UserCharge, String> query = userChargeDao.queryBuilder();
                    Where<UserCharge, String> where = query.where();
                    where.in("ibillid", "3", "4").isNotNull("loanid").and(2);
                    List<UserCharge> list = where.query();
                    for (UserCharge u : list) {
                        LoanOwed loanOwed = loanOwedDao.queryForId(u.getLoanId());

                        // For loan type 0 the date moves when the loan is open (isEnd 0), or, when
                        // closed, only for bill 3 on the loan's own fund or bill 4 on its target
                        // fund; other types use the same test with the two funds swapped.
                        if (loanOwed.getType() == 0) { //借出款
                            if (loanOwed.getIsEnd() == 0) { //未两清
                                u.setDate(loanOwed.getLoanOwedDate());
                            } else { //已两清
                                String billType = u.getBillType().getId();
                                String fundId = u.getFundAccount().getFundId();
                                if (billType.equals("3") && fundId.equals(loanOwed.getThisFund().getFundId()) ||
                                        billType.equals("4") && fundId.equals(loanOwed.getTargetFund().getFundId())) {
                                    u.setDate(loanOwed.getLoanOwedDate());
                                }
                            }

                        } else { //借入款
                            if (loanOwed.getIsEnd() == 0) { //未两清
                                u.setDate(loanOwed.getLoanOwedDate());
                            } else { //已两清
                                String billType = u.getBillType().getId();
                                String fundId = u.getFundAccount().getFundId();
                                if (billType.equals("3") && fundId.equals(loanOwed.getTargetFund().getFundId()) ||
                                        billType.equals("4") && fundId.equals(loanOwed.getThisFund().getFundId())) {
                                    u.setDate(loanOwed.getLoanOwedDate());
                                }
                            }
                        }
                        u.setVersion(aLong);
                        userChargeDao.update(u);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * v8为借出款、欠款配置固定颜色
     */
    public static void updateV8LoanOwedAccountColor(final DBHelper dbHelper) {
        // Gives every child of parent 10 one fixed color and every child of parent 11 another,
        // across all users, and stamps each with the version as is.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                    QueryBuilder<FundAccount, String> fundAccountQuery = fundAccountDao.queryBuilder();
                    Where<FundAccount, String> where = fundAccountQuery.where();
                    where.eq("cparent", "10").or().eq("cparent", "11");
                    // The or() makes the two cparent tests one clause before the query runs.
                    List<FundAccount> fundAccountList = where.query();
                    for (FundAccount f : fundAccountList) {
                        if (f.getParent().getFundId().equals("10")) {
                            f.setColor("#a883d8");
                        }
                        if (f.getParent().getFundId().equals("11")) {
                            f.setColor("#ef6161");
                        }
                        f.setVersion(aLong);
                        fundAccountDao.update(f);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * v8为已删除的借贷记录的关联的流水补记删除状态
     */
    public static void updateV8LoanOwedChargeItem(final DBHelper dbHelper) {
        // Finds loans with operatortype 2, gathers their charges whose operatortype is not 2, and
        // sets those charges to operatortype 2 at the version as is; all charges are collected
        // before any is updated.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<LoanOwed, String> queryBuilder = loanOwedDao.queryBuilder();
                    Where<LoanOwed, String> where = queryBuilder.where();
                    where.eq("operatortype", 2);
                    List<LoanOwed> loanOwedList = where.query();

                    List<UserCharge> userChargeList = new ArrayList<>();
                    for (LoanOwed loanOwed :
                            loanOwedList) {
                        QueryBuilder<UserCharge, String> queryBuilder1 = userChargeDao.queryBuilder();
                        Where<UserCharge, String> where1 = queryBuilder1.where();
                        where1.eq("loanid", loanOwed.getLoanId());
                        // and() joins the loan id match with the operatortype filter.
                        where1.and().ne("operatortype", 2);
                        List<UserCharge> userCharges = where1.query();
                        if (userCharges.size() > 0) {
                            userChargeList.addAll(userCharges);
                        }
                    }

                    for (UserCharge u :
                            userChargeList) {
                        u.setVersion(aLong);
                        u.setOperationType(2);
                        userChargeDao.update(u);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 标记自动记账、借贷流水的类型和关联id
     */
    private static void updateV9AutoConfigOrLoanCharge(final DBHelper dbHelper) {
        // Tags charges having an auto-config id or a loan id: type 1 with the config id, or type 2
        // with the loan id. When both are set the loan is applied second and wins.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    Where<UserCharge, String> where = query.where();
                    where.isNotNull("iconfigid").or().isNotNull("loanid");
                    List<UserCharge> list = where.query();
                    if (list != null) {
                        for (UserCharge u : list) {
                            if (!TextUtils.isEmpty(u.getAutoConfigId())) {
                                u.setType(1);
                                u.setTypeId(u.getAutoConfigId());
                            }
                            if (!TextUtils.isEmpty(u.getLoanId())) {
                                u.setType(2);
                                u.setTypeId(u.getLoanId());
                            }
                            // Every selected charge gets the version and operatortype 1, even one
                            // whose ids are both empty strings and so kept its type.
                            u.setVersion(aLong);
                            u.setOperationType(1);
                            dao.update(u);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies cwritedate into clientadddate where the latter is null, for all charges; returns rows
     * changed, or 0 after a logged failure.
     */
    public static int setupUserChargeClientDate(DBHelper dbHelper) {
        int count = 0;
        try {
            Dao<UserCharge, String> udao = dbHelper.getUserChargeDao();
            String sql = "update bk_user_charge set clientadddate = cwritedate where clientadddate is null";
            count += udao.updateRaw(sql);
        } catch (Exception e) {
            new Logger().error("setupUserChargeClientDate failed!", e);
        }
        return count;
    }

    /**
     * Moves per-user values out of AppUtils storage into userExtra. If the value stored under the
     * user's id matches the email pattern it becomes lastEmail; if instead the login name equals
     * this user's id, that value is read as the fund password; otherwise the user's own cfpwd is
     * used.
     */
    private static void moveUserUnSyncField(User user, UserExtra userExtra) {
        userExtra.setCurBooksType(user.getOldBooksType());
        // Two stored values are read: the last login name under the key 'userId', and a per-user
        // value under the user's id.
        String lastLoginName = AppUtils.getString(JZApp.getAppContext(), "userId");
        String lastEmail = AppUtils.getString(JZApp.getAppContext(), user.getUserId());
        boolean isEmail = lastEmail != null && RegexUtil.EMAIL_PATTERN.matcher(lastEmail).matches();
        boolean isLoginName = !TextUtils.isEmpty(lastLoginName) && lastLoginName.equals(user
                .getUserId());
        String fundPwd;
        if (isEmail) {
            userExtra.setLastEmail(lastEmail);
            fundPwd = user.getFundPwd();
        } else if (isLoginName) {
            fundPwd = lastEmail;
        }else {
            fundPwd = user.getFundPwd();
        }
        // A password of two or more characters clears the gesture password and fingerprint flag; a
        // one-character or null password keeps them.
        if (fundPwd != null && fundPwd.length() > 1) {
            //有旧密码时清空手势密码和指纹设置
            userExtra.setGesturePwd(null);
            userExtra.setHasFingerPwd(JZApp.getAppContext(), false);
        }

        // The per-user key is overwritten with an empty string after being read, so a second run
        // finds an empty value and moves nothing.
        if (!TextUtils.isEmpty(lastEmail)) {
            AppUtils.putString(JZApp.getAppContext(), user.getUserId(), "");
        }
    }

    /**
     * Sets cbilltype to 'all' on every budget row, with no filter; returns rows changed, or 0
     * after a logged failure.
     */
    private static int updateOldBudgetBillType(DBHelper dbHelper) {
        int count = 0;
        try {
            UpdateBuilder<Budget, String> updateBuilder = dbHelper.getBudgetDao().updateBuilder();
            updateBuilder.updateColumnValue("cbilltype", "all");
            count = updateBuilder.update();
        } catch (SQLException e) {
            new Logger().error("updateOldBudgetBillType failed!", e);
        }
        return count;
    }


    /**
     * 修复旧的转账流水：删除找不到配对的转账流水，并同步配对流水的更新时间
     */
    public static int fixOldTransferCharge(final Context context, User user) {
        // Finds the user's transfer charges (bill 3 or 4, no loan, operatortype not 2) that have
        // no exact partner with the same bill date, amount and write date, then tries a looser
        // pairing in memory. Unpaired charges get operatortype 2, and each found pair copies the
        // first charge's update time to the second, all in one transaction. Returns rows updated;
        // a failure is logged and gives 0.
        final Logger logger = new Logger();
        int count = 0;
        try {
            String userId = user.getUserId();
            final DBHelper dbHelper = DBHelper.getInstance(context);
            final Dao<UserCharge, String> ucDao = dbHelper.getUserChargeDao();
            String sql = "select uc.ichargeid, uc.imoney, uc.ifunsid, uc.ibillid, uc.cbilldate, uc.cwritedate " +
                    "from bk_user_charge uc " +
                    "left join (" +
                    "select uc.ichargeid from bk_user_charge uc, bk_user_charge uc2 " +
                    "where uc.ichargeid != uc2.ichargeid " +
                    "and uc.operatortype != 2 " +
                    "and uc2.operatortype != 2 " +
                    "and uc.cuserid = uc2.cuserid " +
                    "and uc.cuserid = ? " +
                    "and uc.cbilldate = uc2.cbilldate " +
                    "and uc.imoney = uc2.imoney " +
                    "and uc.cwritedate = uc2.cwritedate " +
                    "and (uc.ibillid = 3 or uc.ibillid = 4) " +
                    "and (uc2.ibillid = 3 or uc2.ibillid = 4) " +
                    "and uc.loanid is null and uc2.loanid is null" +
                    ") okUc on uc.ichargeid = okUc.ichargeid " +
                    "where uc.operatortype != 2 " +
                    "and (uc.ibillid = 3 or uc.ibillid = 4) " +
                    "and uc.loanid is null and uc.cuserid = ? " +
                    "and okUc.ichargeid is null;";
            // The user id binds twice: inside the exact-partner subquery and in the outer filter.
            GenericRawResults<String[]> rawResults = ucDao.queryRaw(sql, userId, userId);
            List<String[]> results = rawResults.getResults();
            if (results == null || results.size() == 0) {
                return 0;
            }
            int size = results.size();
            List<FundTransformTmpData> tmpDatas = new ArrayList<>(size);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            for (String[] d : results) {
                FundTransformTmpData tmpData = new FundTransformTmpData();
                tmpData.ichargeid = d[0];
                // Values arrive as strings; a write date not in the 'yyyy-MM-dd HH:mm:ss.SSS' form
                // makes parse throw, and the catch returns 0 before anything is written.
                tmpData.money = Double.valueOf(d[1]);
                tmpData.fundId = d[2];
                tmpData.billTypeId = d[3];
                tmpData.date = d[4];
                tmpData.updateTime = format.parse(d[5]).getTime();
                tmpDatas.add(tmpData);
            }
            final List<FundTransformTmpData> errorChargeIds = new LinkedList<>();
            // Matched pairs are stored as consecutive entries, first charge then its partner; the
            // update loop below relies on this layout.
            List okChargeIds = new LinkedList<FundTransformTmpData>();
            for (int i = 0; i < size; i++) {
                FundTransformTmpData tmpData = tmpDatas.get(i);
                // contains compares by charge id, through FundTransformTmpData's equals.
                if (errorChargeIds.contains(tmpData) || okChargeIds.contains(tmpData)) continue;
                // Partners are searched only after position i, so the last item never finds one
                // here; one already paired is passed over.
                FundTransformTmpData tmpData2 = i < size - 1 ? FundTransformTmpData.findPairTransformData(tmpDatas.subList(i + 1, size), tmpData, okChargeIds) : null;
                if (tmpData2 == null) {
                    errorChargeIds.add(tmpData);
                } else {
                    okChargeIds.add(tmpData);
                    okChargeIds.add(tmpData2);
                }
            }
            // Filled when the version observable emits; if nothing has arrived when the
            // transaction runs, v starts at 0 and rows get version 1.
            final AtomicLong version = new AtomicLong();
            RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(context, userId).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    version.set(aLong);
                }
            });
            Callable<Integer> callable = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // One version above the stored one is used for every change in this
                    // transaction.
                    long v = version.get();
                    v += 1;
                    Date now = new Date();
                    int count = 0;
                    for (FundTransformTmpData tm : errorChargeIds) {
                        UserCharge errorCharge = ucDao.queryForId(tm.ichargeid);
                        errorCharge.setOperationType(2);
                        errorCharge.setUpdateTime(now);
                        errorCharge.setVersion(v);
                        count += ucDao.update(errorCharge);
                    }
                    // The log reports only the operatortype updates; pair updates are added after
                    // it.
                    if (count > 0) {
                        logger.error("删除异常转账流水条数：%d", count);
                    }
                    int pos = 0;
                    int size1 = okChargeIds.size();
                    // Steps two at a time through the pairs; the second charge takes the first
                    // one's update time.
                    while (pos < size1) {
                        FundTransformTmpData tm1 = (FundTransformTmpData) okChargeIds.get(pos);
                        UserCharge uc1 = ucDao.queryForId(tm1.ichargeid);
                        // pos + 1 always exists because pairs are added two at a time.
                        tm1 = (FundTransformTmpData) okChargeIds.get(pos + 1);
                        UserCharge uc2 = ucDao.queryForId(tm1.ichargeid);
                        uc2.setUpdateTime(uc1.getUpdateTime());
                        count += ucDao.update(uc2);
                        pos += 2;
                    }
                    return count;
                }
            };
            // Runs all updates in one transaction, so a failure leaves none of them applied.
            count = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), callable);
        } catch (Exception e) {
            logger.error("fixOldFundTransformError failed!", e);
        }
        return count;
    }

    /**
     * Across all users, gives transfer charges (bill 3 or 4, no loan, operatortype not 2) type 4
     * and a shared random id in pairs by write-date order: positions 0 and 1 share one id, 2 and 3
     * the next. Example: five charges get ids A, A, B, B, C, the last one alone.
     */
    public static void updateV9TransferCharge() {
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(JZApp.getAppContext())
                            .getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    Where<UserCharge, String> where = query.where();
                    where.in("ibillid", "3", "4").isNull("loanid").ne("operatortype", 2).and(3);
                    // Sorted by write date ascending, so two charges share an id only when their
                    // write dates sort next to each other.
                    List<UserCharge> list = query.orderBy("cwritedate", true).query();
                    String id = "";
                    for (int i = 0; i < list.size(); i++) {
                        UserCharge charge = list.get(i);
                        if (i % 2 == 0) {
                            id = UUID.randomUUID().toString();
                            charge.setTypeId(id);
                        } else {
                            charge.setTypeId(id);
                        }
                        charge.setType(4);
                        charge.setOperationType(1);
                        charge.setVersion(aLong);
                        dao.update(charge);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //检查转账流水并两两补上关联id
    public static void checkAndAmendTransferCharge() {
        // Same pairing as updateV9TransferCharge, but selects by ichargetype 0 instead of a
        // missing loan id.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(JZApp.getAppContext())
                            .getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    Where<UserCharge, String> where = query.where();
                    where.eq("ichargetype", 0).in("ibillid", "3", "4").ne("operatortype", 2).and(3);
                    List<UserCharge> list = query.orderBy("cwritedate", true).query();
                    String id = "";
                    for (int i = 0; i < list.size(); i++) {
                        UserCharge charge = list.get(i);
                        if (i % 2 == 0) {
                            id = UUID.randomUUID().toString();
                            charge.setTypeId(id);
                        } else {
                            charge.setTypeId(id);
                        }
                        charge.setType(4);
                        charge.setOperationType(1);
                        charge.setVersion(aLong);
                        dao.update(charge);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 删除账本时未删除对应的周期记账配置，在此将其标记删除
     */
    public static void fixOldBkAaDelete(final Context context) {
        // Sets operatortype 2 on periodic charge configs that are not yet 2, have istate 1 and
        // belong to a book whose operatortype is 2; the version is bound as a string, as is, and
        // the number fixed is logged.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    String sql = "update bk_charge_period_config set operatortype = 2, iversion = ? " +
                            "where iconfigid in (select cp.iconfigid from bk_charge_period_config cp, " +
                            "bk_books_type bt where cp.cbooksid = bt.cbooksid and bt.operatortype = 2 " +
                            "and cp.operatortype != 2 and cp.istate = 1)";
                    int count = DBHelper.getInstance(context).getAutoConfigDao().updateRaw(sql, String.valueOf(aLong));
                    if (count > 0) {
                        new Logger().error("修复%d条删除账本未删除相应的周期记账的周期记账配置", count);
                    }
                } catch (SQLException e) {
                    new Logger().error("fixOldBkAaDelete failed!", e);
                }
            }
        });
    }


    /**
     * 借贷删除时关联的流水没标记删除，在此将其标记删除
     */
    public static void fixLoanChargeDelete(final Context context) {
        // Sets operatortype 2 on charges of ichargetype 2 whose cid is the id of a loan with
        // operatortype 2, at the version as is, and logs how many changed.
        RepositoryProvider.getInstance().getBaseRepository().getCurrentVersion(context, null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Dao<UserCharge, String> ucDao = DBHelper.getInstance(context).getUserChargeDao();

                    String sql = "update bk_user_charge set operatortype = 2, iversion = ? " +
                            "where ichargetype = 2 and operatortype != 2 " +
                            "and cid in (" +
                            "    select loanid from bk_loan where operatortype = 2)";
                    int count = ucDao.updateRaw(sql, String.valueOf(aLong));
                    if (count > 0) {
                        new Logger().error("修复%d条删除借贷未删除对应的流水的流水条数", count);
                    }

                } catch (SQLException e) {
                    new Logger().error("fixLoanChargeDelete failed!", e);
                }
            }
        });
    }




    /**
     * Holds one transfer charge row from fixOldTransferCharge's query, with the write date as
     * milliseconds, for in-memory pairing; identity is the charge id alone.
     */
    private static class FundTransformTmpData {
        private String ichargeid;
        private double money;
        private String fundId;
        private String billTypeId;
        private long updateTime;
        private String date;

        /**
         * Returns the first candidate in list order that matches, or null; callers pass only the
         * entries after the searched one.
         */
        static FundTransformTmpData findPairTransformData(List<FundTransformTmpData> datas, FundTransformTmpData find, List<FundTransformTmpData> paired) {
            for (FundTransformTmpData data : datas) {
                // A partner is not in paired yet, has the other bill type, exactly the same double
                // amount and bill date, and an update time strictly within one second. For 5000 ms
                // that means 4001 to 5999.
                if (!paired.contains(data) && !data.billTypeId.equals(find.billTypeId) &&
                        data.money == find.money &&
                        data.date.equals(find.date) &&
                        data.updateTime > find.updateTime - 1000 &&
                        data.updateTime < find.updateTime + 1000) {
                    return data;
                }
            }
            return null;
        }

        /**
         * Hash and equality use only ichargeid, so list contains checks compare charges by id.
         */
        @Override
        public int hashCode() {
            return ichargeid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof FundTransformTmpData && ichargeid.equals(((FundTransformTmpData) obj).ichargeid);
        }
    }
}
