package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by MemberChargeDataSource. Only sync reads, a delete of the user's rows and a batch
 * import are offered; there are no single-record saves.
 */
public interface MemberChargeDao {
    Observable<List<MemberCharge>> loadMemberChargesSince(Context context, User user, long sinceVersion);

    /**
     * Deletes the member charges of the user's members and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteMemberCharges(Context context, User user) throws SQLException;

    boolean importMemberChargeBatch(Context context, Iterator<MemberCharge> mchargeIterator,
                                    long sinceVersion, long version);
}
