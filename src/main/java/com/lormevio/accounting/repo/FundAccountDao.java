package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by FundAccountDataSource, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface FundAccountDao {

    Observable<Boolean> isFundAccountNameTaken(Context context, FundAccount fundAccount);

    Observable<Integer> deleteFundAccount(Context context, FundAccount fundAccount, boolean withCharges);

    Observable<List<FundAccount>> loadFundAccounts(Context context, User user);

    Observable<List<FundAccount>> loadFundAccountsSince(Context context, User user, long sinceVersion);

    /**
     * With hasRelevantRecords, the account's loans, their reminders and loan charges are deleted
     * too.
     */
    Observable<Integer> hideFundAccount(Context context, User user, FundAccount fundAccount, boolean hasRelevantRecords);

    Observable<FundAccount> loadFundAccountById(Context context, User user, String fundId);

    Observable<List<FundAccount>> loadFundAccountsByGroup(Context context, String accountGroup);

    Observable<Integer> saveFundAccounts(Context context, List<FundAccount> accountList);

    boolean importFundAccountBatch(Context context, Iterator<FundAccount> fundAccIterator,
                                   long sinceVersion, long version);

    Observable<Integer> updateFundAccount(Context context, FundAccount fundAccount);

    Observable<List<FundAccount>> loadActiveFundAccounts(Context context, User user);

    /**
     * The user's first live account under the parent of that id.
     */
    Observable<FundAccount> loadFundAccountByParentId(Context context, User user, String parentId);

    /**
     * Deletes every fund account row of the user outright and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteFundAccounts(Context context, User user) throws SQLException;

    /**
     * Whether the user has live charges on the account of that id.
     */
    Observable<Boolean> hasFundAccountCharges(Context context, User user, String fundId);
}
