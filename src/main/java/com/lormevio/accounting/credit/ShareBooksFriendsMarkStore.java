/*
 * Keeps per-user labels ("marks") that a user gives to friends inside shared books in the local
 * ORMLite table. Reads and writes are mostly returned as RxJava Observables whose work runs only
 * on subscription. Reads and the save path ignore rows whose operatortype is 2, while the batch
 * import still matches those rows and lets them block incoming changes. Saving stamps a row with
 * the user's current version plus one from UserCountService. The import renumbers local rows above
 * a version window, and the since-query returns a user's rows whose version is above a given
 * value.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.ShareBooksFriendsMarkDao;
import com.lormevio.accounting.repo.UserCountService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ShareBooksFriendsMarkStore implements ShareBooksFriendsMarkDao {

	/**
	 * Source of the user's current version number, read before each mark save.
	 */
	private UserCountService versionService;

	public ShareBooksFriendsMarkStore(UserCountService versionService) {
		this.versionService = versionService;
	}

	@Override
	public Observable<String> loadShareBooksFriendsMarkSummary(Context context, String userId, String friendId, String booksId) {
		// The application context is kept instead of the caller's, so the deferred query holds no
		// reference to a short-lived context.
		Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					// A friend equal to the user gets the fixed self label without touching the
					// database.
					if (TextUtils.equals(userId, friendId)) {
						subscriber.onNext("我");
						subscriber.onCompleted();
					} else {
						Dao<ShareBooksFriendsMark, String> friendsMarkDao = DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao();
						QueryBuilder<ShareBooksFriendsMark, String> qb = friendsMarkDao.queryBuilder();
						// and(4) joins the four preceding clauses with AND: book, friend, user,
						// and operatortype not 2.
						Where<ShareBooksFriendsMark, String> where = qb.where();
						where.eq("cbooksid", booksId).eq("cfriendid", friendId)
								.eq("cuserid", userId).ne("operatortype", 2).and(4);

						ShareBooksFriendsMark summary = qb.queryForFirst();
						// With no matching mark the label falls back to the first 8 characters of
						// friendId; an id shorter than 8 throws, and the catch turns that into
						// onError.
						String mark = summary != null ? summary.getMark() : friendId.substring(0, 8);
						subscriber.onNext(mark);
						subscriber.onCompleted();
					}
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public Observable<Integer> saveShareBooksFriendsMark(Context context, final String userId, final String friendId,
															 final String booksId, final String mark) {
		final Context appContext = context.getApplicationContext();
		// The lookup and update run inside map once the current version arrives, on whatever
		// thread emits it.
		return versionService.getCurrentVersion(appContext, userId).map(new Func1<Long, Integer>() {
			@Override
			public Integer call(Long version) {
				try {
					Dao<ShareBooksFriendsMark, String> friendsMarkDao = DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao();
					QueryBuilder<ShareBooksFriendsMark, String> qb = friendsMarkDao.queryBuilder();
					Where<ShareBooksFriendsMark, String> where = qb.where();
					where.eq("cbooksid", booksId).eq("cfriendid", friendId)
							.eq("cuserid", userId).ne("operatortype", 2).and(4);

					ShareBooksFriendsMark summary = qb.queryForFirst();
					if (summary != null) {
						summary.setMark(mark);
						summary.setUpdateTime(new Date());
						// Example: a current version of 41 stores 42 on the row, and operationType
						// is set to 1.
						summary.setVersion(version + 1);
						summary.setOperationType(1);
						return friendsMarkDao.update(summary);
					}
					// Nothing is created here: with no matching row, or only one with operatortype
					// 2, nothing is written and 0 is emitted.
					return 0;
				} catch (SQLException e) {
					// Func1 cannot throw a checked SQLException, so it is wrapped; RxJava turns
					// the thrown RuntimeException into onError.
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public int deleteShareBooksFriendsMarks(Context context, User user) throws SQLException {
		// Removes every mark row owned by the user across all books and returns the number
		// deleted; it is not wrapped in an Observable, so it runs on the caller's thread.
		Dao<ShareBooksFriendsMark, String> friendsMarkDao = DBHelper.getInstance(context).getShareBooksFriendsMarksDao();
		DeleteBuilder<ShareBooksFriendsMark, String> builder = friendsMarkDao.deleteBuilder();
		Where<ShareBooksFriendsMark, String> where = builder.where();
		where.eq("cuserid", user.getUserId());
		return builder.delete();
	}

	@Override
	public boolean importShareBooksFriendsMarkBatch(Context context, final Iterator<ShareBooksFriendsMark> marks, final long minVersion,
																 final long maxVersion) {
		Context appContext = context.getApplicationContext();
		// Locking on the ShareBooksMember class object makes concurrent imports in this process
		// run one at a time.
		synchronized (ShareBooksMember.class) {
			try {
				final DBHelper helper = DBHelper.getInstance(appContext);

				// The version shift and all inserts and updates commit together; if the
				// transaction throws, it rolls back and the exception is logged.
				return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						final Dao<ShareBooksFriendsMark, String> friendsMarkDao = helper.getShareBooksFriendsMarksDao();
						UpdateBuilder<ShareBooksFriendsMark, String> updateBuilder = friendsMarkDao.updateBuilder();
						// Every row in the table, for all users, with iversion above minVersion
						// moves to maxVersion + 1; e.g. a window of 5 to 9 gives rows at 6 or more
						// the version 10, so a later since-query with 9 still returns them.
						updateBuilder.updateColumnValue("iversion", maxVersion + 1);
						Where<ShareBooksFriendsMark, String> where = updateBuilder.where();
						where.gt("iversion", minVersion);
						updateBuilder.update();

						while (marks.hasNext()) {
							ShareBooksFriendsMark m = marks.next();
							// Must run before getShareBooks() is read for the lookup below.
							m.restoreForeignId();
							// Incoming rows where friend and user match get the fixed self label.
							// Empty marks default to the first 8 characters of the row's friendId,
							// as the summary shows a friend without a mark.
							if (m.getFriendId().equals(m.getUserId())) {
								m.setMark("我");
							} else if (TextUtils.isEmpty(m.getMark())) {
								m.setMark(m.getFriendId().substring(0, 8));
							}
							QueryBuilder<ShareBooksFriendsMark, String> qb = friendsMarkDao.queryBuilder();
							Where<ShareBooksFriendsMark, String> qbWhere = qb.where();
							// Unlike the reads, this lookup does not filter out operatortype 2.
							qbWhere.eq("cuserid", m.getUserId())
									.eq("cbooksid", m.getShareBooks().getBooksId())
									.eq("cfriendid", m.getFriendId()).and(3);
							ShareBooksFriendsMark local = qb.queryForFirst();

							// A new key is inserted; a local row with operationType 2 keeps
							// priority over any incoming row; an incoming operationType 2 always
							// overwrites; otherwise the later updateTime wins, and equal times
							// keep the local row.
							if (local == null) {
								friendsMarkDao.create(m);
							} else if (local.getOperationType() == 2) {
								// does nothing
							} else {
								if (m.getOperationType() == 2) {
									friendsMarkDao.update(m);
								} else {
									if (local.getUpdateTime().getTime() < m.getUpdateTime().getTime()) {
										friendsMarkDao.update(m);
									}
								}
							}
						}
						return true;
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the transaction threw, so false means nothing from this batch was
		// committed.
		return false;
	}

	@Override
	public Observable<List<ShareBooksFriendsMark>> loadShareBooksFriendsMarksSince(Context context,
																				 final User user,
																				 final long version) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<List<ShareBooksFriendsMark>>() {
			@Override
			public void call(Subscriber<? super List<ShareBooksFriendsMark>> subscriber) {
				try {
					Dao<ShareBooksFriendsMark, String> friendsMarkDao = DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao();
					QueryBuilder<ShareBooksFriendsMark, String> qb = friendsMarkDao.queryBuilder();
					Where<ShareBooksFriendsMark, String> where = qb.where();
					where.eq("cuserid", user.getUserId())
							.and()
							.gt("iversion", version);

					List<ShareBooksFriendsMark> items = qb.query();
					subscriber.onNext(items);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}
}
