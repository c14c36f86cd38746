/*
 * Declares the storage calls for transfer cycles and the UserCharge rows tied to them, each taking
 * an Android Context first. Most answer through an RxJava Observable. mergeTransferCycles returns
 * a boolean and deleteTransferCycles an int directly.
 */
package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.util.Iterator;
import java.util.List;

public interface TransferCycleService {
    Observable<Integer> saveTransferCycle(Context context, TransferCycle cycle);

    Observable<Integer> updateTransferCycle(Context context, TransferCycle cycle, boolean fixedTransCharges);

    Observable<List<UserCharge>> getUserCharges(Context context, User user);

    Observable<List<TransferCycle>> getTransferCyclesSince(Context context, User user, long sinceVersion);

    /**
     * outCharge comes before inCharge, the same order updateChargePairFlag uses. Both have the
     * same type, so a swap still compiles.
     */
    Observable<Integer> addChargePair(Context context, UserCharge outCharge, UserCharge inCharge);

    Observable<Integer> updateChargePairFlag(Context context, UserCharge outCharge, UserCharge inCharge, boolean flag);

    Observable<TransferCycle> getTransferCycleById(Context context, String cycleId);

    /**
     * cycles is an Iterator and can be walked only once. sinceVersion and version are both longs,
     * so their order is not type-checked.
     */
    boolean mergeTransferCycles(Context context, Iterator<TransferCycle> cycles, long sinceVersion, long version);

    Observable<Integer> deleteTransferCycle(Context context, TransferCycle cycle);

    Observable<List<TransferCycle>> getAllTransferCycles(Context context, User user);

    Observable<List<UserCharge>> getUserChargesByCycleId(Context context, String cycleId);

    /**
     * Deletes every transfer cycle row of the user outright and returns the number deleted, or -1
     * when the delete fails (SyncService.dropUserData).
     */
    int deleteTransferCycles(Context context, User user);

    Observable<UserCharge> getChargeOfCycle(Context context, TransferCycle cycle);
}
