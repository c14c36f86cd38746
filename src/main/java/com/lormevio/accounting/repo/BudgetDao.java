package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.z;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by BudgetRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface BudgetDao {

    g_2<Integer> saveBudget(Context context, @z Budget budget);

    g_2<Integer> saveBudgetForDate(Context context, Budget budget, @z Date nextDate, boolean reset);

    g_2<List<Budget>> loadBudgetsByPeriod(Context context, User user,
                                                 int period, Date firstDayOfMonth, String bookname);

    g_2<List<Budget>> loadBudgetsSince(Context context, User user, long lastSyncTime);

    g_2<List<Budget>> loadBudgetsByBooksType(Context context, User user, BooksType booksType);

    g_2<List<Budget>> loadBudgetsByBooksTypeDate(Context context, User user,
                                                        BooksType booksType, Date date);

    g_2<Budget> loadBudgetByName(Context context, @z User user, @z String budgetName);

    g_2<List<Budget>> loadBudgetsByDate(Context context, User user, Date budgetDate);

    g_2<List<Budget>> loadBudgetsByDateCount(Context context, User user, Date budgetDate, int type);

    /**
     * Takes no User, unlike the BooksTypeDao import; only the iterator and the two sync times are
     * passed.
     */
    boolean importBudgetBatch(Context context, Iterator<Budget> budgetIterator,
                              long lastSyncTime, long currentSyncTime);

    g_2<Integer> updateBudget(Context context, Budget budget);

    /**
     * Takes a single start date plus an int type, the same pair of arguments as
     * loadBudgetsByDateCount.
     */
    g_2<List<Budget>> loadBudgetsByDateRange(Context context, User user, Date fromDate, int type);

    /**
     * Synchronous count; callers must handle the checked SQLException.
     */
    int countBudgets(Context context, User user) throws SQLException;

    g_2<Integer> deleteBudget(Context context, Budget budget);
}
