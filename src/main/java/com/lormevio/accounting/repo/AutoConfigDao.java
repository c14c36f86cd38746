package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by AutoConfigDaoImpl, which RepositoryProvider builds once with the shared
 * UserCountService.
 */
public interface AutoConfigDao {

    Observable<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    Observable<List<AutoConfig>> loadAutoConfigsByFundAccount(Context context, FundAccount fundAccount);

    Observable<List<AutoConfig>> loadAutoConfigsByUser(Context context, User user);

    Observable<List<AutoConfig>> loadAutoConfigsByUserSince(Context context, User user, long sinceVersion);

    Observable<List<AutoConfig>> loadAutoConfigsByUserDate(Context context, User user, Date simpleDate);

    Observable<Integer> saveAutoConfigs(Context context, List<AutoConfig> autoConfigList);

    /**
     * Returns a plain boolean rather than Observable, and takes both the version synced from and
     * the new version for the batch.
     */
    boolean importAutoConfigBatch(Context context, Iterator<AutoConfig> autoConfigIterator, long sinceVersion,
                                  long version);

    /**
     * Deletes every config row of the user outright and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteAutoConfigs(Context context, User user) throws SQLException;

    Observable<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    Observable<Integer> deleteAutoConfig(Context context, AutoConfig autoCfg);

    Observable<List<String>> loadAutoConfigIdsByUser(Context context, User user);

    Observable<Integer> deleteAutoConfigsByUser(Context context, User user);
}
