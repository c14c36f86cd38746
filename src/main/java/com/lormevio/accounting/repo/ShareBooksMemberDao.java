package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.data.ShareBookMemberSummary;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.List;

/**
 * Implemented by an anonymous subclass of ShareBooksMemberStore, created once by
 * RepositoryProvider.
 */
public interface ShareBooksMemberDao {
    Observable<Integer> saveShareBooksMember(Context context, ShareBooksMember shareBooksMember);

    Observable<Integer> saveShareBooksMemberWithName(Context context, ShareBooksMember shareBooksMember, String userId);

    /**
     * Counts, and deletes nothing: emits how many members the shared book has now (istate 0).
     */
    Observable<Integer> countShareBooksMembers(Context context, String shbookId);

    Observable<List<ShareBookMemberSummary>> loadShareBooksMemberSummaries(Context context, String userId, String shbookId);

    /**
     * Needs both the member id and the shared-book id; the member id alone is not enough.
     */
    Observable<ShareBooksMember> loadShareBooksMemberByKey(Context context, String memberId, String shbookId);

    Observable<Integer> getMemberState(Context context, String booksId, String memberId);

    /**
     * Deletes every member row of the shared books the user is a member of and returns
     * the number deleted (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteShareBooksMembers(Context context, User user) throws SQLException;
}
