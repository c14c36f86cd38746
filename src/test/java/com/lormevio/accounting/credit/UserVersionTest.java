/*
 * Checks the user the app creates on first start with its default data, the version each write
 * stamps, and the per-user sync records. Each test first clears JZApp's current user, so the next
 * getCurrentUser loads or builds the user again. The version tests go through the UserCountService
 * that RepositoryProvider hands out as its base repository.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.UserTreeResponse;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The first user with its default data, the version every write stamps, and the bk_sync bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class UserVersionTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Clears the cached user, so the next getCurrentUser loads the stored one or makes a new
        // one.
        JZApp.setCurrentUser(null);
    }

    @Test
    public void firstStartMakesUserWithDefaultData() throws Exception {
        User user = JZApp.getCurrentUser();
        String id = user.getUserId();
        // The first user is local and not registered, and its id is kept in the app's stored
        // string under "userId".
        assertFalse(user.isUserRegistered());
        assertEquals(id, AppUtils.getString(ctx, "userId"));
        // The default book's id is the user id itself.
        assertEquals(id, user.getUserExtra().getAccountBook().getBooksId());
        DBHelper h = DBHelper.getInstance(ctx);
        assertEquals("日常账本", h.getBooksTypeDao().queryForId(id).getName());
        // The default data is expected to hold 7 fund accounts and 3 members for the user, and
        // more than 20 bill rows in the default book.
        assertEquals(7, h.getFundAccountDao().queryBuilder().where().eq("cuserid", id).countOf());
        assertEquals(3, h.getMemberDao().queryBuilder().where().eq("cuserid", id).countOf());
        assertTrue(h.getUserBillDao().queryBuilder().where().eq("cbooksid", id).countOf() > 20);
        // Started again, the same user comes back under the stored id instead of a new one.
        JZApp.setCurrentUser(null);
        assertEquals(id, JZApp.getCurrentUser().getUserId());
        // Loading again must not add a second user row.
        assertEquals(1, h.getUserDao().countOf());
        // After loading, getCurrentUserNoGenerate is expected to return the same instance.
        assertSame(JZApp.getCurrentUser(), JZApp.getCurrentUserNoGenerate());
    }

    /** The sign-in tree of a user whose extra row is not stored yet creates the row (it threw). */
    @Test
    public void signInTreeWithoutExtraRowIsStored() throws Exception {
        // A tree for "u-new", whose extra row is not stored yet.
        UserTreeResponse.UserTree tree = new UserTreeResponse.UserTree();
        tree.setCuserid("u-new");
        tree.setIsignin(3);
        // The sync is expected to report one stored row.
        assertEquals(1, RepositoryProvider.getInstance().getUserExtraService().syncUserExtra(ctx, tree).toBlocking().first().intValue());
        // The isignin value from the tree is expected to be stored as tree days.
        assertEquals(3, DBHelper.getInstance(ctx).getUserExtraDao().queryForId("u-new").getTreeDays());
    }

    @Test
    public void writeStampsNextVersionAndCounterRises() throws Exception {
        User user = JZApp.getCurrentUser();
        UserCountService counter = RepositoryProvider.getInstance().getBaseRepository();
        // Taken before the sleep, so the member written below has a later write date.
        long before = System.currentTimeMillis();
        Thread.sleep(5);
        // A server version ahead of the clock sets the counter.
        long ahead = System.currentTimeMillis() + 1000000000L;
        // A download record at a version far ahead of the clock is expected to be saved and to
        // become the current version.
        assertEquals(1, counter.saveSyncRecord(ctx, user, ahead, 0));
        assertEquals(ahead, counter.getCurrentVersion(ctx, user.getUserId()).toBlocking().first().longValue());

        Member member = new Member(user.getUserId() + "-9");
        member.setName("朋友");
        member.setUser(user);
        assertTrue(RepositoryProvider.getInstance().getMemberDao().addMember(ctx, member).toBlocking().first() > 0);
        // The new member is expected to be stamped one above the counter: ahead + 1.
        assertEquals(ahead + 1, DBHelper.getInstance(ctx).getMemberDao()
                .queryRawValue("select iversion from bk_member where cname = ?", "朋友"));
        assertEquals(ahead + 1, counter.getCurrentVersion(ctx, user.getUserId()).toBlocking().first().longValue());
        // New rows count by their write date, not by the version.
        assertTrue(counter.existsUserRecords(ctx, user, before, Member.class).toBlocking().first());
        assertFalse(counter.existsUserRecords(ctx, user, ahead, Member.class).toBlocking().first());
        // The highest member version matches the stamp above.
        assertEquals(ahead + 1, counter.getMaxVersion(ctx, user, Member.class).toBlocking().first().longValue());
    }

    @Test
    public void syncBaselineFollowsDownloadsAndResets() {
        User user = JZApp.getCurrentUser();
        UserCountService counter = RepositoryProvider.getInstance().getBaseRepository();
        // -1 when no sync record is stored.
        assertEquals(-1L, counter.getSyncVersion(ctx, user.getUserId()).toBlocking().first().longValue());
        // Saves type 1 at 50, then type 0 at 40 and 60; the baseline expected afterwards is 60.
        counter.saveSyncRecord(ctx, user, 50, 1);
        counter.saveSyncRecord(ctx, user, 40, 0);
        counter.saveSyncRecord(ctx, user, 60, 0);
        assertEquals(60L, counter.getSyncVersion(ctx, user.getUserId()).toBlocking().first().longValue());
        // After a merge the rows up to the round's base go; the new download row stays.
        assertEquals(2, counter.deleteSyncRecordsUpTo(ctx, user, 50));
        assertEquals(60L, counter.getSyncVersion(ctx, user.getUserId()).toBlocking().first().longValue());
        // A forced re-upload drops the baseline.
        assertEquals(1, counter.deleteSyncRecords(ctx, user).toBlocking().first().intValue());
        assertEquals(-1L, counter.getSyncVersion(ctx, user.getUserId()).toBlocking().first().longValue());
    }
}
