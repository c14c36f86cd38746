/*
 * Declares the calls that read and write charge records, fund account balances, transfer charges
 * and loan or repayment bundles for a user, each taking an Android Context first. Most answer
 * through an RxJava Observable. mergeUserCharge returns a boolean and deleteUserCharges an int,
 * and deleteUserCharges is the only method declaring SQLException. Charges and charge ids are
 * often marked @NonNull, while book, bill and exclusion ids are often @Nullable.
 */
package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.LoanBundle;
import com.lormevio.accounting.data.RepaymentBundle;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface UserChargeService {
    Observable<Double> getFundAccountLeftMoney(Context context, FundAccount account);

    Observable<Integer> saveFundAccountMoney(Context context, FundAccount account, double newBalance, boolean isChargeUpdate);

    Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user);

    Observable<List<UserCharge>> getSyncUserCharge(Context context, User user, long sinceVersion);

    /**
     * fromAccount and toAccount share a type, so their order is not type-checked. Here memo
     * precedes amount with no date, whereas addTransferCharge places a Date between the account
     * and the note.
     */
    Observable<Integer> addTransferCharges(Context context, User user, FundAccount fromAccount, FundAccount toAccount, String memo, double amount);

    /**
     * note and billTypeId are both Strings separated by amount. Argument order is not type-checked
     * between them. billTypeId "3" gives bill type 3; any other value gives 4.
     */
    Observable<Integer> addTransferCharge(Context context, User user, FundAccount account, Date date, String note, double amount, String billTypeId);

    Observable<UserCharge> getLOTransferOrInterest(Context context, User user, UserCharge charge, boolean transfer);

    /**
     * Takes only the charge, while addOrModifyChargeRecord adds a saveAutoConfig flag.
     */
    Observable<Integer> modifyChargeRecord(Context context, @NonNull UserCharge charge);

    Observable<Integer> addOrModifyChargeRecord(Context context, @NonNull UserCharge charge, boolean saveAutoConfig);

    Observable<UserCharge> getChargeRecord(Context context, @NonNull String chargeId);

    Observable<Date> getFirstChargeDate(Context context, String userId, @Nullable String bookId);

    /**
     * bookId and billId may be null. includeAllBills keeps charges whose bill type has state 2.
     */
    Observable<Date> getFirstChargeDateOfBill(Context context, String userId, @Nullable String bookId, @Nullable String billId, boolean includeAllBills);

    /**
     * charges is a single-pass Iterator. oldVersion and newVersion are both longs, so
     * old-before-new is kept only by the caller.
     */
    boolean mergeUserCharge(Context context, User user, Iterator<UserCharge> charges, long oldVersion, long newVersion);

    int deleteUserCharges(Context context, User user) throws SQLException;

    Observable<Integer> deleteChargeRecord(Context context, @NonNull UserCharge charge);

    Observable<Integer> deleteChargeRecordById(Context context, @NonNull String chargeId);

    Observable<Date> getBooksFirstChargeDate(Context context, @NonNull String bookId, @Nullable String billName);

    Observable<Integer> addDefaultChargeMemberForOldCharge(Context context, User user);

    Observable<String> getLastAutoChargeDate(Context context, String configId);

    Observable<UserCharge> getTransferCharge(Context context, String chargeId);

    Observable<LoanBundle> getLoanBundle(Context context, String chargeId);

    Observable<RepaymentBundle> getRepaymentBundle(Context context, String chargeId);
}
