package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by BudgetRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface BudgetDao {

    Observable<Integer> saveBudget(Context context, @NonNull Budget budget);

    Observable<Integer> saveBudgetForDate(Context context, Budget budget, @NonNull Date endDate, boolean checkForExistence);

    Observable<List<Budget>> loadBudgetsByPeriod(Context context, User user,
                                                 int period, Date firstDayOfMonth, String billType);

    Observable<List<Budget>> loadBudgetsSince(Context context, User user, long sinceVersion);

    Observable<List<Budget>> loadBudgetsByBooksType(Context context, User user, BooksType booksType);

    Observable<List<Budget>> loadBudgetsByBooksTypeDate(Context context, User user,
                                                        BooksType booksType, Date date);

    Observable<Budget> loadBudgetById(Context context, @NonNull User user, @NonNull String budgetId);

    Observable<List<Budget>> loadBudgetsByDate(Context context, User user, Date budgetDate);

    Observable<List<Budget>> loadBudgetsByDateType(Context context, User user, Date budgetDate, int type);

    /**
     * Takes no User, unlike the BooksTypeDao import; only the iterator and the two versions are
     * passed.
     */
    boolean importBudgetBatch(Context context, Iterator<Budget> budgetIterator,
                              long sinceVersion, long version);

    Observable<Integer> updateBudget(Context context, Budget budget);

    /**
     * Total budgets (bill type "all") of the type starting by the date, latest end first, less
     * the latest one; at most 30.
     */
    Observable<List<Budget>> loadEarlierTotalBudgets(Context context, User user, Date date, int type);

    /**
     * Deletes every budget row of the user and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteBudgets(Context context, User user) throws SQLException;

    Observable<Integer> deleteBudget(Context context, Budget budget);
}
