package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;

import rx.Observable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public interface UserBillService {
    Observable<Integer> countUserBills(Context context, User user);

    Observable<List<UserBill>> getUserBillsByType(Context context, User user, int type, String orderBy);

    Observable<List<UserBill>> getUserBillsByTypeFlag(Context context, User user, int type, String orderBy, boolean flag);

    Observable<List<UserBill>> getUserBillsSince(Context context, User user, long epochTime);

    Observable<List<UserBill>> getUserBillsByName(Context context, User user, String billName, int dateType);

    /**
     * Yields Observable<Void>, so no row count comes back. saveUserBillFlag and the batch saves return
     * Integer.
     */
    Observable<Void> saveUserBill(Context context, UserBill bill);

    Observable<Integer> saveUserBillFlag(Context context, UserBill bill, boolean flag);

    /**
     * Accepts any Collection; saveUserBillList is the List-typed counterpart under a different
     * name.
     */
    Observable<Integer> saveUserBills(Context context, Collection<UserBill> bills);

    Observable<Integer> saveUserBillList(Context context, List<UserBill> bills);

    /**
     * dataIter is single-pass and consumed by one call. minDate and maxDate are longs and the
     * result is a direct boolean.
     */
    boolean checkUserBills(Context context, User user, Iterator<UserBill> dataIter, long minDate, long maxDate);

    /**
     * Each row is a String array whose width is not fixed by this signature.
     */
    Observable<List<String[]>> getUserBillSummaries(Context context, User user);

    Observable<List<BillType>> getBillTypesSince(Context context, User user, long epochTime);

    Observable<Integer> deleteUserBill(Context context, UserBill bill);

    Observable<List<BillType>> getBillTypesByNames(Context context, List<String> typeNames);

    boolean checkBillTypes(Context context, User user, Iterator<BillType> dataIter, long minDate, long maxDate);

    /**
     * Deletes every category row (bk_user_bill) of the user and returns the number
     * deleted; SyncService.dropUserData clears the user's data with it. Synchronous and can throw
     * SQLException, unlike countUserBills, which wraps its result in Observable.
     */
    int deleteUserBills(Context context, User user) throws SQLException;
}
