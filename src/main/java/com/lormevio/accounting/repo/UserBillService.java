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
    Observable<Integer> getMaxUserBillOrder(Context context, User user);

    Observable<List<UserBill>> getUserBillsByType(Context context, User user, int type, String booksId);

    Observable<List<UserBill>> getUserBillsByTypeFlag(Context context, User user, int type, String booksId, boolean custom);

    Observable<List<UserBill>> getUserBillsSince(Context context, User user, long sinceVersion);

    Observable<List<UserBill>> getUserBillsByBooksId(Context context, User user, String booksId, int type);

    /**
     * Yields Observable<Void>, so no row count comes back. addCustomUserBill and the batch saves return
     * Integer.
     */
    Observable<Void> removeUserBill(Context context, UserBill bill);

    Observable<Integer> addCustomUserBill(Context context, UserBill bill, boolean includeDeleted);

    /**
     * Marks every bill deleted (operation type 2), inserting any that are not stored yet.
     */
    Observable<Integer> markUserBillsDeleted(Context context, Collection<UserBill> bills);

    Observable<Integer> saveUserBillList(Context context, List<UserBill> bills);

    /**
     * dataIter is single-pass and consumed by one call. The result is a direct boolean.
     */
    boolean mergeUserBills(Context context, User user, Iterator<UserBill> dataIter, long sinceVersion, long version);

    /**
     * Each row is a String array whose width is not fixed by this signature.
     */
    Observable<List<String[]>> getUserBillSummaries(Context context, User user);

    Observable<List<BillType>> getBillTypesSince(Context context, User user, long sinceVersion);

    Observable<Integer> addUserBill(Context context, UserBill bill);

    Observable<List<BillType>> getBillTypesByIds(Context context, List<String> ids);

    boolean mergeBillTypes(Context context, User user, Iterator<BillType> dataIter, long sinceVersion, long version);

    /**
     * Deletes every category row (bk_user_bill) of the user and returns the number
     * deleted; SyncService.dropUserData clears the user's data with it. Synchronous and can throw
     * SQLException, unlike getMaxUserBillOrder, which wraps its result in Observable.
     */
    int deleteUserBills(Context context, User user) throws SQLException;
}
