/*
 * Stores and reads budget rows through ORMLite's budget DAO, both for edits made on this device
 * and for merging budgets that arrive in a sync batch. Each of the four writes first asks
 * UserCountService for the user's current version and stamps the row with that value plus one.
 * Three of them do so inside a lock on Budget.class, and importBudgetBatch holds the same lock for
 * its whole transaction. Deletion is soft: the row stays with operation type 2, which every read
 * except loadBudgetsSince filters out. Reads are deferred Observables that run their query on each
 * subscription.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.BudgetDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.sync.SyncManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BudgetRepositoryImpl implements BudgetDao {

    /**
     * Used on failure paths and for one debug line after a successful import.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the per-user version that saveBudget, saveBudgetForDate, deleteBudget and
     * updateBudget each stamp onto a row as that value plus one.
     */
    private UserCountService userCountService;

    /**
     * The service is stored as given; a null here only fails later, when a write calls
     * getCurrentVersion on it.
     */
    public BudgetRepositoryImpl(UserCountService userCountService) {

        this.userCountService = userCountService;
    }

    /**
     * Creates or overwrites the budget keyed by its id and emits the number of rows changed, or 0
     * when the database call fails. The record passed in is modified in place before the write.
     */
    @Override
    public Observable<Integer> saveBudget(Context context, @NonNull final Budget record) {

        final Context appContext = context.getApplicationContext();
        // The write runs inside map, so nothing is stored until the returned Observable is
        // subscribed and the version lookup emits; it runs once for each version emitted.
        return userCountService.getCurrentVersion(appContext, record.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long lastVersion) {

                        // This is the same lock used by saveBudgetForDate, deleteBudget and
                        // importBudgetBatch. Two saves therefore cannot read the same maximum and
                        // both write it plus one.
                        synchronized (Budget.class) {

                            int result;
                            try {

                                final DBHelper helper = DBHelper.getInstance(appContext);
                                // Add time and update time get the same instant, also when
                                // createOrUpdate ends up updating an existing row.
                                final Date time = Calendar.getInstance().getTime();
                                record.setUpdateTime(time);
                                record.setAddTime(time);
                                // With a current version of 41 the row is written as 42, which
                                // places it above any sinceVersion of 41 or less in
                                // loadBudgetsSince.
                                record.setVersion(lastVersion + 1);
                                final CreateOrUpdateStatus status = helper.getBudgetDao()
                                        .createOrUpdate(record);
                                result = status.getNumLinesChanged();

                            } catch (SQLException e) {

                                logger.error("addOrModifyChargeRecord failed", e);
                                // Failure is reported as zero changed rows, not through onError,
                                // so a subscriber has to read 0 as a failed save.
                                result = 0;
                            }
                            return result;
                        }
                    }
                });
    }

    /**
     * Emits the first budget with the given id unless it is soft-deleted; a missing or deleted id
     * emits null before completing. The user argument is not part of the query.
     */
    @Override
    public Observable<Budget> loadBudgetById(final Context context, @NonNull final User user,
                                               @NonNull final String budgetId) {

        final Context appContext = context.getApplicationContext();

        // The raw OnSubscribe is bridged to a typed method: call casts the subscriber and hands it
        // to subscribe, where the query runs once per subscription on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super Budget> subscriber) {

                try {
                    final Dao<Budget, String> dao =
                            DBHelper.getInstance(appContext).getBudgetDao();
                    final QueryBuilder<Budget, String> builder = dao.queryBuilder();
                    final Where<Budget, String> where = builder.where();
                    where.eq("ibid", budgetId).and().ne("operatortype", 2);
                    subscriber.onNext(builder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {

                    logger.error("getBudgetById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Derives a period that ends on the given date, optionally refuses a period that already holds
     * a deleted budget of the same kind, then writes the budget. Emits the number of changed rows,
     * or 0 when the period is refused or the write fails.
     */
    @Override
    public Observable<Integer> saveBudgetForDate(Context context, final Budget budget,
                                                 @NonNull final Date date, final boolean checkForExistence) {

        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long lastVersion) {

                synchronized (Budget.class) {

                    final DBHelper helper = DBHelper.getInstance(appContext);

                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    final Date enddate, startdate;
                    int result;

                    try {

                        // The end keeps the time of day carried by date, and the start inherits
                        // that time. Both bounds are therefore exact timestamps, not whole days.
                        enddate = calendar.getTime();

                        // 按预算类型从结束日期倒推开始日期
                        if (budget.getType() == 0) {

                            // Weekly: an end on the 10th gives a start on the 4th, seven days
                            // counting both ends.
                            calendar.add(Calendar.DAY_OF_MONTH, -6);
                            startdate = calendar.getTime();

                        } else if (budget.getType() == 1) {

                            // Type 1 goes forward one day, then back one month. An end on the 15th
                            // gives a start on the 16th of the previous month, an end on 11-30 a
                            // start on 11-01.
                            calendar.add(Calendar.DATE, 1);
                            calendar.add(Calendar.MONTH, -1);
                            startdate = calendar.getTime();

                        } else {

                            // Any type other than 0 or 1 is treated as yearly: forward one day,
                            // back one year.
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            calendar.add(Calendar.YEAR, -1);
                            startdate = calendar.getTime();
                        }

                        // The check matches a row with the same type, both dates, user and books,
                        // and operation type 2. The six eq clauses are chained without joins, and
                        // where.and(6) combines them with AND.
                        if (checkForExistence) {

                            final Dao<Budget, String> dao = helper.getBudgetDao();

                            final QueryBuilder<Budget, String> query =
                                    dao.queryBuilder();
                            final Where<Budget, String> where = query.where();

                            where.eq("itype", budget.getType())
                                    .eq("csdate", startdate).eq("cedate", enddate)
                                    .eq("cuserid", budget.getUser())
                                    .eq("cbooksid", budget.getBooksType().getBooksId()).eq(
                                    "operatortype", 2);

                            where.and(6);

                            // 同一时段已有被删除的预算时不再添加
                            if (query.queryForFirst() != null) {
                                // Returns 0 without writing anything, the same value the catch
                                // below yields.
                                return 0;
                            }
                        }

                        // The budget's own fields are overwritten: the dates come from the derived
                        // period, the remind flag and operation type are set to 0, and both
                        // timestamps share one instant.
                        final Date now = new Date();
                        budget.setStartdate(startdate);
                        budget.setEndDate(enddate);
                        budget.setHasRemind(0);
                        budget.setOperationType(0);
                        budget.setUpdateTime(now);
                        budget.setAddTime(now);
                        // The version rule is the same as in saveBudget, so the written row is
                        // returned by loadBudgetsSince for any sinceVersion below lastVersion + 1.
                        budget.setVersion(lastVersion + 1);

                        // createOrUpdate writes by the budget's id, so a budget whose id is
                        // already stored overwrites that row instead of adding a new one.
                        result = helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();

                    } catch (SQLException e) {

                        logger.error("addFixedDateBudget failed ->", e);
                        result = 0;
                    }
                    return result;
                }
            }
        });
    }

    /**
     * Soft-deletes the budget: the row stays in the table with operation type 2, a new version and
     * a new update time. Emits the number of rows updated.
     */
    @Override
    public Observable<Integer> deleteBudget(Context context, final Budget record) {

        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, record.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long lastVersion) {
                        synchronized (Budget.class) {

                            final DBHelper helper = DBHelper.getInstance(appContext);
                            try {

                                final Dao<Budget, String> dao = helper.getBudgetDao();

                                // Operation type 2 is the marker that every read here except
                                // loadBudgetsSince excludes, and the one importBudgetBatch treats
                                // as final.
                                record.setOperationType(2);
                                record.setVersion(lastVersion + 1);
                                record.setUpdateTime(new Date());

                                // update matches by id, so a record whose id is not stored updates
                                // nothing and emits 0.
                                return dao.update(record);

                            } catch (SQLException e) {

                                logger.error("delete budget failed->" + record, e);
                                // Rethrowing inside map turns the SQLException into onError on the
                                // returned Observable, whereas saveBudget emits 0 for the same
                                // kind of failure.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Emits every budget of the user with a version above sinceVersion. Deleted rows are included,
     * so soft deletions are part of what is returned.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsSince(Context context, final User user,
                                                     final long sinceVersion) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                final DBHelper helper = DBHelper.getInstance(appContext);
                try {

                    final Dao<Budget, String> dao = helper.getBudgetDao();
                    final QueryBuilder<Budget, String> builder = dao.queryBuilder();
                    final Where<Budget, String> where = builder.where();
                    where.eq("cuserid", user).and().gt("iversion", sinceVersion);
                    // query returns an empty list when nothing matches, and that list is emitted
                    // like any other.
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.error("getSyncBudgets failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges a batch of budgets from elsewhere into the table and returns true, or false if the
     * transaction failed. The iterator is consumed during the call.
     */
    @Override
    public boolean importBudgetBatch(final Context context, final Iterator<Budget> budgets,
                                     final long sinceVersion, final long version) {

        final Context appContext = context.getApplicationContext();
        // The lock is taken before the transaction starts and released after it ends. The locked
        // writers therefore see the version bump and the merge as one step and cannot take a
        // version in between.
        synchronized (Budget.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                // An exception in the callable rolls back the whole transaction, the version bump
                // included, and reaches the catch below as an SQLException, so the method returns
                // false.
                return TransactionManager.callInTransaction(helper.getConnectionSource(),
                        new Callable<Boolean>() {
                            public Boolean call() throws Exception {

                                final Dao<Budget, String> dao = helper.getBudgetDao();
                                final UpdateBuilder<Budget, String> updateBuilder = dao.updateBuilder();
                                // Every row whose version is above sinceVersion is moved to version + 1,
                                // so these local changes rank above the current version. With
                                // sinceVersion 10 and version 15, rows at 11 through 15 all become 16.
                                updateBuilder.updateColumnValue("iversion", version + 1);
                                updateBuilder.where().gt("iversion", sinceVersion);
                                updateBuilder.update();

                                // Each incoming budget is compared with the stored row of the same
                                // id. The rules run in order, so a local deletion wins over every
                                // incoming state and an incoming deletion wins over any live local
                                // row.
                                while (budgets.hasNext()) {
                                    final Budget incoming = budgets.next();
                                    // 恢复外键
                                    incoming.restoreForeignId();
                                    // restoreForeignId runs before this lookup and before any
                                    // write, so a created or updated row carries the restored
                                    // references.
                                    final Budget local = dao.queryForId(incoming.getBudgetId());
                                    if (local == null) {
                                        // With no local row, the incoming budget is inserted as
                                        // is, keeping its own version and operation type.
                                        dao.create(incoming);
                                    }else if (local.getOperationType() == 2) {
                                        // A row already deleted locally cannot be brought back by
                                        // the batch.
                                        continue;
                                    }else if (incoming.getOperationType() == 2) {
                                        // An incoming deletion replaces the live local row
                                        // whatever the two update times are.
                                        dao.update(incoming);
                                    } else if (local.getUpdateTime().getTime()
                                            < incoming.getUpdateTime().getTime()) {
                                        // When both rows are live, the later update time wins:
                                        // local at 1000 ms and incoming at 1500 ms means the
                                        // incoming row overwrites.
                                        dao.update(incoming);
                                    } // 本地数据不比传入的旧,不处理
                                }

                                // Runs after every incoming row is written and still inside the
                                // transaction, so an exception here also rolls back the merge.
                                new SyncManager().checkOperationType(appContext);

                                logger.debug("mergeBudgets check OperationType of add success");

                                return true;
                            }
                        });
            } catch (SQLException e) {
                // The lock is released when this returns, on failure as on success.
                logger.error("mergeBudgets failed", e);
                return false;
            }
        }
    }

    /**
     * Hard-deletes every budget row of the user, deleted or not, and returns the number of rows
     * removed. An SQLException goes to the caller instead of being logged.
     */
    @Override
    public int deleteBudgets(final Context context, final User user)
            throws SQLException {

        final DBHelper dbHelper = DBHelper.getInstance(context);
        final Dao<Budget, String> dao = dbHelper.getBudgetDao();
        final DeleteBuilder<Budget, String> deleteBuilder = dao.deleteBuilder();
        final Where<Budget, String> where = deleteBuilder.where();
        where.eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits, for the given user and books, the live budgets that were written last for each pair
     * of type and bill type, built as new Budget objects from the selected columns.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsByBooksType(Context context, @NonNull final User user,
                                                           final BooksType currentBooks) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                final DBHelper helper = DBHelper.getInstance(appContext);

                // The subquery finds the newest write time per bill type and type among live rows
                // written up to now. Outer rows that match one of those maxima are kept, and
                // td.itype is not null drops the rest, so the left join behaves as an inner join.
                // Two rows with equal type, bill type and write time both survive. Parameters bind
                // in order: user, books, now, user, books.
                try {

                    // 每个类型和账单类型只取最近写入的一条预算
                    final GenericRawResults<Object[]> budgets = helper.getBudgetDao()
                            .queryRaw("select ub.csdate,ub.cedate,"
                                            + "ub.imoney,ub.istate,ub.iremindmoney,ub.itype,ub.cbilltype, ub.cuserid,"
                                            + " ub.cbooksid,ub.islastday"
                                            + " from bk_user_budget ub"
                                            + " left join ( select itype,cbilltype, max(cwritedate) cwritedate"
                                            + " from bk_user_budget "
                                            + " where cuserid = ? and cbooksid=? and  operatortype != 2"
                                            + " AND cwritedate <= ?"
                                            + " group by cbilltype, itype) td"
                                            + " on ub.[itype] = td.itype and ub.cwritedate = td.cwritedate"
                                            + " and ub.cbilltype = td.cbilltype"
                                            + " where ub.cuserid = ? and cbooksid=? and "
                                            + " ub.operatortype != 2 and td.itype is not null",
                                    new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE,
                                            DataType.INTEGER, DataType.DOUBLE, DataType.INTEGER,
                                            DataType.STRING, DataType.STRING, DataType.STRING,
                                            DataType.INTEGER},
                                    user.getUserId(), currentBooks.getBooksId(),
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
                                            .format(new Date()),
                                    user.getUserId(), currentBooks.getBooksId());

                    // getResults reads all rows into memory. Each Object[] follows the DataType
                    // array, so index 2 holds a Double, index 3 an Integer, and so on.
                    final List<Object[]> objects = budgets.getResults();

                    final List<Budget> list = new ArrayList<>(objects.size());

                    // Only the leading yyyy-MM-dd of each stored date string is parsed and any
                    // text after it is ignored, so start and end fall on midnight.
                    final SimpleDateFormat dateFormat =
                            new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                    // An empty result emits an empty list.
                    for (Object[] obj : objects) {
                        final Budget budget = new Budget();
                        // A null or unparsable date string throws, and the catch below turns it
                        // into onError.
                        budget.setStartdate(dateFormat.parse((String) obj[0]));
                        budget.setEndDate(dateFormat.parse((String) obj[1]));
                        budget.setBudgetMoney((Double) obj[2]);
                        budget.setState((Integer) obj[3]);
                        budget.setRemindMoney((Double) obj[4]);
                        budget.setType((Integer) obj[5]);
                        budget.setBillType((String) obj[6]);
                        budget.setUser(new User((String) obj[7]));
                        // Books are set from currentBooks, the same value the query filtered on.
                        budget.setBooksType(currentBooks);
                        budget.setIsLastDay((Integer) obj[9]);
                        list.add(budget);
                    }
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits live budgets of one type for the user's current books whose period contains date. The
     * full timestamp of date is compared with the stored bounds.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsByDateType(Context context, final User user,
                                                           final Date date, final int type) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {
                try {

                    final Dao<Budget, String> dao = DBHelper.getInstance(appContext).getBudgetDao();
                    final QueryBuilder<Budget, String> builder = dao.queryBuilder();
                    // Six clauses are chained without joins, and where.and(6) combines them with
                    // AND. The count has to equal the number of clauses chained before it.
                    final Where<Budget, String> where = builder.where();
                    where.eq("cuserid", user.getUserId()).eq("cbooksid",
                            user.getBooksType().getBooksId()).eq("itype", type).le("csdate",
                            date).ge("cedate", date).ne("operatortype", 2);
                    where.and(6);

                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.debug("getBudgetBetweenDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits live budgets of every type for the given user and books whose period contains the
     * selected day. They are ordered by type ascending and, within a type, by amount from largest
     * to smallest.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsByBooksTypeDate(Context context, final User user,
                                                               final BooksType currentBooks,
                                                               final Date selectedDate) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                try {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(selectedDate);
                    AppUtils.resetTime(calendar);

                    final Date date = calendar.getTime();
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    final Dao<Budget, String> dao = helper.getBudgetDao();
                    final QueryBuilder<Budget, String> queryBuilder = dao.queryBuilder();
                    // There are five clauses here, so the count is where.and(5), not the six used
                    // by the other filters.
                    final Where<Budget, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId()).eq("cbooksid", currentBooks.getBooksId()).
                            le("csdate", date).ge("cedate", date).ne("operatortype", 2);
                    where.and(5);
                    queryBuilder.orderBy("itype", true).orderBy("imoney", false);

                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.debug("getBudgetWithDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Marks the budget as modified: operation type 1, a new version and a new update time. Emits
     * the number of rows updated, which is 0 when the id is not stored.
     */
    @Override
    public Observable<Integer> updateBudget(Context context, final Budget budget) {

        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long lastVersion) {
                try {

                    final DBHelper helper = DBHelper.getInstance(appContext);
                    budget.setVersion(lastVersion + 1);
                    budget.setOperationType(1);
                    budget.setUpdateTime(new Date());
                    return helper.getBudgetDao().update(budget);

                } catch (SQLException e) {
                    logger.error("update budget failed ->", e);
                    // As in deleteBudget, the rethrow reaches subscribers as onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits up to 30 live budgets of one type with bill type all whose start is not after
     * latestOne. They are ordered newest end first, with the newest one skipped.
     */
    @Override
    public Observable<List<Budget>> loadEarlierTotalBudgets(Context context, final User user,
                                                           final Date latestOne, final int type) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                try {

                    final Dao<Budget, String> dao =
                            DBHelper.getInstance(appContext).getBudgetDao();
                    final QueryBuilder<Budget, String> builder = dao.queryBuilder();

                    final Calendar calendar = Calendar.getInstance();
                    AppUtils.resetTime(calendar);
                    calendar.setTime(latestOne);
                    final Where<Budget, String> where = builder.where();
                    where.eq("cuserid", user.getUserId()).eq("cbooksid",
                            user.getBooksType()).eq("itype", type).eq("cbilltype",
                            "all").le("csdate",
                            calendar.getTime()).ne("operatortype", 2);
                    where.and(6);
                    builder.orderBy("cedate", false);
                    // offset 1 skips the first row in that order. With ends on the 30th, 20th and
                    // 10th, the list starts at the 20th; at most 30 rows follow.
                    builder.offset(1l).limit(30l);
                    subscriber.onNext(builder.query());

                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.error("getLatestTotalBudget failed ->", e);
                    // This reader rethrows the failure instead of calling onError itself.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same query shape as loadEarlierTotalBudgets, but the bill type comes from billType instead
     * of all, and startDate bounds the start.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsByPeriod(Context context, final User user,
                                                        final int type, final Date startDate,
                                                        final String billType) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                try {

                    final Dao<Budget, String> dao =
                            DBHelper.getInstance(appContext).getBudgetDao();
                    final QueryBuilder<Budget, String> builder = dao.queryBuilder();

                    final Calendar calendar = Calendar.getInstance();
                    AppUtils.resetTime(calendar);
                    calendar.setTime(startDate);
                    final Where<Budget, String> where = builder.where();
                    where.eq("cuserid", user.getUserId()).eq("cbooksid",
                            user.getBooksType()).eq("itype", type).eq("cbilltype",
                            billType).le("csdate", calendar.getTime()).ne(
                            "operatortype", 2);
                    where.and(6);
                    builder.orderBy("cedate", false);
                    // Also skips the first matching row and caps the result at 30.
                    builder.offset(1l).limit(30l);
                    subscriber.onNext(builder.query());

                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.error("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits live total budgets (bill type all) of every type for the user's current books whose
     * period contains date, ordered by type ascending.
     */
    @Override
    public Observable<List<Budget>> loadBudgetsByDate(Context context, final User user,
                                                      final Date date) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<Budget>> subscriber) {

                try {

                    final Calendar calendar = Calendar.getInstance();
                    AppUtils.resetTime(calendar);
                    calendar.setTime(date);

                    final Date time = calendar.getTime();
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    final Dao<Budget, String> dao = helper.getBudgetDao();
                    final QueryBuilder<Budget, String> budgetBuilder = dao.queryBuilder();

                    final Where<Budget, String> where = budgetBuilder.where();
                    where.eq("cuserid", user.getUserId()).eq("cbooksid",
                            user.getBooksType().getBooksId()).le("csdate", time).ge("cedate",
                            time).eq("cbilltype", "all").ne("operatortype", 2);
                    where.and(6);
                    budgetBuilder.orderBy("itype", true);
                    subscriber.onNext(budgetBuilder.query());
                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.debug("getTotalBudgetWithDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
