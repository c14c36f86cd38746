package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by an anonymous subclass of CreditRepaymentRepository, created once by
 * RepositoryProvider with the shared UserCountService.
 */
public interface CreditRepaymentDao {
    Observable<Integer> saveCreditRepayment(Context context, CreditRepayment creditRepayment);

    Observable<List<CreditRepayment>> loadCreditRepaymentsSince(Context context, User user, long sinceVersion);

    Observable<List<CreditRepayment>> loadCreditRepaymentsByFundId(Context context, User user, String fundId);

    /**
     * Saves one repayment against two fund accounts, with an amount, note and date, in one call.
     */
    Observable<Integer> saveCreditRepaymentTransfer(Context context, CreditRepayment creditRepayment,
                                                    FundAccount fundAccount, FundAccount incomeFund, double amount,
                                                    String note, Date simpleDate);

    /**
     * Takes two UserCharge entries in one call; modify true marks them and the repayment
     * updated, false deleted.
     */
    Observable<Integer> saveCreditRepaymentCharges(Context context, CreditRepayment creditRepayment,
                                                   UserCharge userCharge, UserCharge incomeCharge,
                                                   boolean modify);

    Observable<CreditRepayment> loadCreditRepaymentByFundIdDate(Context context, User user,
                                                              String fundId, Date simpleDate);

    Observable<Integer> updateCreditRepaymentFlag(Context context, CreditRepayment creditRepayment, boolean instalments);

    /**
     * Sums the user's repayment charges (bill 11) on the account of that id.
     */
    Observable<Double> sumCreditRepaymentAmount(Context context, User user, String fundId);

    Observable<CreditRepayment> loadCreditRepaymentByChargeId(Context context, String chargeId);

    /**
     * The other live charge of the repayment of that id, leaving out the charge of chargeId.
     */
    Observable<UserCharge> loadUserChargeByKeys(Context context, String chargeId, String repaymentId);

    boolean importCreditRepaymentBatch(Context context, Iterator<CreditRepayment> creditRepaymentIterator,
                                       long sinceVersion, long version);

    /**
     * Deletes every repayment row of the user outright and returns the number deleted, or -1 when
     * the delete fails (SyncService.dropUserData).
     */
    int deleteCreditRepayments(Context context, User user);

    Observable<Boolean> hasCreditRepayment(Context context, String fundId);

    Observable<List<UserCharge>> loadUserChargesByChargeId(Context context, User user, String chargeId);

    Observable<Double> sumCreditRepaymentInterest(Context context, User user, String fundId);

}
