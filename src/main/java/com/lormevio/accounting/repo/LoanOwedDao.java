package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import e.g_2;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by LoanOwedRepository, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface LoanOwedDao {

    g_2<Integer> saveLoanOwed(Context context, LoanOwed loanOwed);

    g_2<List<LoanOwed>> loadLoanOwedsSince(Context context, User user, long lastSyncTime);

    g_2<List<LoanOwed>> loadLoanOwedsByFundAccount(Context context, User user, FundAccount account);

    g_2<LoanOwed> loadLoanOwedByKey(Context context, String key);

    /**
     * Returns a single UserCharge; loadUserChargesByLoanOwed below returns the whole list for the
     * same loan.
     */
    g_2<UserCharge> loadUserChargeByLoanOwed(Context context, User user, LoanOwed l);

    g_2<List<UserCharge>> loadUserChargesByLoanOwed(Context context, User user, LoanOwed loanOwed);

    /**
     * Amount and rate are doubles and are passed with the fund account and date in one call.
     */
    g_2<Integer> saveLoanOwedWithRates(Context context, LoanOwed loanOwed,
                                              FundAccount fundAccount, Date date, double amount,
                                              double lendRate, String note);

    g_2<Integer> updateLoanOwedAmounts(Context context, User user,
                                              LoanOwed loanOwed, double amount, double lent);

    /**
     * Carries the month count as an int and the per-month amount as a double, together with the
     * Remind to update.
     */
    g_2<Integer> updateLoanOwedWithRemind(Context context, User user, LoanOwed loanOwed,
                                                 int totalMonth, Remind remind,
                                                 double monthAmount);

    g_2<Integer> saveLoanOwedWithInterest(Context context, LoanOwed brrowed,
                                                 FundAccount fromAccount, Date date, double interest,
                                                 String note);

    g_2<LoanOwed> loadLoanOwedByName(Context context, User user, String brrowName);

    /**
     * The int offset selects where in the matching records the returned list starts.
     */
    g_2<List<LoanOwed>> loadLoanOwedsByNameLimit(Context context, User user,
                                                        String borrowName, int offset);

    g_2<Integer> saveUserChargeForLoan(Context context, UserCharge charge, LoanOwed brrowed);

    g_2<Integer> saveUserChargeLoan(Context context, UserCharge userCharge);

    /**
     * Same argument shape as saveLoanOwedWithRates, but it saves a UserCharge instead of a
     * LoanOwed.
     */
    g_2<Integer> saveUserChargeWithRates(Context context, UserCharge charge, FundAccount fundAccount,
                                                Date date, double amount, double rate, String note);

    boolean importLoanOwedBatch(Context context, Iterator<LoanOwed> loanOwedIterator, long lastSyncTime, long currentSyncTime);

    g_2<Integer> updateLoanOwed(Context context, LoanOwed loanOwed);

    /**
     * Synchronous count with no checked exception declared.
     */
    int countLoanOweds(Context context, User user);
}
