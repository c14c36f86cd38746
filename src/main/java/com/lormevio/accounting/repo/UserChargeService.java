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

    /**
     * newBalance is a double, so amounts are held in binary floating point. For example, 0.1 + 0.2
     * evaluates to 0.30000000000000004.
     */
    Observable<Integer> saveFundAccountMoney(Context context, FundAccount account, double newBalance, boolean flag);

    Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user);

    Observable<List<UserCharge>> getSyncUserCharge(Context context, User user, long epochTime);

    /**
     * fromAccount and toAccount share a type, so a swap compiles silently and reverses the
     * transfer direction.
     */
    Observable<Integer> addTransferCharges(Context context, User user, FundAccount fromAccount, FundAccount toAccount, String chargeId, double amount);

    /**
     * note and chargeId are both Strings separated by amount. Argument order is not type-checked
     * between them.
     */
    Observable<Integer> addTransferCharge(Context context, User user, FundAccount account, Date date, String note, double amount, String chargeId);

    Observable<UserCharge> getLOTransferOrInterest(Context context, User user, UserCharge charge, boolean flag);

    Observable<Integer> modifyChargeRecord(Context context, @NonNull UserCharge charge);

    Observable<Integer> addOrModifyChargeRecord(Context context, @NonNull UserCharge charge, boolean flag);

    Observable<UserCharge> getChargeRecord(Context context, @NonNull String chargeId);

    Observable<Date> getFirstChargeDate(Context context, String userName, @Nullable String key);

    /**
     * key and chargeType may be null. isAscending is the only ordering control here.
     */
    Observable<Date> getFirstChargeDateOfBill(Context context, String userName, @Nullable String key, @Nullable String chargeType, boolean isAscending);

    /**
     * charges is single-pass; the boolean is returned directly.
     */
    boolean mergeUserCharge(Context context, User user, Iterator<UserCharge> charges, long startTime, long endTime);

    /**
     * Synchronous, and may throw SQLException.
     */
    int deleteUserCharges(Context context, User user) throws SQLException;

    Observable<Integer> deleteChargeRecord(Context context, @NonNull UserCharge charge);

    Observable<Integer> deleteChargeRecordById(Context context, @NonNull String chargeId);

    Observable<Date> getBooksFirstChargeDate(Context context, @NonNull String userName, @Nullable String key);

    Observable<Integer> addDefaultChargeMemberForOldCharge(Context context, User user);

    Observable<String> getLastAutoChargeDate(Context context, String memo);

    Observable<UserCharge> getTransferCharge(Context context, String chargeId);

    Observable<LoanBundle> getLoanBundle(Context context, String sheetId);

    Observable<RepaymentBundle> getRepaymentBundle(Context context, String sheetId);
}
