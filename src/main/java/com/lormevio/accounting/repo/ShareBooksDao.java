/*
 * Declares the data-access contract for shared books, their members and friend marks, with reads
 * by user, id, charge or sync version and several multi-entity saves. Most methods return RxJava
 * Observables. The batch import returns a boolean, and the user-wide delete returns an int count
 * directly and may throw SQLException.
 */
package com.lormevio.accounting.repo;

import android.content.Context;
import android.util.Pair;

import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface ShareBooksDao {

    /**
     * Takes no Context, unlike every other method here, and emits a map from String keys to pairs
     * of Integers.
     */
    Observable<Map<String, Pair<Integer, Integer>>> loadShareBookTotals();

    Observable<Integer> saveShareBooksWithMembers(Context context, User user, ShareBooks shareBook,
                                                  ShareBooksMember member, ShareBooksFriendsMark friendsMark);

    /**
     * Identifies the user by an id string, whereas saveShareBooksWithMembers takes a User.
     * Members, charges and friend marks are passed as lists.
     */
    Observable<Integer> saveShareBooksFull(Context context, String userId, ShareBooks shareBook,
                                           List<ShareBooksMember> members,
                                           List<UserCharge> userCharges,
                                           List<ShareBooksFriendsMark> friendsMarks);

    Observable<Integer> saveShareBooksMemberList(Context context, String userId, ShareBooksMember shareBooksMember,
                                                 List<UserCharge> charges);

    Observable<List<ShareBooks>> loadShareBooks(Context context, User user);

    Observable<List<ShareBooks>> loadShareBooksSince(Context context, User user, long sinceVersion);

    Observable<ShareBooks> loadShareBooksById(Context context, String booksId);

    Observable<ShareBooks> loadShareBooksByChargeId(Context context, String chargeId);

    /**
     * Here the user id comes last, after the list of books.
     */
    Observable<Integer> saveShareBooksList(Context context, List<ShareBooks> newBooks, String userId);

    /**
     * Takes two iterators, for books and for their members, plus the User, alongside the two
     * versions.
     */
    boolean importShareBooksBatch(Context context, User user, Iterator<ShareBooks> sbIterator,
                                  Iterator<ShareBooksMember> sbmIterator, long sinceVersion,
                                  long version);

    /**
     * Deletes every shared book the user is a member of and returns the number
     * deleted (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteShareBooks(Context context, User user) throws SQLException;
}
