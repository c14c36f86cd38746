package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by FundAccountDataSource, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface FundAccountDao {

    g_2<Boolean> isFundAccountValid(Context context, FundAccount fundAccount);

    g_2<Integer> updateFundAccountFlag(Context context, FundAccount fundAccount, boolean flag);

    g_2<List<FundAccount>> loadFundAccounts(Context context, User user);

    g_2<List<FundAccount>> loadFundAccountsSince(Context context, User user, long lastSyncTime);

    /**
     * The check flag is passed straight through; this interface alone does not fix what it turns
     * on.
     */
    g_2<Integer> saveUserFundAccount(Context context, User user, FundAccount fundAccount, boolean check);

    g_2<FundAccount> loadFundAccountByName(Context context, User user, String accountName);

    g_2<List<FundAccount>> loadFundAccountsByGroup(Context context, String accountGroup);

    g_2<Integer> saveFundAccounts(Context context, List<FundAccount> accountList);

    boolean importFundAccountBatch(Context context, Iterator<FundAccount> fundAccIterator,
                                   long lastSyncTime, long currentSyncTime);

    g_2<Integer> updateFundAccount(Context context, FundAccount fundAccount);

    g_2<List<FundAccount>> loadActiveFundAccounts(Context context, User user);

    /**
     * Looks up by key within the given user, unlike loadFundAccountsByGroup, which takes no User.
     */
    g_2<FundAccount> loadFundAccountByKey(Context context, User user, String fundAccountKey);

    /**
     * Synchronous count; callers must handle the checked SQLException.
     */
    int countFundAccounts(Context context, User user) throws SQLException;

    /**
     * Matches on a paytype string rather than on a FundAccount object.
     */
    g_2<Boolean> hasFundAccount(Context context, User user, String paytype);
}
