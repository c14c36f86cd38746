package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by LoanOwedRepository, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface LoanOwedDao {

    Observable<Integer> saveLoanOwed(Context context, LoanOwed loanOwed);

    Observable<List<LoanOwed>> loadLoanOwedsSince(Context context, User user, long sinceVersion);

    Observable<List<LoanOwed>> loadLoanOwedsByFundAccount(Context context, User user, FundAccount account);

    Observable<LoanOwed> loadLoanOwedByKey(Context context, String key);

    /**
     * Returns a single UserCharge; loadUserChargesByLoanOwed below returns the whole list for the
     * same loan.
     */
    Observable<UserCharge> loadUserChargeByLoanOwed(Context context, User user, LoanOwed loanOwed);

    Observable<List<UserCharge>> loadUserChargesByLoanOwed(Context context, User user, LoanOwed loanOwed);

    /**
     * The amount and the accrual (written as a charge of its own when nonzero) are doubles and
     * are passed with the fund account and date in one call.
     */
    Observable<Integer> saveLoanOwedWithRates(Context context, LoanOwed loanOwed,
                                              FundAccount fundAccount, Date date, double amount,
                                              double accrual, String note);

    Observable<Integer> updateLoanOwedAmounts(Context context, User user,
                                              LoanOwed loanOwed, double amount, double accrual);

    /**
     * wayToRemind picks what is done with the Remind (0 to 3); a nonzero changeAmount also
     * writes a charge pair for the change of the balance.
     */
    Observable<Integer> updateLoanOwedWithRemind(Context context, User user, LoanOwed loanOwed,
                                                 int wayToRemind, Remind remind,
                                                 double changeAmount);

    Observable<Integer> saveLoanOwedWithInterest(Context context, LoanOwed loanOwed,
                                                 FundAccount fromAccount, Date date, double amount,
                                                 String note);

    Observable<LoanOwed> loadLoanOwedByRemindId(Context context, User user, String remindId);

    /**
     * The loans of one fund account; state 0 or 1 keeps those whose iend equals it, any other
     * value keeps both.
     */
    Observable<List<LoanOwed>> loadLoanOwedsByFundIdState(Context context, User user,
                                                        String fundId, int state);

    Observable<Integer> deleteUserChargeForLoan(Context context, UserCharge charge, LoanOwed loanOwed);

    Observable<Integer> deleteUserChargeLoan(Context context, UserCharge userCharge);

    /**
     * Same argument shape as saveLoanOwedWithRates, but it saves a UserCharge instead of a
     * LoanOwed.
     */
    Observable<Integer> saveUserChargeWithRates(Context context, UserCharge charge, FundAccount fundAccount,
                                                Date date, double amount, double accrual, String note);

    boolean importLoanOwedBatch(Context context, Iterator<LoanOwed> loanOwedIterator, long sinceVersion, long version);

    Observable<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed);

    /**
     * Deletes every loan row of the user outright and returns the number deleted, or -1 when the
     * delete fails (SyncService.dropUserData).
     */
    int deleteLoanOweds(Context context, User user);
}
