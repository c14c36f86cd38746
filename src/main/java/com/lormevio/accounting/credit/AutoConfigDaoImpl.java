/*
 * Reads and writes AutoConfig rows through ORMLite using soft deletes: a row with operatortype 2
 * counts as deleted and is left out of the normal loads, but the version query used for sync still
 * returns it. Each stamping write first gets the user's current version from UserCountService and
 * stamps the rows with that value plus one, inside a block synchronized on AutoConfig.class so
 * these writes do not interleave. importAutoConfigBatch merges incoming rows with the local ones
 * under the same lock in one transaction. deleteAutoConfigs removes rows outright.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.AutoConfigDao;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Periodic (auto) charge configs of table bk_charge_period_config. Every write stamps the rows
 * with the user's current version plus one under the AutoConfig class lock.
 */
public class AutoConfigDaoImpl implements AutoConfigDao {

    private Logger logger = new Logger();

    /**
     * Supplies the version number that each stamping write builds on. The import and the hard
     * delete do not consult it.
     */
    private UserCountService userCountService;

    public AutoConfigDaoImpl(UserCountService userCountService) {
        this.userCountService = userCountService;
    }

    @Override
    public Observable<Integer> saveAutoConfig(Context context, final AutoConfig autoConfig) {
        // Operation type 0. Update passes 1 and delete passes 2, so a deleted config stays in the
        // table, marked as deleted.
        return write(context, autoConfig, 0);
    }

    @Override
    public Observable<Integer> updateAutoConfig(Context context, final AutoConfig autoConfig) {
        return write(context, autoConfig, 1);
    }

    @Override
    public Observable<Integer> deleteAutoConfig(Context context, final AutoConfig autoCfg) {
        return write(context, autoCfg, 2);
    }

    private Observable<Integer> write(Context context, final AutoConfig config, final int operationType) {
        final Context appContext = context.getApplicationContext();
        // The database write happens inside map, so nothing is written until the returned
        // Observable is subscribed. config.getUser() must be set.
        return userCountService.getCurrentVersion(appContext, config.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        // The lock keeps version stamping and the write together against other
                        // AutoConfig writes in this class. Example: current version 41 stamps the
                        // row 42.
                        synchronized (AutoConfig.class) {
                            try {
                                config.setOperationType(operationType);
                                config.setUpdateTime(new Date());
                                config.setVersion(version + 1);
                                // createOrUpdate inserts a new id and updates a known one, and the
                                // emitted count is the number of lines it changed. A SQLException
                                // is rethrown unchecked, so it reaches the subscriber's onError.
                                return DBHelper.getInstance(appContext).getAutoConfigDao()
                                        .createOrUpdate(config).getNumLinesChanged();
                            } catch (SQLException e) {
                                logger.error("write autoConfig failed->" + config, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<List<AutoConfig>> loadAutoConfigsByFundAccount(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {
                    QueryBuilder<AutoConfig, String> builder = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryBuilder();
                    // Filters by fund id and skips soft-deleted rows (operatortype 2).
                    builder.where().eq("ifunsid", fundAccount.getFundId()).and().ne("operatortype", 2);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<AutoConfig>> loadAutoConfigsByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {
                    QueryBuilder<AutoConfig, String> builder = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryBuilder();
                    // The same soft-delete filter, this time by user id.
                    builder.where().eq("cuserid", user.getUserId()).and().ne("operatortype", 2);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Deleted rows are included, so sync sends the deletes too. Emits exactly one list.
     */
    @Override
    public Observable<List<AutoConfig>> loadAutoConfigsByUserSince(Context context, final User user, final long sinceVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {
                    QueryBuilder<AutoConfig, String> builder = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryBuilder();
                    // The comparison is strict: with sinceVersion 42, rows stamped 42 are left out
                    // and rows stamped 43 are returned. operatortype is not filtered.
                    builder.where().eq("cuserid", user.getUserId()).and().gt("iversion", sinceVersion);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncAutoConfigs failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The user's enabled configs whose next charge date is not after the given date.
     */
    @Override
    public Observable<List<AutoConfig>> loadAutoConfigsByUserDate(Context context, final User user, final Date simpleDate) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {
                    QueryBuilder<AutoConfig, String> builder = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryBuilder();
                    // and(4) joins the four preceding clauses with AND: the user, istate 1,
                    // cbilldate on or before the date, and not deleted.
                    builder.where().eq("cuserid", user.getUserId()).eq("istate", 1)
                            .le("cbilldate", simpleDate).ne("operatortype", 2).and(4);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Writes all configs in one transaction: operation type 0 for a new id, 1 for a known one.
     * Emits the number of rows changed.
     */
    @Override
    public Observable<Integer> saveAutoConfigs(Context context, final List<AutoConfig> autoConfigList) {
        final Context appContext = context.getApplicationContext();
        // An empty list emits 0 without asking for a version or opening a transaction. Otherwise
        // the first config's user supplies the version used for all of them.
        if (autoConfigList.isEmpty()) {
            return Observable.just(0);
        }
        return userCountService.getCurrentVersion(appContext, autoConfigList.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        synchronized (AutoConfig.class) {
                            try {
                                // One transaction, so either every config is written or, on an
                                // exception, none is.
                                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        Dao<AutoConfig, String> dao = helper.getAutoConfigDao();
                                        Date now = new Date();
                                        int count = 0;
                                        for (AutoConfig config : autoConfigList) {
                                            // The mark is chosen per row before the write. An id
                                            // already present, even a soft-deleted one, gets 1, so
                                            // saving it again brings it back from deleted.
                                            config.setOperationType(dao.idExists(config.getConfigId()) ? 1 : 0);
                                            config.setUpdateTime(now);
                                            config.setVersion(version + 1);
                                            // All rows share one timestamp and one version; for
                                            // example, version 41 stamps every row 42.
                                            count += dao.createOrUpdate(config).getNumLinesChanged();
                                        }
                                        return count;
                                    }
                                });
                            } catch (SQLException e) {
                                logger.error("saveAutoConfigs failed", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    @Override
    public boolean importAutoConfigBatch(Context context, final Iterator<AutoConfig> autoConfigIterator,
                                         final long sinceVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        // Runs synchronously on the caller's thread, unlike the stamping writes, and holds the
        // class lock for the whole merge.
        synchronized (AutoConfig.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<AutoConfig, String> dao = helper.getAutoConfigDao();
                        UpdateBuilder<AutoConfig, String> updateBuilder = dao.updateBuilder();
                        // Before merging, every row with iversion above sinceVersion is moved to
                        // version + 1, and the where clause has only that condition. Example: with
                        // sinceVersion 10 and version 15, a row at 12 becomes 16.
                        updateBuilder.updateColumnValue("iversion", version + 1);
                        updateBuilder.where().gt("iversion", sinceVersion);
                        updateBuilder.update();
                        while (autoConfigIterator.hasNext()) {
                            AutoConfig config = autoConfigIterator.next();
                            config.restoreForeignId();
                            AutoConfig local = dao.queryForId(config.getConfigId());
                            // Merge rules: an unknown id is inserted. A local soft-deleted row is
                            // kept as it is. Otherwise the incoming row replaces the local one
                            // when it is a delete or its update time is strictly later.
                            if (local == null) {
                                dao.create(config);
                            } else if (local.getOperationType() == 2) {
                                continue;
                            } else if (config.getOperationType() == 2
                                    || local.getUpdateTime().getTime() < config.getUpdateTime().getTime()) {
                                dao.update(config);
                            }
                        }
                        logger.debug("mergeAutoConfigs check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeAutoConfigs failed", e);
                // TransactionManager rolls the transaction back on failure, and the caller gets
                // false instead of an exception.
                return false;
            }
        }
    }

    @Override
    public int deleteAutoConfigs(Context context, User user) throws SQLException {
        // Removes every row of the user, soft-deleted ones included, with no version stamp. A
        // SQLException propagates to the caller.
        DeleteBuilder<AutoConfig, String> deleteBuilder = DBHelper.getInstance(context).getAutoConfigDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Ids of the user's configs that are not deleted.
     */
    @Override
    public Observable<List<String>> loadAutoConfigIdsByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                try {
                    QueryBuilder<AutoConfig, String> builder = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryBuilder();
                    // Only the id column is selected, so the AutoConfig objects returned by the
                    // query carry just their ids.
                    builder.selectColumns("iconfigid").where().eq("cuserid", user.getUserId())
                            .and().ne("operatortype", 2);
                    List<String> ids = new ArrayList<>();
                    for (AutoConfig config : builder.query()) {
                        ids.add(config.getConfigId());
                    }
                    subscriber.onNext(ids);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Marks every live config of the user deleted (operation type 2) with a new version.
     */
    @Override
    public Observable<Integer> deleteAutoConfigsByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return userCountService.getCurrentVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (AutoConfig.class) {
                            try {
                                UpdateBuilder<AutoConfig, String> updateBuilder = DBHelper.getInstance(appContext)
                                        .getAutoConfigDao().updateBuilder();
                                // Marks rows deleted in one statement, without loading any
                                // entities, so the write date is set here as a column value.
                                updateBuilder.updateColumnValue("operatortype", 2);
                                updateBuilder.updateColumnValue("iversion", version + 1);
                                updateBuilder.updateColumnValue("cwritedate", new Date());
                                // Only rows that are not already deleted are touched, so those
                                // rows keep their old version. The emitted value is the number of
                                // rows updated.
                                updateBuilder.where().eq("cuserid", user.getUserId()).and().ne("operatortype", 2);
                                return updateBuilder.update();
                            } catch (SQLException e) {
                                logger.error("delete autoConfigs failed", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }
}
