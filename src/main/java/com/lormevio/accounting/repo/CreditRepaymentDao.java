package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import e.g_2;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by an anonymous subclass of CreditRepaymentRepository, created once by
 * RepositoryProvider with the shared UserCountService.
 */
public interface CreditRepaymentDao {
    g_2<Integer> saveCreditRepayment(Context context, CreditRepayment creditRepayment);

    g_2<List<CreditRepayment>> loadCreditRepaymentsSince(Context context, User user, long lastSyncTime);

    g_2<List<CreditRepayment>> loadCreditRepaymentsByName(Context context, User user, String creditName);

    /**
     * Saves one repayment against two fund accounts, with a fee, note and date, in a single call.
     */
    g_2<Integer> saveCreditRepaymentTransfer(Context context, CreditRepayment creditRepayment,
                                                    FundAccount fundAccount, FundAccount incomeFund, double fee,
                                                    String note, Date simpleDate);

    /**
     * Takes two UserCharge entries in one call; withFee is passed in separately rather than read
     * from them.
     */
    g_2<Integer> saveCreditRepaymentCharges(Context context, CreditRepayment creditRepayment,
                                                   UserCharge userCharge, UserCharge incomeCharge,
                                                   boolean withFee);

    g_2<CreditRepayment> loadCreditRepaymentByNameDate(Context context, User user,
                                                              String creditName, Date simpleDate);

    g_2<Integer> updateCreditRepaymentFlag(Context context, CreditRepayment creditRepayment, boolean flag);

    /**
     * The date arrives here as a String, while loadCreditRepaymentByNameDate takes a Date.
     */
    g_2<Double> sumCreditRepaymentAmount(Context context, User user, String date);

    g_2<CreditRepayment> loadCreditRepaymentByKey(Context context, String repaymentKey);

    /**
     * Needs both a charge key and a transfer key to find the UserCharge.
     */
    g_2<UserCharge> loadUserChargeByKeys(Context context, String chargeKey, String tranferKey);

    boolean importCreditRepaymentBatch(Context context, Iterator<CreditRepayment> creidtRepaymentIterator,
                                       long lastSyncTime, long currentSyncTime);

    /**
     * Synchronous count with no checked exception declared.
     */
    int countCreditRepayments(Context context, User user);

    g_2<Boolean> hasCreditRepayment(Context context, String chargeId);

    g_2<List<UserCharge>> loadUserChargesByName(Context context, User user, String crediRepayment);

    g_2<Double> sumCreditRepaymentInterest(Context context, User user, String repaymentId);

}
