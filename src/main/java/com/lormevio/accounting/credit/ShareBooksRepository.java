/*
 * Stores and reads shared account books, their members, friend marks and charges in the local
 * database through ORMLite DAOs obtained from DBHelper. Reads are wrapped in Observables whose
 * query runs only when subscribed. Writes that must carry a sync version first ask
 * UserCountService for it and stamp rows with that version plus one. Multi-row writes run inside
 * TransactionManager.callInTransaction, and some also hold class-level locks on ShareBooks and
 * ShareBooksMember. importShareBooksBatch records per-book state changes of the current user in a
 * map that loadShareBookTotals later emits, so the map reflects the last import run on this
 * instance.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.ShareBooksDao;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each instance keeps its own changedStates map, so callers wanting loadShareBookTotals to see an
 * import's results must use the same instance that ran importShareBooksBatch.
 */
public class ShareBooksRepository implements ShareBooksDao {
    private Logger logger = new Logger();
    /**
     * Keyed by books id, each value is (old state, new state) of the current user's member row in
     * that book. It is cleared at the start of every merge and emitted as the same object, not a
     * copy, so a later import changes what earlier subscribers hold.
     */
    private Map<String, Pair<Integer, Integer>> changedStates = new HashMap<>(2);

    private UserCountService userCountService;

    public ShareBooksRepository(UserCountService userCountService) {
        this.userCountService = userCountService;
    }

    @Override
    public Observable<List<ShareBooks>> loadShareBooks(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ShareBooks>>() {
            @Override
            public void call(Subscriber<? super List<ShareBooks>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<ShareBooks, String> builder = dbHelper.getShareBooksDao().queryBuilder();
                    QueryBuilder<ShareBooksMember, String> memberBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
                    memberBuilder.where().eq("cmemberid", user.getUserId()).and().eq("istate", 0);
                    memberBuilder.orderBy("cjoindate", true);
                    // Without column names, ORMLite links the two builders through the foreign
                    // field between the member and book tables.
                    builder.join(memberBuilder).orderBy("iorder", true);
                    List<ShareBooks> shareBooks = builder.query();
                    subscriber.onNext(shareBooks);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<ShareBooks> loadShareBooksByChargeId(final Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ShareBooks>() {
            @Override
            public void call(Subscriber<? super ShareBooks> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    // Only charges of type 6 carry a share-book id, read from typeId. Any other
                    // charge, or an unknown id, ends in an error.
                    if (userCharge != null && userCharge.getType() == 6) {
                        String shareBookId = userCharge.getTypeId();
                        // queryForId returns null when no book has this id, so the subscriber can
                        // receive null here.
                        ShareBooks shareBooks = dbHelper.getShareBooksDao().queryForId(shareBookId);
                        subscriber.onNext(shareBooks);
                    } else {
                        subscriber.onError(new IllegalArgumentException("The userCharge is not a shareBook charge!"));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> saveShareBooksWithMembers(final Context context, final User user, final ShareBooks shareBooks, final ShareBooksMember shareBooksMember, final ShareBooksFriendsMark shareBooksFriendsMark) {
        final Context appContext = context.getApplicationContext();
        if (shareBooks == null) {
            throw new RuntimeException("ADDSHAREBOOK, shareBook is null");
        }
        return userCountService.getSyncVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(final Long version) {
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            final Dao<ShareBooks, String> dao = dbHelper.getShareBooksDao();
                            // Holding the ShareBooks class lock keeps this write from interleaving
                            // with importShareBooksBatch, which takes the same lock around its
                            // merge.
                            synchronized (ShareBooks.class) {
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                        new Callable<Observable<Integer>>() {
                                            @Override
                                            public Observable<Integer> call() throws Exception {
                                                // Rows are stamped one above the sync version that
                                                // was read. For example, 41 gives version 42,
                                                // and the same value goes to addBookUserBill.
                                                shareBooks.setVersion(version + 1);
                                                boolean existBooks = dao.queryForId(shareBooks.getBooksId()) != null;
                                                if (!existBooks) {
                                                    // New books are placed after all others: if the
                                                    // highest iorder is 3, this book gets 4 and sorts
                                                    // last in loadShareBooks.
                                                    int maxOrder = (int) dao.queryRawValue("select max(iorder) from bk_share_books");
                                                    shareBooks.setOrder(maxOrder + 1);
                                                }
                                                if (existBooks) {
                                                    dao.update(shareBooks);
                                                } else {
                                                    // A new book is only written together with its
                                                    // creator's member row and friend mark; if either is
                                                    // null, nothing is written and the result is 0.
                                                    if (shareBooksMember != null && shareBooksFriendsMark != null) {
                                                        dao.create(shareBooks);
                                                        // The default bill rows for the new book get the
                                                        // same version as the book itself.
                                                        GenerateDefaultUserData.addBookUserBill(appContext, user.getUserId(),
                                                                shareBooks.getBooksId(), shareBooks.getParentType(), version + 1);
                                                        shareBooksMember.setIcon(user.getIcon());
                                                        shareBooksFriendsMark.restoreForeignId();
                                                        shareBooksMember.restoreForeignId();
                                                        // The creator's own friend mark is always set to
                                                        // "我", the same label saveShareBooksFull gives to a
                                                        // mark whose friend id equals its user id.
                                                        shareBooksFriendsMark.setMark("我");
                                                        DBHelper.getInstance(appContext).getShareBooksMemberDao().create(shareBooksMember);
                                                        DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao().create(shareBooksFriendsMark);
                                                    } else {
                                                        return Observable.just(0);
                                                    }
                                                }
                                                // Reached both after an update and after a full
                                                // create.
                                                return Observable.just(1);
                                            }
                                        });
                            }
                        } catch (SQLException e) {
                            // RxJava catches an exception thrown inside flatMap and delivers it to
                            // onError, so SQL failures reach the subscriber as a wrapped
                            // RuntimeException.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> saveShareBooksList(final Context context, final List<ShareBooks> shareBooks, final String userId) {
        final Context appContext = context.getApplicationContext();
        return userCountService.getSyncVersion(appContext, userId)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // One timestamp for the whole batch, so every updated book
                                    // gets the same update time.
                                    Date now = new Date();
                                    Dao<ShareBooks, String> shareBookDao
                                            = dbHelper.getShareBooksDao();
                                    for (ShareBooks shareBook : shareBooks) {
                                        ShareBooks exist = shareBookDao.queryForId(shareBook.getBooksId());
                                        if (exist != null) {
                                            exist.setUpdateTime(now);
                                            exist.setOperationType(1);
                                            exist.setVersion(version + 1);
                                            exist.setOrder(shareBook.getOrder());

                                            shareBookDao.update(exist);
                                        }
                                    }
                                    return shareBooks.size();
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<ShareBooks> loadShareBooksById(final Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ShareBooks>() {
            @Override
            public void call(Subscriber<? super ShareBooks> subscriber) {
                try {
                    ShareBooks shareBooks = DBHelper.getInstance(appContext).getShareBooksDao().queryForId(booksId);
                    subscriber.onNext(shareBooks);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteShareBooks(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<ShareBooksMember, String> queryBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
        // Distinct book ids let the subquery feed the IN clause once per book.
        queryBuilder.distinct().selectColumns("cbooksid");
        queryBuilder.where().eq("cmemberid", user.getUserId());
        DeleteBuilder<ShareBooks, String> deleteBuilder = dbHelper.getShareBooksDao().deleteBuilder();
        deleteBuilder.where().in("cbooksid", queryBuilder);
        return deleteBuilder.delete();
    }

    @Override
    public boolean importShareBooksBatch(final Context context, final User user, final Iterator<ShareBooks> shareBooks,
                                         final Iterator<ShareBooksMember> shareBooksMembers, final long lastVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        synchronized (ShareBooksMember.class) {
            synchronized (ShareBooks.class) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return mergeInTransaction(appContext, dbHelper, user, shareBooks, shareBooksMembers, lastVersion, version);
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Members are merged before books so changedStates is filled before the book loop consults it.
     * Afterwards, if any member arrived, the current account book is checked to decide whether to
     * post a change event.
     */
    private boolean mergeInTransaction(Context context, DBHelper dbHelper, User user, Iterator<ShareBooks> shareBooks,
                                       Iterator<ShareBooksMember> shareBooksMembers, long lastVersion, long version) throws SQLException {

        // Emptied first so the map only describes this batch.
        changedStates.clear();

        int membersCount = 0;
        {
            ShareBooksMember existMember;
            String booksId;
            String memberId;
            Dao<ShareBooksMember, String> shareBooksMemberDao = DBHelper.getInstance(context).getShareBooksMemberDao();
            QueryBuilder<ShareBooksMember, String> shareBooksMemberBuilder;
            //更新各个成员信息
            while (shareBooksMembers.hasNext()) {
                // Counts incoming members; the count later decides whether the current-book check
                // runs at all.
                membersCount++;
                ShareBooksMember shareBooksMember = shareBooksMembers.next();
                shareBooksMember.restoreForeignId();
                memberId = shareBooksMember.getMemberId();
                booksId = shareBooksMember.getShareBooks().getBooksId();
                shareBooksMemberBuilder = shareBooksMemberDao.queryBuilder();
                // An existing member is found by the pair of book id and member id, not by the
                // incoming object's id.
                shareBooksMemberBuilder.where().eq("cbooksid", booksId).and().eq("cmemberid", memberId);
                existMember = shareBooksMemberBuilder.queryForFirst();
                if (existMember == null) {
                    shareBooksMemberDao.create(shareBooksMember);
                } else {
                    // The stored row is overwritten by the incoming member; existMember is kept
                    // only to compare the old state.
                    shareBooksMemberDao.update(shareBooksMember);
                    //如果成员处理状态发生变化，缓存变化信息
                    if (existMember.getState() != shareBooksMember.getState()
                            && user.getUserId().equals(memberId)) {
                        changedStates.put(booksId, new Pair<>(existMember.getState(), shareBooksMember.getState()));
                    }
                }
            }
            Dao<ShareBooks, String> shareBooksDao = DBHelper.getInstance(context).getShareBooksDao();
            {
                //更新剩余所有账本的版本
                UpdateBuilder<ShareBooks, String> updateBuilder = shareBooksDao.updateBuilder();
                // Every local book with iversion above lastVersion is restamped to version plus
                // one before the incoming books are written. With lastVersion 10 and version 15,
                // rows at 11 or higher become 16.
                updateBuilder.updateColumnValue("iversion", version + 1);
                updateBuilder.where().gt("iversion", lastVersion);
                updateBuilder.update();
            }
            while (shareBooks.hasNext()) {
                final ShareBooks incoming = shareBooks.next();
                ShareBooks exist = shareBooksDao.queryForId(incoming.getBooksId());
                // Books not stored yet are inserted as they come. For stored books, the branches
                // below are tried in order and the first match decides.
                if (exist == null) {
                    shareBooksDao.create(incoming);
                } else {
                    // A book where the current user's member state just changed always takes the
                    // incoming copy.
                    if (changedStates.containsKey(incoming.getBooksId())) {
                        shareBooksDao.update(incoming);
                    } else if (exist.getOperationType() == 2) {
                        continue;
                    } else if (incoming.getOperationType() == 2) {
                        shareBooksDao.update(incoming);
                    } else if (exist.getUpdateTime().getTime() < incoming.getUpdateTime().getTime()) {
                        shareBooksDao.update(incoming);
                    }
                }
            }
        }

        if (membersCount > 0) {
            QueryBuilder<ShareBooksMember, String> currentBookMemberBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
            // Looks up the user's member row in the account book currently selected in the user's
            // extra data.
            currentBookMemberBuilder.where().eq("cbooksid", user.getUserExtra().getAccountBook().getBooksId())
                    .and().eq("cmemberid", user.getUserId());
            ShareBooksMember share = currentBookMemberBuilder.queryForFirst();
            // Posts the event only when that member row has state 1; a missing row or any other
            // state posts nothing.
            if (share != null && share.getState() == 1) {
                JZApp.getEBus().post(new BooksChangedEvent(1, true));
            }
        }
        // Always true; failures leave this method as exceptions and roll the transaction back.
        return true;
    }

    @Override
    public Observable<Map<String, Pair<Integer, Integer>>> loadShareBookTotals() {
        return Observable.just(changedStates);
    }

    @Override
    public Observable<List<ShareBooks>> loadShareBooksSince(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ShareBooks>>() {
            @Override
            public void call(Subscriber<? super List<ShareBooks>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<ShareBooksMember, String> memberBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
                    memberBuilder.where().eq("cmemberid", user.getUserId()).and().eq("istate", 0);
                    QueryBuilder<ShareBooks, String> booksBuilder = dbHelper.getShareBooksDao().queryBuilder();
                    booksBuilder.where().gt("iversion", version);
                    // Joins explicitly on cbooksid of both tables.
                    booksBuilder.join("cbooksid", "cbooksid", memberBuilder);
                    subscriber.onNext(booksBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> saveShareBooksMemberList(final Context context, final String userId,
                                                        final ShareBooksMember shareBooksMember,
                                                        final List<UserCharge> userCharges) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                final DBHelper instance = DBHelper.getInstance(appContext);
                try {
                    Integer result = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int count = 0;
                            shareBooksMember.restoreForeignId();
                            UpdateBuilder<ShareBooksMember, String> updateBuilder = instance.getShareBooksMemberDao().updateBuilder();
                            updateBuilder.where().eq("cbooksid", shareBooksMember.getShareBooks().getBooksId())
                                    .and().eq("cmemberid", shareBooksMember.getMemberId());
                            updateBuilder.updateColumnValue("istate", shareBooksMember.getState());
                            updateBuilder.updateColumnValue("cleavedate", shareBooksMember.getLeaveDate());
                            count += updateBuilder.update();
                            Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                            int chargeCount = 0;
                            // Each charge adds 1 whether createOrUpdate inserted or updated it.
                            for (UserCharge userCharge : userCharges) {
                                userCharge.restoreForeignId();
                                userChargeDao.createOrUpdate(userCharge);
                                chargeCount += 1;
                            }
                            // Marks are removed for every user of the book, not only for one user,
                            // unlike the mark delete in saveShareBooksFull.
                            DeleteBuilder<ShareBooksFriendsMark, String> markDeleteBuilder = instance.getShareBooksFriendsMarksDao().deleteBuilder();
                            markDeleteBuilder.where().eq("cbooksid", shareBooksMember.getShareBooks().getBooksId());
                            int deletedCount = markDeleteBuilder.delete();
                            return count + chargeCount + deletedCount;
                        }
                    });
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> saveShareBooksFull(final Context context, final String userId, final ShareBooks books,
                                                  final List<ShareBooksMember> members,
                                                  final List<UserCharge> userCharges,
                                                  final List<ShareBooksFriendsMark> friendsMarks) {
        final Context appContext = context.getApplicationContext();
        return userCountService.getSyncVersion(appContext, userId)
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(final Long version) {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        try {
                            Integer result = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // Default bill rows are added first, inside the same
                                    // transaction, so a later failure rolls them back too.
                                    GenerateDefaultUserData.addBookUserBill(appContext, userId,
                                            books.getBooksId(), books.getParentType(), version + 1);
                                    Dao<ShareBooks, String> shareBookDao = instance.getShareBooksDao();
                                    Dao<ShareBooksMember, String> shareBookMemberDao = instance.getShareBooksMemberDao();
                                    Dao<ShareBooksFriendsMark, String> friendMarkDao = instance.getShareBooksFriendsMarksDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    // The order is set to the current highest plus one even when
                                    // the book already exists, which moves it to the end of the
                                    // list.
                                    int maxOrder = (int) shareBookDao.queryRawValue("select max(iorder) from bk_share_books");
                                    books.setOrder(maxOrder + 1);
                                    //删除已有的账单信息
                                    DeleteBuilder<UserCharge, String> chargeBuilder = userChargeDao.deleteBuilder();
                                    chargeBuilder.where().eq("cbooksid", books.getBooksId());
                                    int rows = chargeBuilder.delete();
                                    //删除原有的成员信息
                                    DeleteBuilder<ShareBooksMember, String> memberBuilder = shareBookMemberDao.deleteBuilder();
                                    memberBuilder.where().eq("cbooksid", books.getBooksId());
                                    rows += memberBuilder.delete();
                                    //删除原有的标记
                                    DeleteBuilder<ShareBooksFriendsMark, String> builder = friendMarkDao.deleteBuilder();
                                    // Only marks owned by this user are removed; other users'
                                    // marks for the book stay.
                                    builder.where().eq("cbooksid", books.getBooksId()).
                                            and().eq("cuserid", userId);
                                    rows += builder.delete();


                                    // Adds the rows createOrUpdate reports changed for the book.
                                    Dao.CreateOrUpdateStatus status = shareBookDao.createOrUpdate(books);
                                    rows += status.getNumLinesChanged();
                                    //处理成员信息
                                    for (ShareBooksMember shareBookMember : members) {
                                        shareBookMember.restoreForeignId();
                                        status = shareBookMemberDao.createOrUpdate(shareBookMember);
                                        rows += status.getNumLinesChanged();
                                    }
                                    //处理账单信息
                                    if (userCharges != null && userCharges.size() > 0) {
                                        for (UserCharge userCharge : userCharges) {
                                            userCharge.restoreForeignId();
                                            // Charges of other users are inserted if missing and
                                            // otherwise replaced only when the incoming update
                                            // time is equal or later; this user's own charges are
                                            // always created directly.
                                            if (!userId.equals(userCharge.getUser().getUserId())) {
                                                UserCharge exist = userChargeDao.queryForId(userCharge.getChargeId());
                                                if (exist == null) {
                                                    userChargeDao.create(userCharge);
                                                } else if (userCharge.getUpdateTime().getTime() >= exist.getUpdateTime().getTime()) {
                                                    userChargeDao.update(userCharge);
                                                }
                                            } else {
                                                userChargeDao.create(userCharge);
                                            }
                                            // Each charge counts 1 whether it was created, updated
                                            // or left as it was.
                                            rows += 1;
                                        }
                                    }
                                    //处理好友标记
                                    for (ShareBooksFriendsMark mark : friendsMarks) {
                                        mark.restoreForeignId();
                                        // A mark whose friend id equals its user id labels the
                                        // user themself as "我"; other marks with an empty label
                                        // get the first eight characters of the user id, which
                                        // therefore needs at least eight characters.
                                        if (mark.getFriendId().equals(mark.getUserId())) {
                                            mark.setMark("我");
                                        } else {
                                            if (TextUtils.isEmpty(mark.getMark())) {
                                                mark.setMark(mark.getUserId().substring(0, 8));
                                            }
                                        }
                                        // friendsMarks is iterated without a null check, and each
                                        // create adds the rows it inserted.
                                        rows += friendMarkDao.create(mark);
                                    }
                                    return rows;
                                }
                            });
                            // The total row count is emitted as the single item of the returned
                            // Observable.
                            return Observable.just(result);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
