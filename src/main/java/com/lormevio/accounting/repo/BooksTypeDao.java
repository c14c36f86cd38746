package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by BooksTypeRepository, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface BooksTypeDao {

    g_2<List<BooksType>> loadBooksTypes(Context context);

    g_2<Integer> saveBooksType(Context context, BooksType booksType);

    g_2<List<BooksType>> loadBooksTypesByUser(Context context, User user);

    g_2<List<BooksType>> loadBooksTypesSince(Context context, User user, long lastSyncTime);

    g_2<Integer> saveUserBooksType(Context context, User user, BooksType booksType);

    g_2<BooksType> loadBooksTypeByName(Context context, String name);

    g_2<Integer> saveBooksTypes(Context context, List<BooksType> booksTypeList);

    /**
     * Unlike most batch imports in this package, this one also takes the User the imported types
     * belong to.
     */
    boolean importBooksTypeBatch(Context context, User user, Iterator<BooksType> booksTypeIterator,
                                 long lastSyncTime, long currentSyncTime);

    g_2<Integer> updateBooksType(Context context, BooksType booksType);

    g_2<List<AccountBook>> loadAccountBooksByUser(Context context, User user);

    /**
     * Synchronous count; callers must handle the checked SQLException.
     */
    int countBooksTypes(Context context, User user) throws SQLException;
}
