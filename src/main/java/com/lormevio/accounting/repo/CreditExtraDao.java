package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Iterator;
import java.util.List;

/**
 * Implemented by CreditExtraServiceImpl, which RepositoryProvider builds with both the
 * UserCountService and the UserChargeService.
 */
public interface CreditExtraDao {
    Observable<Integer> updateCreditExtraAmount(Context context, CreditExtra creditExtra, double amount);

    Observable<Integer> deleteCreditExtra(Context context, CreditExtra creditExtra, boolean flag);

    Observable<CreditExtra> loadCreditExtraByRemind(Context context, Remind remind);

    Observable<List<CreditExtra>> loadCreditExtrasSince(Context context, User user, long sinceVersion);

    Observable<CreditExtra> loadCreditExtraByFundId(Context context, String fundId);

    /**
     * Deletes every credit extra row of the user and returns the number deleted, or
     * -1 when the delete fails (SyncService.dropUserData). Unlike several sibling DAOs, it declares
     * no checked SQLException.
     */
    int deleteCreditExtras(Context context, User user);

    boolean importCreditExtraBatch(Context context, Iterator<CreditExtra> creditExtraIterator,
                                   long sinceVersion, long version);
}
