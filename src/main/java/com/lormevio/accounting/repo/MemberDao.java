package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by MemberRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface MemberDao {
    Observable<Integer> removeMember(Context context, Member member);

    Observable<List<Member>> loadMembersSince(Context context, User user, long sinceVersion);

    /**
     * Takes no User, unlike loadMembersByUser, so it is given only the id.
     */
    Observable<Member> loadMemberById(Context context, String memberId);

    Observable<Integer> saveMembers(Context context, List<Member> memberList);

    boolean importMemberBatch(Context context, Iterator<Member> memberIterator,
                              long sinceVersion, long version);

    Observable<Integer> addMember(Context context, Member member);

    Observable<List<Member>> loadMembersByUser(Context context, User user);

    Observable<Integer> updateMember(Context context, Member member);

    Observable<List<Member>> loadActiveMembers(Context context, User user);

    /**
     * Deletes every member row of the user outright and returns the number deleted
     * (SyncService.dropUserData); callers must handle the checked SQLException.
     */
    int deleteMembers(Context context, User user) throws SQLException;
}
