package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Implemented by MemberRepositoryImpl, created once by RepositoryProvider with the shared
 * UserCountService.
 */
public interface MemberDao {
    g_2<Integer> saveMember(Context context, Member member);

    g_2<List<Member>> loadMembersSince(Context context, User user, long lastSyncTime);

    /**
     * Takes no User, unlike loadMembersByUser, so it is given only the name.
     */
    g_2<Member> loadMemberByName(Context context, String meberName);

    g_2<Integer> saveMembers(Context context, List<Member> memberList);

    boolean importMemberBatch(Context context, Iterator<Member> memberIterator,
                              long lastSyncTime, long currentSyncTime);

    g_2<Integer> updateMember(Context context, Member member);

    g_2<List<Member>> loadMembersByUser(Context context, User user);

    g_2<Integer> deleteMember(Context context, Member member);

    g_2<List<Member>> loadActiveMembers(Context context, User user);

    /**
     * Synchronous count; callers must handle the checked SQLException.
     */
    int countMembers(Context context, User user) throws SQLException;
}
