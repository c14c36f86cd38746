/*
 * Stores, in the local database through ORMLite, each user's bill categories per account book
 * (UserBill rows) and the bill types they point to. Most methods return an RxJava Observable that
 * queries or writes only when subscribed, emits one value, then completes, or passes the
 * SQLException to onError. Local writes first read the user's current sync version from the
 * injected source and stamp one more than it, along with an update time and an operation type: 1
 * for saves, 2 for deletions. The since queries hand those rows to sync. The merge methods apply
 * server rows inside a transaction.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.exception.DuplicateBillNameException;
import com.lormevio.accounting.repo.UserBillService;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class BillRepository implements UserBillService {
    private Logger logger = new Logger();

    /**
     * Source of each user's current sync version; every local write below reads it first and
     * stamps one more than it on the rows it saves.
     */
    private UserCountService versionSource;

    public BillRepository(UserCountService versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Observable<List<UserBill>> getUserBillsByType(Context context, final User user,
                                                         final int itype, final String booksId) {
        // Only the application context is captured by the deferred subscriber, so the short-lived
        // context passed in is not the one held.
        final Context appContext = context.getApplicationContext();
        // Nothing runs until subscription, and each subscription queries again, emitting one list
        // and completing, or emitting the SQLException through onError.
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {

            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    // The or() pairs only the preceding cparent clause with isNull, and and(3)
                    // then joins operatortype, itype and that pair: operatortype <> 2 AND itype =
                    // ? AND (cparent <> 'root' OR cparent IS NULL). The isNull branch is needed
                    // because in SQL a NULL cparent fails a plain <> test.
                    QueryBuilder<BillType, String> billTypeQueryBuilder
                            = helper.getBillTypeDao().queryBuilder();
                    //排除 cparent 为 root 的收支类型，cparent 为 null 的保留
                    billTypeQueryBuilder.where().ne("operatortype",
                            2).eq("itype", itype)
                            .ne("cparent", "root")
                            .or().isNull("cparent").and(3);
                    QueryBuilder<UserBill, String> builder =
                            helper.getUserBillDao().queryBuilder();
                    // Only the user's own rows in the given book with istate 1 and operatortype
                    // other than 2 are read; the join keeps those whose bill type passes the
                    // filter above, sorted by iorder ascending.
                    builder.where().eq("cuserid", user.getUserId()).and()
                            .eq("istate", 1).and().ne("operatortype",
                            2).and().eq("cbooksid", booksId);
                    builder.join(billTypeQueryBuilder);
                    builder.orderBy("iorder", true);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<List<UserBill>> getUserBillsByBooksId(Context context, final User user, final String cbooksId,
                                                         final int itype) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {

            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<BillType, String> billTypeQueryBuilder
                            = helper.getBillTypeDao().queryBuilder();
                    // First query: custom bill types of the given itype whose cparent is root.
                    billTypeQueryBuilder.where().eq("itype", itype)
                            .and().eq("cparent", "root")
                            .and().eq("icustom", 1);
                    List<BillType> billTypes= billTypeQueryBuilder.query();
                    // Calling where() again replaces the earlier condition on the same builder, so
                    // this second query has no itype or icustom filter. It takes types whose
                    // ibookstype is one character other than "0" and whose cparent is null, and
                    // its rows are appended after the first query's.
                    billTypeQueryBuilder.where().ne("ibookstype","0")
                            .and().raw("length(ibookstype) = 1")
                            .and().isNull("cparent");
                    billTypes.addAll(billTypeQueryBuilder.query());
                    // Each type becomes a new, unsaved UserBill for the given user and book, kept
                    // in query order; nothing is written to the database.
                    List<UserBill> userBills = new ArrayList<UserBill>(billTypes.size());
                    for (BillType billType : billTypes) {
                        UserBill userBill = new UserBill(billType, user, cbooksId, 0, null, 0L, 0);
                        userBills.add(userBill);
                    }
                    subscriber.onNext(userBills);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<List<UserBill>> getUserBillsByTypeFlag(Context context,
                                                             final User user, final int itype,
                                                             final String booksId,
                                                             final boolean custom) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<BillType, String> billTypeQueryBuilder
                            = helper.getBillTypeDao().queryBuilder();
                    // custom=true picks user-defined types under a non-root parent; custom=false
                    // picks built-in types with no parent; both are limited to itype.
                    if (custom) {
                        billTypeQueryBuilder.where().eq("icustom", 1).and()
                                .ne("cparent", "root").and().eq("itype", itype);
                    } else {
                        billTypeQueryBuilder.where().eq("icustom", 0).and()
                                .isNull("cparent").and()
                                .eq("itype", itype);
                    }

                    //账本不在 BooksType 表中时到共享账本表中查找
                    AccountBook currentBook = helper.getBooksTypeDao().queryForId
                            (booksId);
                    if (currentBook == null) {
                        currentBook = helper.getShareBooksDao().queryForId(booksId);
                    }
                    // A book with parent type 0 returns only its own rows: istate 0 (the state
                    // removeUserBill writes), not deleted, joined on the chosen types and sorted
                    // by iorder.
                    if (currentBook.getParentType() == 0) {
                        QueryBuilder<UserBill, String> sharedUserBillQueryBuilder
                                = helper.getUserBillDao().queryBuilder();
                        sharedUserBillQueryBuilder.where().eq("cbooksid", booksId).
                                and().eq("istate", 0).and().ne("operatortype",
                                2);
                        sharedUserBillQueryBuilder.join(billTypeQueryBuilder);
                        sharedUserBillQueryBuilder.orderBy("iorder", true);
                        subscriber.onNext(sharedUserBillQueryBuilder.query());
                    } else {
                        QueryBuilder<UserBill, String> ownerUserBillQueryBuilder

                                = helper.getUserBillDao().queryBuilder();
                        // Otherwise the book's own istate 0 rows come first, without an orderBy.
                        ownerUserBillQueryBuilder.where().eq("cbooksid", booksId).and()
                                .eq("istate", 0).and().ne("operatortype",
                                2);
                        List<UserBill> bills = ownerUserBillQueryBuilder.join(billTypeQueryBuilder).query();

                        //该账本中 istate 为 1 的收支类型 id
                        QueryBuilder<UserBill, String> innerUserBillQueryBuilder
                                = helper.getUserBillDao().queryBuilder();
                        // Yields the ids of bill types that have istate 1 in this book; it is used
                        // below only as the NOT IN list.
                        innerUserBillQueryBuilder.where().eq("cbooksid",
                                booksId).and().eq("istate", 1);
                        innerUserBillQueryBuilder.selectColumns("cbillid");

                        //以用户 id 为账本 id 的收支类型中，不在上面结果里的部分，归到当前账本下
                        QueryBuilder<UserBill, String> memberUserBillQueryBuilder

                                = helper.getUserBillDao().queryBuilder();
                        memberUserBillQueryBuilder.where().eq("cbooksid",
                                user.getUserId()).and().notIn("cbillid",
                                innerUserBillQueryBuilder).and()
                                .ne("operatortype", 2);
                        List<UserBill> memberBills = memberUserBillQueryBuilder.join
                                (billTypeQueryBuilder).query();
                        // The matched rows are changed only in memory, taking the current book id
                        // and state 0, and are never saved, so the database still files them under
                        // the user id. Example: a type with istate 1 in this book is left out; a
                        // type stored only under the user id appears as a state 0 row of this
                        // book.
                        for (UserBill bill : memberBills) {
                            bill.setBooksId(booksId);
                            bill.setState(0);
                            bill.setId(bill.getId());
                        }
                        bills.addAll(memberBills);
                        subscriber.onNext(bills);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Void> removeUserBill(Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();

        // The user's current version is read first. Every write below stamps
        // version + 1.
        return versionSource.getCurrentVersion(appContext, userBill
                .getUser().getUserId()).map(new Func1<Long, Void>() {
            @Override
            public Void call(Long version) {
                // Holds the UserBill class lock, which addUserBill also takes, so in-process
                // writers do not interleave reading an order and saving a bill.
                synchronized (UserBill.class) {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    try {

                        Dao<UserBill, String> dao = helper.getUserBillDao();
                        //获得当前的最大收支类型 order 值
                        GenericRawResults<String[]> results
                                = dao.queryRaw("select ifnull(max(iorder), 1) from bk_user_bill " +
                                "where cuserid = ?", userBill.getUser().getUserId());
                        // ifnull turns a user with no rows into 1, giving order 2. With max iorder
                        // 7 the bill gets order 8, after all the user's others. The operation type
                        // is 1, not the deletion marker 2, so the row stays out of the deleted
                        // set.
                        int maxOrder = Integer.valueOf(results.getFirstResult()[0]);
                        userBill.setState(0);
                        userBill.setUpdateTime(new Date());
                        userBill.setOperationType(1);
                        userBill.setVersion(version + 1);
                        userBill.setOrder(maxOrder + 1);
                        dao.update(userBill);
                    } catch (SQLException e) {
                        logger.d("removeUserBill failed", e);
                        // map hands the RuntimeException to the subscriber's onError; on success
                        // the emitted value is always null.
                        throw new RuntimeException(e);
                    }
                }
                return null;
            }
        });

    }

    @Override
    public Observable<Integer> addUserBill(Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        // zipWith pairs the version with the max order. Both sources emit a single value, so the
        // function runs once per subscription. Example: version 41 and max order 12 give version
        // 42, order 13, state 1.
        return versionSource.getCurrentVersion(appContext, userBill.getUser().getUserId())
                .zipWith(getMaxUserBillOrder(appContext, userBill.getUser()), new Func2<Long, Integer, Integer>
                        () {
                    @Override
                    public Integer call(Long version, Integer count) {
                        synchronized (UserBill.class) {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                Dao<UserBill, String> dao = helper.getUserBillDao();
                                userBill.setState(1);
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(1);
                                userBill.setVersion(version + 1);
                                // count is the user's max iorder from getMaxUserBillOrder, so the bill
                                // moves after every existing one. When the user has no rows, count
                                // is 0x1FFFFFFF.
                                userBill.setOrder(count + 1);
                                // Emits the rows changed by createOrUpdate, which inserts when the
                                // id is absent and updates otherwise.
                                return dao.createOrUpdate(userBill).getNumLinesChanged();
                            } catch (SQLException e) {
                                logger.d("addUserBill failed", e);
                                throw new RuntimeException(e);

                            }
                        }
                    }
                });

    }


    @Override
    public Observable<Integer> addCustomUserBill(Context context, final UserBill userBill,
                                                final boolean includeDeleted) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getCurrentVersion(appContext, userBill.getUser().getUserId())
                .zipWith(getMaxUserBillOrder(appContext, userBill.getUser()), new Func2<Long, Integer, Integer>
                        () {
                    @Override
                    public Integer call(Long version, Integer count) {

                        // Sum of rows changed: at most one for the bill type plus one for the user
                        // bill.
                        int result = 0;
                        BillType billType = userBill.getBillType();

                        DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            /**
                             * 根据收支类型名称、类型和账本id查找其他收支类型的记录
                             *
                             * 用来判断是否有相同名字的收支类型被添加了
                             * */
                            QueryBuilder<UserBill, String> userBillQb = helper.getUserBillDao().queryBuilder();
                            // Duplicate check: any bill in the same book whose type has the same
                            // name and itype but a different id. Without includeDeleted, bills
                            // with operatortype 2 are ignored.
                            Where<UserBill, String> where = userBillQb.where()
                                    .eq("cbooksid", userBill.getBooksId());

                            if (!includeDeleted) {
                                where.and().ne("operatortype", 2);
                            }

                            QueryBuilder<BillType, String> billTypeQueryBuilder = helper.getBillTypeDao().queryBuilder();
                            billTypeQueryBuilder.where().eq("cname", billType.getName()).and()
                                    .ne("id", billType.getId()).and().eq("itype", billType.getType());
                            userBillQb.join(billTypeQueryBuilder);
                            //operatortype 为 2 的记录排在最后
                            userBillQb.orderByRaw("case when bk_user_bill.operatortype = 2 then 2 else 1 end asc")
                                    .orderBy("cwritedate", false);
                            // Live rows sort before deleted ones and newer cwritedate first, so
                            // the exception carries a live match whenever one exists.
                            UserBill sameBill = userBillQb.queryForFirst();

                            if (null != sameBill) {
                                // It is thrown from Func2.call, so it must be unchecked. It
                                // reaches the subscriber through onError before anything is
                                // written.
                                throw new DuplicateBillNameException("已有相同名称了，换一个吧", sameBill);
                            }

                            //只保存自定义且 cparent 不为 root 的收支类型
                            if (billType.getCustom() == 1 && !"root".equals(billType.getParentId())) {
                                // The saved type gets the same state, version and order values as
                                // the user bill below.
                                billType.setState(1);
                                billType.setUpdateTime(new Date());
                                billType.setOperationType(1);
                                billType.setVersion(version + 1);
                                billType.setOrder(count + 1);

                                result += helper.getBillTypeDao().createOrUpdate(billType).getNumLinesChanged();
                            }
                            userBill.setState(1);
                            userBill.setUpdateTime(new Date());
                            userBill.setOperationType(1);
                            userBill.setVersion(version + 1);
                            userBill.setOrder(count + 1);

                            // The user bill is saved in every non-duplicate case, including
                            // built-in or root types whose type row was not saved.
                            result += helper.getUserBillDao().createOrUpdate(userBill).getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.d("addCustomUserBill failed", e);
                            throw new RuntimeException(e);

                        }

                        return result;
                    }
                });
    }

    @Override
    public Observable<Integer> getMaxUserBillOrder(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        // Emits exactly one Integer per subscription: the user's largest iorder, or the constant
        // below.
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserBill, String> billDao = dbHelper.getUserBillDao();
                    GenericRawResults<String[]> result = billDao
                            .queryRaw("select max(ub.iorder) from bk_user_bill ub where ub.cuserid=? "
                                    , user.getUserId());

                    // An aggregate over no rows still returns one row, holding NULL, which the
                    // null or empty check turns into 0x1FFFFFFF. Otherwise the stored max is
                    // parsed, so "12" gives 12.
                    String[] values = result.getFirstResult();
                    if (values == null || !(values.length > 0) || TextUtils
                            .isEmpty(values[0])) {
                        subscriber.onNext(0x1FFFFFFF);
                    } else {
                        subscriber.onNext(Integer.valueOf(values[0]));
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<String[]>> getUserBillSummaries(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String[]>>() {
            @Override
            public void call(Subscriber<? super List<String[]>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // Pairs each of the user's bills with its type name, keeping only itype 1
                    // types whose istate is not 2 and whose name is not empty.
                    StringBuilder sql = new StringBuilder();
                    sql.append("select ub.cbillid, bt.cname from bk_user_bill ub, bk_bill_type bt")
                            .append(" where ub.cuserid = ? and ub.cbillid = bt.id and bt.itype = 1")
                            .append(" and bt.istate <> 2 and bt.cname != '' ");
                    // queryRaw runs the SQL as written, so which DAO issues it does not limit the
                    // tables read.
                    List<String[]> results = dbHelper.getBudgetDao()
                            .queryRaw(sql.toString(), user.getUserId()).getResults();

                    // Emits a list of two parallel arrays, bill ids first and names second, with
                    // index i of both from the same row; with no rows both arrays have length 0.
                    List<String[]> stringsList = new ArrayList<>();
                    String[] bills =  new String[results.size()];
                    String[] names =  new String[results.size()];
                    for (int i = 0; i < results.size(); i++) {
                        bills[i] = results.get(i)[0];
                        names[i] = results.get(i)[1];
                    }
                    stringsList.add(bills);
                    stringsList.add(names);
                    subscriber.onNext(stringsList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getId failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<UserBill>> getUserBillsSince(Context context, final User user, final long since) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserBill, String> billQueryBuilder = helper.getUserBillDao().queryBuilder();
                    // Emits the user's bills whose iversion is strictly greater than since, that
                    // is, rows stamped after that sync version.
                    billQueryBuilder.where().eq("cuserid", user).and().gt("iversion", since);
                    subscriber.onNext(billQueryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getSyncUserBill failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<BillType>> getBillTypesSince(Context context, final User user, final long since) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillType>>() {
            @Override
            public void call(Subscriber<? super List<BillType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BillType, String> btQueryBuilder = helper.getBillTypeDao().queryBuilder();
                    QueryBuilder<UserBill, String> ubQueryBuilder = helper.getUserBillDao().queryBuilder();
                    ubQueryBuilder.where().eq("cuserid", user);
                    // Custom types under a non-root, non-null parent, left-joined to the user's
                    // bills. ge means a type stamped exactly at since is included, while
                    // getUserBillsSince uses gt.
                    btQueryBuilder.where().eq("icustom", 1).and().ne("cparent", "root").and()
                            .isNotNull("cparent").and()
                            .ge("iversion", since);
                    btQueryBuilder.leftJoin(ubQueryBuilder);
                    subscriber.onNext(btQueryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeUserBills(final Context context, final User user, final Iterator<UserBill> userBillIterator,
                                  final long since, final long version) {
        boolean result = false;
        final Context appContext = context.getApplicationContext();

        // Runs under the FundAccount class lock and inside one transaction. An SQLException rolls
        // the work back and is logged, and the method returns false.
        synchronized (FundAccount.class) {

            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                result = TransactionManager.callInTransaction(helper.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                Dao<UserBill, String> userBillDao = helper.getUserBillDao();
                                UpdateBuilder<UserBill, String> userBillUpdateBuilder = userBillDao
                                        .updateBuilder();
                                // Before server rows are applied, every local row above since is
                                // moved to version + 1; the filter has no user condition. Example:
                                // since 40, version 45 turns rows at 41 to 44 into 46.
                                userBillUpdateBuilder.updateColumnValue("iversion", version + 1);
                                userBillUpdateBuilder.where().gt("iversion", since);
                                userBillUpdateBuilder.update();

                                User cuser = null;

                                while (userBillIterator.hasNext()) {
                                    UserBill userBill = userBillIterator.next();
                                    userBill.restoreForeignId();
                                    cuser = userBill.getUser();
                                    // A missing book id defaults to the user id, the book id that
                                    // getUserBillsByTypeFlag reads member rows under.
                                    if (userBill.getBooksId() == null) {
                                        userBill.setBooksId(userBill.getUser().getUserId());
                                    }
                                    QueryBuilder<UserBill, String> userBillQueryBuilder = userBillDao
                                            .queryBuilder();
                                    userBillQueryBuilder.where()
                                            .eq("cbooksid", userBill.getBooksId()).and()
                                            .eq("cbillid", userBill.getBillType().getId());

                                    // Rows are matched by book id and bill type id. A new pair is
                                    // inserted; an existing row is overwritten only when the
                                    // incoming version is strictly higher, so equal or older
                                    // versions are skipped.
                                    UserBill local = userBillQueryBuilder.queryForFirst();
                                    if (local == null) {
                                        userBillDao.create(userBill);
                                    } else if (local.getVersion() < userBill.getVersion()) {
                                        //只更新版本更高的数据
                                        userBillDao.update(userBill);
                                    }
                                }

                                // cuser keeps the last merged bill's user, so the cleanup runs
                                // only when the iterator yielded at least one bill, and only for
                                // that user.
                                if (cuser != null) {
                                    String userId = cuser.getUserId();
                                    //删除 iparenttype 为 0 的账本下，cbillid 长度小于 8 且落在固定 id 区间内的收支类型数据
                                    int delCount = helper.getUserBillDao().executeRaw("delete from bk_user_bill where id " +
                                            "in (select ub.id from bk_user_bill ub, bk_books_type" +
                                            " bt where bt.cbooksid = ub.cbooksid and bt.iparenttype = 0 and length" +
                                            "(ub.cbillid) < 8 and (cbillid between 1058 and 1126 or cbillid between " +
                                            "2028 and 2049) and ub" +
                                            ".cuserid = ?)", userId);
                                    // The deleted count is only logged and does not affect the
                                    // result.
                                    if (delCount > 0) {
                                        logger.d("删除异常收支类型数量：%d, userId=%s", delCount, userId);
                                    }
                                }

                                // Returning normally lets the transaction commit.
                                return true;
                            }
                        });
            } catch (SQLException e) {
                logger.d("mergeUserBillList failed", e);
            }
        }

        return result;
    }

    @Override
    public boolean mergeBillTypes(final Context context, final User user, final Iterator<BillType> billTypeIterator,
                                  final long since, final long version) {
        boolean result = false;
        final Context appContext = context.getApplicationContext();

        // Locks on BillType, not on the FundAccount class that mergeUserBills uses, so the two
        // merges do not block each other.
        synchronized (BillType.class) {

            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                result = TransactionManager.callInTransaction(helper.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {

                                Dao<BillType, String> billTypeDao = helper.getBillTypeDao();
                                UpdateBuilder<BillType, String> billTypeUpdateBuilder = billTypeDao
                                        .updateBuilder();
                                // Same versioning step as mergeUserBills: local types changed
                                // since since are moved to version + 1 first.
                                billTypeUpdateBuilder.updateColumnValue("iversion", version + 1);
                                billTypeUpdateBuilder.where().gt("iversion", since);
                                billTypeUpdateBuilder.update();

                                // One builder is reused for every item; where() replaces the
                                // previous conditions each time, and and(2) joins the bill id and
                                // user id clauses.
                                QueryBuilder<UserBill, String> billQueryBuilder = helper.getUserBillDao().queryBuilder();
                                while (billTypeIterator.hasNext()) {
                                    BillType billType = billTypeIterator.next();
                                    billQueryBuilder.where().eq("cbillid", billType.getId()).eq("cuserid", user.getUserId()).and(2);

                                    UserBill userBill = billQueryBuilder.queryForFirst();
                                    // The local type is found only through one of the user's bills
                                    // that points at it. With no such bill it counts as absent
                                    // even when a type row exists, and createOrUpdate then inserts
                                    // or overwrites it.
                                    BillType localBillType = userBill == null ? null : userBill.getBillType();

                                    // A locally deleted type (operation type 2) is never
                                    // overwritten. Otherwise an incoming deletion always wins, and
                                    // any other incoming type wins only when the local update time
                                    // is missing or strictly older. Example: local 10:00 against
                                    // incoming 10:05 updates; equal times keep the local row.
                                    if (localBillType == null) {

                                        billTypeDao.createOrUpdate(billType);

                                    } else if (localBillType.getOperationType() != 2) {

                                        if (billType.getOperationType() == 2) {
                                            billTypeDao.update(billType);

                                        } else if (localBillType.getUpdateTime() == null || localBillType
                                                .getUpdateTime().getTime() < billType.getUpdateTime().getTime()) {
                                            billTypeDao.update(billType);
                                        }
                                    }
                                }

                                return true;
                            }
                        });
            } catch (SQLException e) {
                logger.d("mergeBillType failed", e);
            }
        }

        return result;
    }

    @Override
    public int deleteUserBills(Context context, User user) throws SQLException {
        // Runs at once on the caller's thread, not in an Observable. It removes every row of the
        // user regardless of book or state and returns the number deleted.
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<UserBill, String> builder = helper.getUserBillDao().deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    @Override
    public Observable<Integer> saveUserBillList(Context context, final List<UserBill> userBills) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 without reading a version.
        if (userBills == null || userBills.size() == 0) {
            return Observable.just(0);
        } else {
            // The version is read for the first bill's user and applied to every bill in the list.
            return versionSource.getCurrentVersion(appContext,
                    userBills.get(0).getUser().getUserId())
                    .map(new Func1<Long, Integer>() {
                        @Override
                        public Integer call(Long version) {
                            return persistUserBillList(version);
                        }

                        public Integer persistUserBillList(final Long version) {
                            final DBHelper helper = DBHelper.getInstance(appContext);

                            try {
                                // All updates share one timestamp and one version inside a single
                                // transaction, so a failure rolls back all of them. The result is
                                // the list size, not rows changed; an SQLException becomes a
                                // RuntimeException that reaches onError.
                                return TransactionManager.callInTransaction(
                                        helper.getConnectionSource(), new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                Date currentDate = new Date();
                                                Dao<UserBill, String> dao = helper.getUserBillDao();
                                                for (UserBill userBill : userBills) {
                                                    userBill.setUpdateTime(currentDate);
                                                    userBill.setOperationType(1);
                                                    userBill.setVersion(version + 1);
                                                    dao.update(userBill);
                                                }
                                                return userBills.size();
                                            }
                                        });
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
    }

    @Override
    public Observable<Integer> markUserBillsDeleted(Context context, final Collection<UserBill> userBills) {

        // A null or empty collection emits 0 without reading a version.
        if (userBills == null || userBills.size() == 0) {
            return Observable.just(0);
        } else {
            final Context appContext = context.getApplicationContext();
            UserBill first = userBills.iterator().next();
            return versionSource.getCurrentVersion(appContext, first.getUser().getUserId())
                    .flatMap(new Func1<Long, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(final Long version) {
                            return Observable.create(new Observable.OnSubscribe<Integer>() {
                                @Override
                                public void call(Subscriber<? super Integer> subscriber) {
                                    final DBHelper helper = DBHelper.getInstance(appContext);
                                    try {
                                        int result = TransactionManager.callInTransaction(helper
                                                .getConnectionSource(), new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                // Soft delete: rows are kept with operation type 2,
                                                // the marker the queries here exclude, and
                                                // createOrUpdate inserts bills not yet stored.
                                                // Example: version 41 stamps every bill with 42.
                                                long newVersion = 1 + version;
                                                Date currentDate = new Date();
                                                for (UserBill userBill : userBills) {
                                                    userBill.setVersion(newVersion);
                                                    userBill.setOperationType(2);
                                                    userBill.setUpdateTime(currentDate);
                                                    helper.getUserBillDao().createOrUpdate(userBill);
                                                }
                                                return userBills.size();
                                            }
                                        });

                                        subscriber.onNext(result);
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        // throwOrReport rethrows fatal errors and sends the rest
                                        // to the subscriber's onError.
                                        Exceptions.throwOrReport(e, subscriber);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public Observable<List<BillType>> getBillTypesByIds(Context context, final List<String>
            ids) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillType>>() {
            @Override
            public void call(Subscriber<? super List<BillType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BillType, String> builder = helper.getBillTypeDao()
                            .queryBuilder();

                    List<BillType> billTypeList = new ArrayList<>();
                    // One query runs per id, with where() reset on each pass. An id with no row
                    // adds null, so positions match the input list; an empty id list emits an
                    // empty list.
                    for (String id : ids) {
                        BillType billType = builder.where().eq("id", id).queryForFirst();
                        billTypeList.add(billType);
                    }
                    subscriber.onNext(billTypeList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserBillTypeById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
