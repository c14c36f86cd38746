package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by an anonymous subclass of ShareBooksFriendsMarkStore, created once by
 * RepositoryProvider.
 */
public interface ShareBooksFriendsMarkDao {

    /**
     * A mark is addressed by user id, friend id and book id strings rather than by an entity object.
     */
    Observable<Integer> saveShareBooksFriendsMark(Context context, String userId, String friendId, String booksId, String mark);

    Observable<List<ShareBooksFriendsMark>> loadShareBooksFriendsMarksSince(Context context, User user, long sinceVersion);

    boolean importShareBooksFriendsMarkBatch(Context context, Iterator<ShareBooksFriendsMark> sbfriendmarkIterator, long sinceVersion, long version);

    /**
     * Deletes every friend mark row of the user outright and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteShareBooksFriendsMarks(Context context, User user) throws SQLException;

    /**
     * Takes the same three identifying strings as the save method and returns a single String.
     */
    Observable<String> loadShareBooksFriendsMarkSummary(Context context, String userId, String friendId, String booksId);
}
