/*
 * Tests, on the fresh database RepoTestBase prepares, that a shared book saved with its members
 * and friend marks reads back as summaries, counts and labels, and that the search history keeps
 * one row per text. The member and mark helpers build rows from sync-style JSON with the book id
 * fixed to sb1, so every step works inside that one book. Each repository call is awaited through
 * get, so the asserts run in call order and each step sees the writes before it.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.data.ShareBookMemberSummary;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.repo.SearchHistoryDao;
import com.lormevio.accounting.repo.ShareBooksDao;
import com.lormevio.accounting.repo.ShareBooksFriendsMarkDao;
import com.lormevio.accounting.repo.ShareBooksMemberDao;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Shared books with their members and friend marks; the search history. */
public class ShareBooksSearchTest extends RepoTestBase {

    /**
     * Builds a member of book sb1 with state 0 and the given join date in the GSON date pattern;
     * its id joins book and member, for example "sb1/friend-0001".
     */
    private ShareBooksMember member(String memberId, String joined) {
        return json(ShareBooksMember.class, "{'id':'sb1/" + memberId + "','cbooksid':'sb1','cmemberid':'" + memberId
                + "','istate':0,'cjoindate':'" + joined + "'}");
    }

    /**
     * Builds the current user's mark for a friend in book sb1; json swaps {u} for the user id, so
     * the id becomes "sb1/<uid>/<friendId>".
     */
    private ShareBooksFriendsMark mark(String friendId, String mark) {
        return json(ShareBooksFriendsMark.class, "{'id':'sb1/{u}/" + friendId + "','cbooksid':'sb1','cuserid':'{u}',"
                + "'cfriendid':'" + friendId + "','cmark':'" + mark + "'}");
    }

    @Test
    public void sharedBookWithMembersAndFriendMarks() throws Exception {
        ShareBooksDao books = rp.getShareBooksDao();
        ShareBooks book = json(ShareBooks.class, "{'cbooksid':'sb1','cbooksname':'家庭','ccreatorid':'{u}','cadminid':'{u}'}");
        // Saving the book with the owner as its only member and the owner's empty mark is expected
        // to report 1.
        assertEquals(1, (int) get(books.saveShareBooksWithMembers(ctx, user, book,
                member(uid, "2025-01-01 00:00:00.000"), mark(uid, ""))));
        assertEquals("sb1", get(books.loadShareBooks(ctx, user)).get(0).getBooksId());

        // The server's copy of the book brings a friend and my mark for him.
        get(books.saveShareBooksFull(ctx, uid, book, Arrays.asList(member(uid, "2025-01-01 00:00:00.000"),
                member("friend-0001", "2025-02-01 00:00:00.000")), null,
                Arrays.asList(mark(uid, ""), mark("friend-0001", "老王"))));

        ShareBooksMemberDao members = rp.getShareBooksMemberDao();
        // Two summaries are expected, the owner and friend-0001, both taken from the full save
        // above.
        List<ShareBookMemberSummary> summaries = get(members.loadShareBooksMemberSummaries(ctx, uid, "sb1"));
        assertEquals(2, summaries.size());
        assertEquals(2, (int) get(members.countShareBooksMembers(ctx, "sb1")));
        // State 0 is the istate that member() writes.
        assertEquals(0, (int) get(members.getMemberState(ctx, "sb1", "friend-0001")));

        ShareBooksFriendsMarkDao marks = rp.getShareBooksFriendsMarkDao();
        // The owner's own mark is stored empty but is expected to read back as 我.
        assertEquals("我", get(marks.loadShareBooksFriendsMarkSummary(ctx, uid, uid, "sb1")));
        assertEquals("老王", get(marks.loadShareBooksFriendsMarkSummary(ctx, uid, "friend-0001", "sb1")));
        // Saving a new label is expected to report one changed row and to replace 老王 on the next
        // read.
        assertEquals(1, (int) get(marks.saveShareBooksFriendsMark(ctx, uid, "friend-0001", "sb1", "小王")));
        assertEquals("小王", get(marks.loadShareBooksFriendsMarkSummary(ctx, uid, "friend-0001", "sb1")));
        // A friend with no stored mark is expected to get the first eight characters of the id:
        // "friend-0002x" gives "friend-0".
        assertEquals("friend-0", get(marks.loadShareBooksFriendsMarkSummary(ctx, uid, "friend-0002x", "sb1")));
        // A synced mark with an empty label is labelled with the friend's id, not the owner's.
        assertTrue(marks.importShareBooksFriendsMarkBatch(ctx, it(mark("friend-0003", "")), 0, 0));
        // Reads the stored cmark column directly, so the label must have been written at import
        // and not only made up on read.
        assertEquals("friend-0", col(ShareBooksFriendsMark.class, "cmark", "cfriendid", "friend-0003"));
    }

    @Test
    public void searchHistoryKeepsOneEntryPerTextNewestFirst() throws Exception {
        SearchHistoryDao history = rp.getSearchHistoryDao();
        // Template for one search row: %s is the text and %d the day of the month in the write
        // time; the user is given as a nested object.
        String row = "{'user':{'cuserid':'{u}'},'csearchstr':'%s','ctime':'2025-01-0%d 00:00:00.000'}";
        get(history.saveSearchHistory(ctx, json(SearchHistory.class, String.format(row, "咖啡", 1))));
        get(history.saveSearchHistory(ctx, json(SearchHistory.class, String.format(row, "午饭", 2))));
        get(history.saveSearchHistory(ctx, json(SearchHistory.class, String.format(row, "咖啡", 3))));
        // 咖啡 is saved twice, so only two entries are expected, and 咖啡 comes first because its
        // latest save is on day 3.
        List<SearchHistory> list = get(history.loadSearchHistories(ctx, uid, 10));
        assertEquals(2, list.size());
        assertEquals("咖啡", list.get(0).getSearchStr());
        // A limit of 1 caps the list.
        assertEquals(1, get(history.loadSearchHistories(ctx, uid, 1)).size());

        // Deleting the 咖啡 entry is expected to report one row and leave only 午饭.
        assertEquals(1, (int) get(history.deleteSearchHistory(ctx, list.get(0))));
        assertEquals("午饭", get(history.loadSearchHistories(ctx, uid, 10)).get(0).getSearchStr());
        // Deleting the whole history for the user removes the one remaining row.
        assertEquals(1, (int) get(history.deleteSearchHistories(ctx, uid)));
        assertTrue(get(history.loadSearchHistories(ctx, uid, 10)).isEmpty());
    }
}
