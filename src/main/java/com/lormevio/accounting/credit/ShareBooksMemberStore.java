/*
 * Reads and writes shared-book membership rows in the local ORMLite database, mostly as RxJava
 * Observables whose work runs when subscribed and reports SQLException through onError. Member
 * lists and counts consider only rows with istate 0. The summary list joins each member with the
 * requesting user's mark for that member from the friends-mark table. Changing a member's state
 * also clears that user's mark for the member inside one transaction, so both tables change
 * together or not at all. Removing a user's memberships deletes whole books' member lists, not
 * just the user's own rows.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.ShareBooksMemberDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.data.ShareBookMemberSummary;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ShareBooksMemberStore implements ShareBooksMemberDao {

	private UserCountService versionService;

	public ShareBooksMemberStore(UserCountService versionService) {
		this.versionService = versionService;
	}

	@Override
	public Observable<List<ShareBookMemberSummary>> loadShareBooksMemberSummaries(final Context context, final String userId, final String booksId) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<List<ShareBookMemberSummary>>() {
			@Override
			public void call(Subscriber<? super List<ShareBookMemberSummary>> subscriber) {
				try {
					Dao<ShareBooksMember, String> booksMemberDao = DBHelper.getInstance(appContext).getShareBooksMemberDao();
					// booksId is bound twice, once for the member table and once for the mark
					// table; only members with istate 0 are listed, earliest join date first.
					GenericRawResults<String[]> results = booksMemberDao.queryRaw(
							"select sbm.cmemberid, sbm.cicon, sbf.cmark from bk_share_books_member sbm left join bk_share_books_friends_mark sbf on sbm.cmemberid = sbf.cfriendid" +
									" where sbm.cbooksid = ? and sbf.cbooksid = ? and sbf.cuserid = ?" +
									" and sbm.istate = 0 order by sbm.cjoindate asc", booksId, booksId, userId);
					List<ShareBookMemberSummary> summaryList = new ArrayList<>();
					for (String[] row : results.getResults()) {
						// Column order follows the select: member id, icon, mark.
						ShareBookMemberSummary summary = new ShareBookMemberSummary(row[0], row[1], row[2]);
						summaryList.add(summary);
					}
					subscriber.onNext(summaryList);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public Observable<Integer> countShareBooksMembers(final Context context, final String booksId) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				try {
					Dao<ShareBooksMember, String> booksMemberDao = DBHelper.getInstance(appContext).getShareBooksMemberDao();
					QueryBuilder<ShareBooksMember, String> qb = booksMemberDao.queryBuilder();
					Where<ShareBooksMember, String> where = qb.where();
					where.eq("cbooksid", booksId).eq("istate", 0).and(2);
					qb.selectColumns("cmemberid");
					// The long count from countOf is narrowed to int.
					int count = (int) qb.countOf();
					subscriber.onNext(count);
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public int deleteShareBooksMembers(Context context, User user) throws SQLException {
		Dao<ShareBooksMember, String> booksMemberDao = DBHelper.getInstance(context).getShareBooksMemberDao();
		QueryBuilder<ShareBooksMember, String> qb = booksMemberDao.queryBuilder();
		// Subquery: each distinct book id in which the user is a member.
		qb.distinct();
		qb.selectColumns("cbooksid");
		Where<ShareBooksMember, String> where = qb.where();
		where.eq("cmemberid", user.getUserId());

		DeleteBuilder<ShareBooksMember, String> builder = booksMemberDao.deleteBuilder();
		Where<ShareBooksMember, String> deleteWhere = builder.where();
		// The subquery runs inside the single DELETE, so every member row of those books is
		// removed, the user's and everyone else's; e.g. a user in books A and B removes all rows
		// of A and B. The number deleted is returned.
		deleteWhere.in("cbooksid", qb);
		return builder.delete();
	}

	@Override
	public Observable<ShareBooksMember> loadShareBooksMemberByKey(Context context, String memberId, String booksId) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<ShareBooksMember>() {
			@Override
			public void call(Subscriber<? super ShareBooksMember> subscriber) {
				try {
					Dao<ShareBooksMember, String> booksMemberDao = DBHelper.getInstance(appContext).getShareBooksMemberDao();
					QueryBuilder<ShareBooksMember, String> qb = booksMemberDao.queryBuilder();
					Where<ShareBooksMember, String> where = qb.where();
					where.eq("cmemberid", memberId).eq("cbooksid", booksId).and(2);
					// queryForFirst gives null when no row matches, and that null is emitted as
					// the item.
					ShareBooksMember result = qb.queryForFirst();
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public Observable<Integer> saveShareBooksMemberWithName(Context context, final ShareBooksMember member,
															final String userId) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				final DBHelper helper = DBHelper.getInstance(appContext);
				try {
					int count = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
						@Override
						public Integer call() throws Exception {
							Dao<ShareBooksMember, String> booksMemberDao = helper.getShareBooksMemberDao();
							UpdateBuilder<ShareBooksMember, String> builder = booksMemberDao.updateBuilder();
							// Must come before getShareBooks(), whose book id keys both the update
							// and the mark delete.
							member.restoreForeignId();
							Where<ShareBooksMember, String> where = builder.where();
							where.eq("cbooksid", member.getShareBooks().getBooksId())
									.eq("cmemberid", member.getMemberId()).and(2);
							// Only state and leave date are written; the member's other columns
							// stay as stored.
							builder.updateColumnValue("istate", member.getState());
							builder.updateColumnValue("cleavedate", member.getLeaveDate());
							int count = builder.update();

							// Delete the user's mark for this member in this book.
							String memberId = member.getMemberId();
							String booksId = member.getShareBooks().getBooksId();

							DeleteBuilder<ShareBooksFriendsMark, String> deleteBuilder = helper.getShareBooksFriendsMarksDao().deleteBuilder();
							Where<ShareBooksFriendsMark, String> deleteWhere = deleteBuilder.where();
							// Rows with operatortype 2 are kept; this user's other marks for this
							// member in this book are deleted.
							deleteWhere.eq("cuserid", userId)
									.eq("cfriendid", memberId)
									.eq("cbooksid", booksId).ne("operatortype", 2).and(4);
							// The emitted total adds updated member rows to deleted marks, e.g. 1
							// + 1 = 2; a failure in either step rolls both back and reaches
							// onError.
							count += deleteBuilder.delete();
							return count;
						}
					});
					subscriber.onNext(count);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public Observable<Integer> saveShareBooksMember(Context context, final ShareBooksMember member) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				try {
					Dao<ShareBooksMember, String> memberDao = DBHelper.getInstance(appContext).getShareBooksMemberDao();
					// Full-row update by the entity's id; emits 0 if no row has that id.
					int count = memberDao.update(member);
					subscriber.onNext(count);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	public Observable<Integer> getMemberState(Context context, final String booksId, final String memberId) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				try {
					Dao<ShareBooksMember, String> memberDao = DBHelper.getInstance(appContext).getShareBooksMemberDao();
					QueryBuilder<ShareBooksMember, String> qb = memberDao.queryBuilder();
					// Only istate is fetched, so the returned entity is read just for getState().
					qb.selectColumns("istate");
					Where<ShareBooksMember, String> where = qb.where();
					where.eq("cmemberid", memberId).eq("cbooksid", booksId).and(2);
					final int state = qb.queryForFirst().getState();
					subscriber.onNext(state);
					subscriber.onCompleted();
				} catch (SQLException e) {
					subscriber.onError(e);
				}
			}
		});
	}
}
