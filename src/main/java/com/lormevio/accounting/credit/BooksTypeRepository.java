/*
 * Reads and writes account-book rows (BooksType) in the local ORMLite database and wraps most
 * operations in RxJava 1 Observables that do their work when subscribed. Every write asks
 * userCountService for the user's current version and stamps changed rows with that version plus
 * one. Deletion is soft: a row's operatortype is set to 2, and the user-facing queries filter
 * those rows out. Read-then-write steps lock on BooksType.class so that saves, deletes and sync
 * imports do not interleave. importBooksTypeBatch merges server data during sync, and
 * loadBooksTypesSince supplies the local changes made after a given version.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.BooksTypeDao;
import com.lormevio.accounting.repo.RepositoryProvider;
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
import rx.functions.Func2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements BooksTypeDao. The only per-instance state is the injected version service and a
 * logger, and each operation opens the database through the DBHelper singleton.
 */
public class BooksTypeRepository implements BooksTypeDao {
    /**
     * Supplies the current data version for a user. Every mutating method builds its new row
     * version from this value plus one.
     */
    private UserCountService userCountService;

    public BooksTypeRepository(UserCountService userCountService) {
        this.userCountService = userCountService;
    }

    private Logger logger = new Logger();

    @Override
    public Observable<BooksType> loadBooksTypeById(Context context, final String booksId) {
        // Only the application context is kept, so the deferred work does not hold on to a
        // short-lived context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<BooksType>() {
            @Override
            public void call(Subscriber<? super BooksType> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> typeDao = dbHelper.getBooksTypeDao();
                    // queryForId yields null when no row has this id, so a subscriber can receive
                    // null instead of an error.
                    BooksType booksType = typeDao.queryForId(booksId);
                    subscriber.onNext(booksType);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserBooksTypeById failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<BooksType>> loadBooksTypesByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = dao.queryBuilder();
                    // Matches rows owned by this user, hides soft-deleted rows (operatortype 2),
                    // and sorts them ascending by iorder for display.
                    builder.where().eq("cuserid", user)
                            .and()
                            .ne("operatortype", 2);
                    builder.orderBy("iorder", true);
                    List<BooksType> books = builder.query();
                    subscriber.onNext(books);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<AccountBook>> loadAccountBooksByUser(Context context, User user) {
        final Context appContext = context.getApplicationContext();
        // Both sources stay lazy. zipWith subscribes to each and emits once, after both lists have
        // arrived; an error from either becomes the result's error.
        Observable<List<BooksType>> booksObservable = loadBooksTypesByUser(context, user);
        Observable<List<ShareBooks>> shareBooksObservable = RepositoryProvider.getInstance()
                .getShareBooksDao().loadShareBooks(appContext, user);
        return booksObservable.zipWith(shareBooksObservable, new Func2<List<BooksType>, List<ShareBooks>, List<AccountBook>>() {
            @Override
            public List<AccountBook> call(List<BooksType> booksTypes, List<ShareBooks> shareBooksList) {
                // Own books come first and shared books follow, in their source order. The list is
                // sized to hold both so it never has to grow.
                List<AccountBook> books = new ArrayList<>(booksTypes.size() + shareBooksList.size());
                books.addAll(booksTypes);
                books.addAll(shareBooksList);
                return books;
            }
        });
    }

    @Override
    public Observable<Integer> saveBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        // The version lookup runs first, and the database work happens inside flatMap. The
        // RuntimeException thrown below therefore reaches the subscriber as onError instead of
        // escaping.
        return userCountService.getCurrentVersion(appContext, booksType.getUser().getUserId()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Observable<Integer> call;
                try {
                    Dao<BooksType, String> book_dao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = book_dao.queryBuilder();
                    // and(4) joins the four preceding clauses. The check looks for another live
                    // book of the same user with the same name. For example, saving book B named
                    // "Travel" while book A is already called "Travel" finds A, and the result is
                    // 0 with nothing written.
                    builder.where().eq("cbooksname", booksType.getName())
                            .ne("cbooksid", booksType.getBooksId())
                            .eq("cuserid", booksType.getUser())
                            .ne("operatortype", 2).and(4);
                    BooksType result = builder.queryForFirst();
                    if (result != null) {//数据已存在，不允许修改
                        call = Observable.just(0);
                    } else {
                        // The time and version are stamped before the lock. Only the existence
                        // check and the write are serialized.
                        Date now = new Date();
                        booksType.setUpdateTime(now);
                        booksType.setVersion(version + 1);
                        synchronized (BooksType.class) {
                            // The existence check and the create/update must happen under the same
                            // lock. Otherwise two concurrent saves of a new id could both decide
                            // to create.
                            boolean exist = book_dao.queryForId(booksType.getBooksId()) != null;
                            if (!exist) {
                                // A new book goes to the end of this user's ordering. If the
                                // user's largest iorder is 3, the new book gets 4. Existing books
                                // keep their order.
                                int maxOrder = (int) book_dao.queryRawValue(
                                        "select max(iorder) from bk_books_type where cuserid = ?",
                                        booksType.getUser().getUserId());
                                booksType.setOrder(maxOrder + 1);
                            }
                            if (exist) {//update
                                book_dao.update(booksType);
                            } else {//create
                                book_dao.create(booksType);
                            }
                        }
                        // Emits 1 after either a create or an update, so a caller can only tell
                        // "name taken" (0) from "written" (1).
                        call = Observable.just(1);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                return call;
            }
        });
    }

    @Override
    public Observable<Integer> deleteBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, booksType.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
                            int result = 0;
                            // First soft-deletes the recurring-charge configs tied to this book,
                            // then soft-deletes the book itself. The sum counts every changed row:
                            // two configs plus the book gives 3.
                            result += DBHelper.getInstance(appContext).getAutoConfigDao()
                                    .updateRaw("update bk_charge_period_config set operatortype=2, iversion=? where cbooksid=?",
                                            String.valueOf(version + 1), booksType.getBooksId());
                            synchronized (BooksType.class) {
                                booksType.setOperationType(2);
                                booksType.setUpdateTime(new Date());
                                booksType.setVersion(version + 1);
                                // The book is not removed from the table. It is updated with
                                // operatortype 2, so sync can still send the deletion through
                                // loadBooksTypesSince.
                                result += dao.update(booksType);
                            }
                            return result;
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * 分享账本移出自己的账本，同步修改账本及对应的流水状态
     */
    @Override
    public Observable<Integer> deleteBooksTypeWithCharges(Context context, final User user, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        // The version comes from the user passed in, while the charge filter below uses the book's
        // own user.
        return userCountService.getCurrentVersion(appContext, user.getUserId()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksDao = dbHelper.getBooksTypeDao();
                    synchronized (BooksType.class) {
                        booksType.setOperationType(2);
                        booksType.setUpdateTime(new Date());
                        booksType.setVersion(version + 1);
                        // Counts the book row. The book is marked deleted before its charges so
                        // that everything under the lock describes one deletion.
                        int delete = booksDao.update(booksType);
                        UpdateBuilder<UserCharge, String> builder = dbHelper.getUserChargeDao().updateBuilder();
                        // Soft-deletes all of the book's live charges in one statement, with the
                        // same version and time. The "ne operatortype 2" clause leaves charges
                        // that were already deleted untouched, so their count and version do not
                        // change.
                        builder.updateColumnValue("operatortype", 2);
                        builder.updateColumnValue("iversion", version + 1);
                        builder.updateColumnValue("cwritedate", new Date());
                        builder.where().eq("cbooksid", booksType.getBooksId())
                                .ne("operatortype", 2)
                                .eq("cuserid", booksType.getUser())
                                .and(3);
                        int num = 0;
                        num += builder.update();// 删除该账本的流水
                        num += delete;
                        // The total is book rows + charge rows + config rows. For example, 1 book,
                        // 12 charges and 1 config give 14.
                        num += dbHelper.getAutoConfigDao().updateRaw(
                                "update bk_charge_period_config set operatortype=2, iversion=? where cbooksid=?",
                                String.valueOf(version + 1), booksType.getBooksId());
                        return Observable.just(num);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<List<BooksType>> loadBooksTypesSince(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> booksBuilder = dao.queryBuilder();
                    // Unlike the user-facing loads, this keeps soft-deleted rows, because sync
                    // needs to see deletions. Only rows strictly newer than the given version are
                    // returned.
                    booksBuilder.where().eq("cuserid", user).and().gt("iversion", version);
                    List<BooksType> result = booksBuilder.query();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBooksType failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /*
    * 处理账本
     */
    @Override
    public boolean importBooksTypeBatch(Context context, final User user, final Iterator<BooksType> iterator, final long sinceVersion, final long version) {
        boolean importSuccess;
        final Context appContext = context.getApplicationContext();
        // The whole merge holds the same lock as the save and delete paths and runs in one
        // transaction. If a SQLException occurs, the transaction is rolled back and the method
        // returns false.
        synchronized (BooksType.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                importSuccess = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                        // move local changes made after the synced version past the new version
                        UpdateBuilder<BooksType, String> updateBuilder = booksTypeDao.updateBuilder();
                        // This bump runs before any incoming rows are written, so only rows that
                        // already existed locally are moved.
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", sinceVersion);
                        updateBuilder.update();
                        // The user's currently selected book is read once and used to tell whether
                        // an incoming deletion affects it.
                        String currentBooksId = user.getUserExtra().getAccountBook().getBooksId();
                        while (iterator.hasNext()) {
                            BooksType booksType = iterator.next();
                            // Called before any lookup or write on each incoming row.
                            booksType.restoreForeignId();
                            BooksType oldBooksType = booksTypeDao.queryForId(booksType.getBooksId());
                            // A book that is not stored locally is inserted as received, including
                            // one that arrives already deleted.
                            if (oldBooksType == null) {
                                booksTypeDao.create(booksType);
                            } else {
                                // A local deletion wins: once a book is marked 2 locally, no
                                // server change brings it back.
                                if (oldBooksType.getOperationType() == 2) {
                                    continue;
                                }
                                if (booksType.getOperationType() == 2) {
                                    // When the server deletes the book the user has open, a
                                    // BooksChangedEvent is posted so listeners can react. The
                                    // deletion itself is applied whatever the timestamps say.
                                    if (TextUtils.equals(currentBooksId, booksType.getBooksId())) {
                                        JZApp.getEBus().post(new BooksChangedEvent(1, false));
                                    }
                                    booksTypeDao.update(booksType);
                                } else if (oldBooksType.getUpdateTime().getTime() < booksType.getUpdateTime().getTime()) {
                                    booksTypeDao.update(booksType);
                                }
                            }

                        }
                        logger.debug("mergeBooksType check OperationType of add success");
                        // Returning true commits the transaction, and the method passes the value
                        // back to its caller.
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeBooksType failed", e);
                importSuccess = false;
            }
        }
        return importSuccess;
    }

    @Override
    public int deleteBooksTypes(Context context, User user) throws SQLException {
        // Hard-deletes every book row of the user, including soft-deleted ones, and returns the
        // number of rows removed. It runs synchronously, and a SQLException goes to the caller.
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
        DeleteBuilder<BooksType, String> builder = dao.deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    @Override
    public Observable<List<BooksType>> loadBooksTypes(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = dao.queryBuilder();
                    // Selects live rows whose cbooksid lies between "1001" and "1040" inclusive,
                    // compared as the column's values rather than filtered by user, ordered by
                    // iorder.
                    builder.where().ge("cbooksid", "1001")
                            .and()
                            .le("cbooksid", "1040")
                            .and()
                            .ne("operatortype", 2);
                    builder.orderBy("iorder", true);
                    List<BooksType> result = builder.query();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /*
    *校正账本默认的一些数据
     */
    @Override
    public Observable<Integer> saveBooksTypes(Context context, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 at once, without asking for a version or opening the
        // database.
        if (booksTypes == null || booksTypes.size() == 0) {
            return Observable.just(0);
        }
        // The version is taken for the first book's user and applied to every book in the list.
        return userCountService.getCurrentVersion(appContext, booksTypes.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // One timestamp is shared by every row updated in this batch.
                                    Date date = new Date();
                                    Dao<BooksType, String> booksTypeDao = instance.getBooksTypeDao();
                                    for (BooksType type : booksTypes) {
                                        // Only books already stored are touched. Order is the only
                                        // field copied from the argument, and operation type, time
                                        // and version are reset on the stored row.
                                        BooksType stored = booksTypeDao.queryForId(type.getBooksId());
                                        if (stored != null) {
                                            stored.setUpdateTime(date);
                                            stored.setOperationType(1);
                                            stored.setVersion(version + 1);
                                            stored.setOrder(type.getOrder());
                                            booksTypeDao.update(stored);
                                        }
                                    }
                                    // Returns the size of the input, not the number of rows
                                    // updated. Passing three books where one id is missing still
                                    // gives 3.
                                    return booksTypes.size();
                                }
                            });
                        } catch (SQLException e) {
                            // The SQLException is rethrown unchecked so that map delivers it to
                            // the subscriber as onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
