/*
 * Reads, sync-merges and bulk-deletes the per-member splits (MemberCharge rows) of user charges
 * through ORMLite. Sync reads emit the rows newer than a version. A merge bumps local rows and
 * then folds in an incoming batch grouped by charge id. Both the merge and the sync read reach the
 * database through the DBHelper singleton, and the merge runs in one transaction under a lock on
 * MemberCharge.class.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.MemberChargeDao;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class MemberChargeDataSource implements MemberChargeDao {
    /**
     * Stored here, but not used by any method shown in this class.
     */
    UserCountService versionService;
    Logger logger = new Logger();

    public MemberChargeDataSource(UserCountService versionService) {
        this.versionService = versionService;
    }

    @Override
    public Observable<List<MemberCharge>> loadMemberChargesSince(
            Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<MemberCharge>>() {

            @Override
            public void call(Subscriber<? super List<MemberCharge>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> userChargeQueryBuilder = helper.getUserChargeDao().queryBuilder();
                    QueryBuilder<MemberCharge, String> builder = helper.getMemberChargeDao().queryBuilder();

                    userChargeQueryBuilder.where().eq("cuserid", user.getUserId());
                    // The user filter is on the joined user-charge builder, so only member charges
                    // linked to that user's charges are meant to be returned.
                    builder.leftJoin(userChargeQueryBuilder);

                    // Unlike the fund-account read, -1 is not special here: a version of -1
                    // returns rows above -1. and(2) ANDs the version test with a non-null charge
                    // id.
                    builder.where().gt("iversion", version)
                            .isNotNull("ichargeid")
                            .and(2);

                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getSyncMemberCharge failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean importMemberChargeBatch(
            Context context, final Iterator<MemberCharge> it, final long sinceVersion, final long version) {
        final Context applicationContext = context.getApplicationContext();
        synchronized (MemberCharge.class) {
            final DBHelper helper = DBHelper.getInstance(applicationContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<MemberCharge, String> memberChargeDao = helper.getMemberChargeDao();
                        UpdateBuilder<MemberCharge, String> updateBuilder =
                                memberChargeDao.updateBuilder();
                        // Local rows newer than sinceVersion move to version + 1, the same bump as
                        // fund accounts.
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", sinceVersion);
                        updateBuilder.update();

                        MemberCharge memberCharge;
                        QueryBuilder<MemberCharge, String> queryBuilder =
                                memberChargeDao.queryBuilder();

                        // isNew, userChargeId and lastUpdateTime describe the charge id last
                        // looked up, and they carry across loop turns while consecutive records
                        // share that id.
                        boolean isNew = false;
                        DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();
                        String userChargeId = null;
                        long lastUpdateTime = -1;
                        while (it.hasNext()) {
                            memberCharge = it.next();
                            memberCharge.restoreForeignId();

                            String currentChargeId = memberCharge.getUserCharge().getChargeId();
                            // The stored rows are looked up only when the charge id changes, so
                            // incoming records of one charge are expected next to each other.
                            if (!currentChargeId.equals(userChargeId)) {

                                queryBuilder.where().eq("ichargeid", currentChargeId);
                                MemberCharge lastMemberCharge = queryBuilder.queryForFirst();
                                // With no stored row, every incoming record of this charge is
                                // created.
                                if (lastMemberCharge == null) {
                                    isNew = true;
                                    userChargeId = currentChargeId;
                                } else {
                                    userChargeId = lastMemberCharge.getUserCharge().getChargeId();
                                    lastUpdateTime = lastMemberCharge.getUpdateTime().getTime();

                                    // A newer incoming record replaces all stored member charges of this charge
                                    if (memberCharge.getUpdateTime().getTime() > lastUpdateTime) {
                                        deleteBuilder.where().eq("ichargeid", currentChargeId);
                                        deleteBuilder.delete();
                                    }
                                    isNew = false;
                                }
                            }

                            // Example: stored rows for charge C were updated at time 100. Incoming
                            // C records at time 200 delete the stored rows and are each created.
                            // Incoming records at time 50 are skipped.
                            if (isNew || (currentChargeId.equals(userChargeId) && memberCharge.getUpdateTime().getTime() > lastUpdateTime)) {
                                memberChargeDao.create(memberCharge);
                            }
                        }

                        logger.debug("mergeMemberCharge check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeMemberCharge failed", e);
            }
        }

        // Reached only after a SQL failure, when the transaction has rolled back.
        return false;
    }

    /**
     * Deletes the member charges whose member belongs to the user. Returns the number
     * of rows removed.
     */
    @Override
    public int deleteMemberCharges(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        int count = 0;
        // Rows are matched through their member's cuserid in bk_member, not through the user
        // charge, and the user id is bound as the single parameter.
        String sql = "delete from bk_member_charge where cmemberid in (select cmemberid from bk_member where cuserid = ?);";
        count += helper.getMemberChargeDao().executeRaw(sql, user.getUserId());
        return count;
    }
}
