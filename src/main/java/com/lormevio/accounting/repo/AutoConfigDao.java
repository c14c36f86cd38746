package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by AutoConfigDaoImpl, which RepositoryProvider builds once with the shared
 * UserCountService.
 */
public interface AutoConfigDao {

    g_2<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    g_2<List<AutoConfig>> loadAutoConfigsByFundAccount(Context context, FundAccount fundAccount);

    g_2<List<AutoConfig>> loadAutoConfigsByUser(Context context, User user);

    g_2<List<AutoConfig>> loadAutoConfigsByUserSince(Context context, User user, long lastSyncTime);

    g_2<List<AutoConfig>> loadAutoConfigsByUserDate(Context context, User user, Date simpleDate);

    g_2<Integer> saveAutoConfigs(Context context, List<AutoConfig> autoConfigList);

    /**
     * Returns a plain boolean rather than g_2, and takes both the last and the current sync time
     * for the batch.
     */
    boolean importAutoConfigBatch(Context context, Iterator<AutoConfig> autoConfigIterator, long lastSyncTime,
                                  long currentSyncTime);

    /**
     * Runs synchronously, unlike most methods here, so callers must handle the checked
     * SQLException.
     */
    int countAutoConfigs(Context context, User user) throws SQLException;

    g_2<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    g_2<Integer> deleteAutoConfig(Context context, AutoConfig autoCfg);

    g_2<List<String>> loadAutoConfigNamesByUser(Context context, User user);

    g_2<Integer> deleteAutoConfigsByUser(Context context, User user);
}
