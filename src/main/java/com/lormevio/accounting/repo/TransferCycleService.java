package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import e.g_2;

import java.util.Iterator;
import java.util.List;

public interface TransferCycleService {
    g_2<Integer> saveTransferCycle(Context context, TransferCycle cycle);

    g_2<Integer> saveTransferCycleFlag(Context context, TransferCycle cycle, boolean flag);

    g_2<List<UserCharge>> getUserCharges(Context context, User user);

    g_2<List<TransferCycle>> getTransferCyclesSince(Context context, User user, long epochTime);

    /**
     * outCharge and inCharge are both UserCharge, so the compiler cannot catch swapped arguments.
     * Keep the out-then-in order.
     */
    g_2<Integer> updateChargePair(Context context, UserCharge outCharge, UserCharge inCharge);

    g_2<Integer> updateChargePairFlag(Context context, UserCharge outCharge, UserCharge inCharge, boolean flag);

    g_2<TransferCycle> getTransferCycleByName(Context context, String cycleName);

    /**
     * An Iterator is single-pass, so pass a fresh one per call. The result comes back directly as
     * a boolean.
     */
    boolean checkTransferCycles(Context context, Iterator<TransferCycle> cycles, long startTime, long endTime);

    g_2<Integer> deleteTransferCycle(Context context, TransferCycle cycle);

    g_2<List<TransferCycle>> getAllTransferCycles(Context context, User user);

    g_2<List<UserCharge>> getUserChargesByName(Context context, String chargeId);

    /**
     * Returns the count directly, not through g_2.
     */
    int countTransferCycles(Context context, User user);

    g_2<UserCharge> getChargeOfCycle(Context context, TransferCycle cycle);
}
