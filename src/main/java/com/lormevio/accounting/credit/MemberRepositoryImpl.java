/*
 * Stores and reads each user's member rows through ORMLite, with most operations returned as
 * RxJava Observables. A write made on the device first asks versionProvider for the user's current
 * version inside a map. It then stamps the row with that version plus one, a fresh update time and
 * an operation type: 0 for a new row, 1 for a change. Nothing is read or written until the
 * returned Observable is subscribed. loadMembersSince selects rows whose version is above a given
 * mark, and importMemberBatch merges an incoming batch in one transaction after lifting rows above
 * startVersion past the batch's last version. Removal is soft: the row stays with istate 0, and
 * addMember can revive it.
 */
package com.lormevio.accounting.credit;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.MemberDao;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Repository for member rows. Every local edit takes its version from versionProvider's current
 * version plus one, so rows edited locally rise above the versions already synced.
 */
public class MemberRepositoryImpl implements MemberDao {
    /**
     * Shared by the query, merge and remove paths to log failures and the default-member refusal.
     */
    private Logger logger = new Logger();
    /**
     * addMember, updateMember, removeMember and saveMembers all map over this provider's
     * Observable, so each of their writes runs once per emitted version and only after
     * subscription.
     */
    private UserCountService versionProvider;

    public MemberRepositoryImpl(UserCountService versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Emits, on subscription, the user's rows whose iversion is strictly greater than version.
     * With version 20, a row at 20 is left out and a row at 21 is included. The query reruns for
     * every subscriber, and a SQLException is logged and passed to onError instead of a list.
     */
    @Override
    public Observable<List<Member>> loadMembersSince(final Context context, final User user, final long version) {
        // Only the application context is used inside the deferred callback, so the anonymous
        // class does not capture the caller's Context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Member, String> queryBuilder = helper.getMemberDao()
                            .queryBuilder();
                    // and(2) joins the two preceding clauses, so a row must match both the version
                    // bound and the user id.
                    queryBuilder.where()
                            .gt("iversion", version)
                            .eq("cuserid", user.getUserId())
                            .and(2);
                    List<Member> memberList = queryBuilder.query();
                    subscriber.onNext(memberList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncMember failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges an incoming batch into the member table inside one transaction, under the Member
     * class lock, so two imports cannot run at once. Returns true once the transaction commits. On
     * a SQLException it logs and returns false, and the transaction is rolled back.
     */
    @Override
    public boolean importMemberBatch(final Context context, final Iterator<Member> members, final long startVersion, final long lastRecordVersion) {
        final Context appContext = context.getApplicationContext();
        synchronized (Member.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            boolean res = false;
            try {
                res = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Member, String> memberDao = helper.getMemberDao();
                        // Before merging, every row in the table with iversion above startVersion,
                        // for any user, is lifted to lastRecordVersion + 1. With startVersion 10
                        // and lastRecordVersion 20, local rows at 11 to 15 become 21, so a later
                        // loadMembersSince with 20 still returns them. This runs before the loop,
                        // so rows written by the loop keep the versions they arrived with.
                        UpdateBuilder<Member, String> updateBuilder = memberDao.updateBuilder();
                        updateBuilder.updateColumnValue("iversion", lastRecordVersion + 1);
                        updateBuilder.where().gt("iversion", startVersion);
                        updateBuilder.update();
                        while (members.hasNext()) {
                            Member member = members.next();
                            member.restoreForeignId();//恢复外健关联
                            // Rows are matched by member id, and an id with no local row is
                            // inserted exactly as received.
                            Member localMember = memberDao.queryForId(member.getMemberId());
                            // A row already marked deleted locally (operation type 2) is never
                            // overwritten. An incoming deletion always overwrites the local row.
                            // Any other incoming row wins only if its update time is strictly
                            // later, so equal times keep the local row.
                            if (localMember == null)
                                memberDao.create(member);
                            else {
                                //本地类型为删除
                                if (localMember.getOperationType() == 2)
                                    continue;
                                else if (member.getOperationType() == 2) {
                                    memberDao.update(member);
                                } else if (localMember.getUpdateTime().getTime() < member.getUpdateTime().getTime()) {
                                    // Example: a local row updated at 1000 ms is replaced by an
                                    // incoming one at 1500 ms, but an incoming row at 1000 ms or
                                    // earlier is dropped.
                                    memberDao.update(member);
                                }
                            }
                        }
                        logger.debug("mergeMember check OperationType of add success");
                        // Reaching this line means every element was merged, and this value
                        // becomes the method's result after commit.
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeMember failed", e);
            }
            return res;
        }
    }

    /**
     * This deletes every member row of the user and returns how many rows were removed.
     */
    @Override
    public int deleteMembers(Context context, User user) throws SQLException {
        // This is a hard delete with no version change, unlike removeMember. A SQLException
        // propagates to the caller rather than becoming an onError.
        DBHelper instance = DBHelper.getInstance(context);
        DeleteBuilder<Member, String> deleteBuilder = instance.getMemberDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits all of the user's rows, soft-removed ones included, in ascending iorder.
     */
    @Override
    public Observable<List<Member>> loadMembersByUser(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                try {
                    QueryBuilder<Member, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getMemberDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", user);
                    queryBuilder.orderBy("iorder", true);
                    List<Member> memberList = queryBuilder.query();
                    subscriber.onNext(memberList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Runs the same query as loadMembersByUser with an added istate = 1 condition, so rows
     * soft-removed by removeMember are left out.
     */
    @Override
    public Observable<List<Member>> loadActiveMembers(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                try {
                    QueryBuilder<Member, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getMemberDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", user)
                            .eq("istate", 1)//过滤已删除成员
                            .and(2);
                    queryBuilder.orderBy("iorder", true);//按序号排
                    List<Member> memberList = queryBuilder.query();
                    subscriber.onNext(memberList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * memberId is looked up as the primary key. An empty or null memberId emits null without
     * querying. An unknown id also emits null.
     */
    @Override
    public Observable<Member> loadMemberById(final Context context, final String memberId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Member>() {
            @Override
            public void call(Subscriber<? super Member> subscriber) {
                try {
                    if (TextUtils.isEmpty(memberId)) {
                        subscriber.onNext(null);
                    } else {
                        Member member = DBHelper.getInstance(appContext)
                                .getMemberDao()
                                .queryForId(memberId);
                        subscriber.onNext(member);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * A null member emits 0 without touching storage. So does the user's default member, whose id
     * is the user id plus "-0" (for example "u1-0"). Any other member is stored with istate 0,
     * operation type 1, the current time and the current version + 1. Because istate is 0,
     * loadActiveMembers no longer returns it.
     */
    @Override
    public Observable<Integer> removeMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        Observable<Integer> observable;
        // The default-member check reads getMemberId and getUser from the member, so a non-null
        // member must carry both.
        if (member == null || member.getMemberId().equals(member.getUser().getUserId() + "-0")) {
            logger.error("移除默认成员");
            // just(0) completes at once and never consults versionProvider.
            observable = Observable.just(0);
        } else
            observable = versionProvider.getCurrentVersion(appContext, member.getUser().getUserId())
                    .map(new Func1<Long, Integer>() {
                        @Override
                        public Integer call(Long version) {
                            long lastVersion = version + 1;
                            member.setState(0);
                            member.setUpdateTime(new Date());
                            member.setOperationType(1);
                            member.setVersion(lastVersion);
                            try {
                                // update writes every field of the passed member to the row with
                                // its id and returns the number of rows changed, which is 0 if no
                                // row has that id.
                                return DBHelper.getInstance(appContext).getMemberDao().update(member);
                            } catch (SQLException e) {
                                // Wrapping in a RuntimeException lets map deliver the storage
                                // failure to the subscriber's onError.
                                throw new RuntimeException(e);
                            }
                        }
                    });
        return observable;
    }

    /**
     * Adds a member unless the user already has a row with the same cname. With no match, the
     * given member is inserted with operation type 0, and the insert count is emitted. A match
     * that is still active (state 1) fails with a RuntimeException. A removed match is revived
     * instead: only its state, version, update time and operation type change, and none of the
     * given member's other fields are written.
     */
    @Override
    public Observable<Integer> addMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        Observable<Integer> observable = versionProvider.getCurrentVersion(appContext, member.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        long lastVersion = version;
                        try {
                            // The new version is the current one plus one, so a current version of
                            // 41 stamps 42.
                            lastVersion = lastVersion + 1;
                            Dao<Member, String> dao = DBHelper.getInstance(appContext).getMemberDao();
                            QueryBuilder<Member, String> queryBuilder = dao.queryBuilder();
                            queryBuilder.where()
                                    .eq("cuserid", member.getUser().getUserId())
                                    .eq("cname", member.getName())
                                    .and(2);
                            // queryForFirst returns null when nothing matches. If several rows
                            // share the name, only the first one decides the outcome.
                            Member other = queryBuilder.queryForFirst();
                            if (other == null) {
                                member.setVersion(lastVersion);
                                member.setUpdateTime(new Date());
                                member.setOperationType(0);
                                return dao.create(member);
                            } else {
                                if (other.getState() == 1)
                                    throw new RuntimeException("不能添加同名成员");
                                else {
                                    other.setState(1);
                                    other.setVersion(lastVersion);
                                    other.setUpdateTime(new Date());
                                    other.setOperationType(1);
                                    return dao.update(other);
                                }
                            }
                        } catch (SQLException e) {
                            // Uses the same wrapping as removeMember, so storage errors reach
                            // onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
        return observable;
    }

    /**
     * Writes the given member under its id after checking that no other row of the user has the
     * same name. The ne clause on cmemberid stops the member from matching itself, so keeping its
     * current name succeeds. and(3) requires all three conditions.
     */
    @Override
    public Observable<Integer> updateMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        Observable<Integer> observable = versionProvider.getCurrentVersion(appContext, member.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        long lastVersion = version + 1;
                        try {
                            Dao<Member, String> dao = DBHelper.getInstance(appContext).getMemberDao();
                            QueryBuilder<Member, String> queryBuilder = dao.queryBuilder();
                            queryBuilder.where()
                                    .eq("cuserid", member.getUser().getUserId())
                                    .eq("cname", member.getName())
                                    .ne("cmemberid", member.getMemberId())
                                    .and(3);
                            // Any clash fails with a RuntimeException, whether the duplicate is
                            // active or removed. Only addMember revives a removed row.
                            Member otherMember = queryBuilder.queryForFirst();
                            if (otherMember == null) {
                                member.setUpdateTime(new Date());
                                member.setOperationType(1);
                                member.setVersion(lastVersion);
                                return dao.update(member);
                            } else if (otherMember.getState() == 1)
                                throw new RuntimeException("已存在同名成员");
                            else
                                throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
        return observable;
    }

    /**
     * Only sort order is copied from each given member. All rows share one timestamp and the
     * current version + 1. The user id for the version lookup is taken from the first element.
     * A null or empty list emits 0 without a lookup.
     */
    @Override
    public Observable<Integer> saveMembers(final Context context, final List<Member> members) {
        final Context appContext = context.getApplicationContext();
        // The version comes from the first member's user, and every member in the list is stamped
        // with that same version.
        return members == null || members.size() == 0 ? Observable.just(0) : versionProvider
                .getCurrentVersion(appContext, members.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {

                    @Override
                    public Integer call(Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            // The loop runs in one transaction, so either every found row gets its
                            // new order and version or none does.
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                                    for (final Member member : members) {
                                        // Each row is reloaded and only its order is copied from
                                        // the passed object, so other edits on the passed objects
                                        // are not saved. Ids with no row are skipped.
                                        Member dest = memberDao.queryForId(member.getMemberId());
                                        if (dest != null) {
                                            dest.setUpdateTime(now);
                                            dest.setOperationType(1);
                                            dest.setVersion(version + 1);
                                            dest.setOrder(member.getOrder());
                                            memberDao.update(dest);
                                        }
                                    }
                                    // Emits the list size, which also counts skipped ids, not the
                                    // number of rows updated.
                                    return members.size();
                                }
                            });
                        } catch (SQLException e) {
                            // SQLException is wrapped so that map hands it to onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
