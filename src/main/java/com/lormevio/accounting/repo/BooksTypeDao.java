/*
 * Declares the data-access contract for BooksType records and for the user's AccountBook list.
 * Each read or write comes back as an RxJava Observable, except the batch import, which returns a
 * boolean, and the user-wide delete, which returns an int count.
 */
package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface BooksTypeDao {

    Observable<List<BooksType>> loadBooksTypes(Context context);

    Observable<Integer> saveBooksType(Context context, BooksType booksType);

    Observable<List<BooksType>> loadBooksTypesByUser(Context context, User user);

    Observable<List<BooksType>> loadBooksTypesSince(Context context, User user, long sinceVersion);

    Observable<Integer> deleteBooksTypeWithCharges(Context context, User user, BooksType booksType);

    Observable<BooksType> loadBooksTypeById(Context context, String booksId);

    Observable<Integer> saveBooksTypes(Context context, List<BooksType> booksTypeList);

    /**
     * Besides the iterator and the two versions, this import also takes the User.
     */
    boolean importBooksTypeBatch(Context context, User user, Iterator<BooksType> booksTypeIterator,
                                 long sinceVersion, long version);

    Observable<Integer> deleteBooksType(Context context, BooksType booksType);

    /**
     * Emits AccountBook objects, not BooksType, though it sits in the BooksType contract.
     */
    Observable<List<AccountBook>> loadAccountBooksByUser(Context context, User user);

    /**
     * Deletes every books-type row of the user and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteBooksTypes(Context context, User user) throws SQLException;
}
