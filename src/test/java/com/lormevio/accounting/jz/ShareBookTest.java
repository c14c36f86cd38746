/*
 * Tests creating a shared book from AddBookTypeActivity against an AppServer started for each
 * test. The success path opens the screen from the account page, waits for it to finish, then
 * matches the one row the server stored against the local book, member and mark tables. The
 * failure path sends a blank name the server refuses, then cuts the network, and checks that the
 * loading dialog is closed and the screen stays open. Both poll the main looper inline.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A shared book is made on the server from the account page's entry and kept locally with its first member and mark. */
@RunWith(RobolectricTestRunner.class)
public class ShareBookTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    @Test
    public void sharedBookIsCreatedOnServerAndSavedLocally() throws Exception {
        // The device's current user, expected as the book's creator.
        String userId = JZApp.getCurrentUser().getUserId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_account).performClick();
        main.findViewById(R.id.account_share_book).performClick();
        AddBookTypeActivity screen = Robolectric.buildActivity(AddBookTypeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.et_book_name)).setText("家庭");
        screen.findViewById(R.id.add_modify_book).performClick();
        // Finishing the screen is the sign of success; polled for up to 500 rounds of about 10 ms.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());

        // Exactly one book row on the server for this user, and its id keys every local lookup
        // below.
        List<JsonObject> rows = server.rows(userId, "bk_share_books");
        assertEquals(1, rows.size());
        String booksId = rows.get(0).get("cbooksid").getAsString();
        DBHelper db = DBHelper.getInstance(screen);
        ShareBooks local = db.getShareBooksDao().queryForId(booksId);
        assertEquals("家庭", local.getName());
        assertEquals(userId, local.getCreatorId());
        // Creating the book saves one member row and one mark row under its id.
        assertEquals(1, db.getShareBooksMemberDao().queryForEq("cbooksid", booksId).size());
        assertEquals(1, db.getShareBooksFriendsMarksDao().queryForEq("cbooksid", booksId).size());
    }

    @Test
    public void failedCreateClosesTheLoadingDialog() throws Exception {
        // Opened directly with the share intent rather than through the account page.
        AddBookTypeActivity screen = Robolectric.buildActivity(AddBookTypeActivity.class,
                AddBookTypeActivity.newShareIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
        // the server refuses a name of blanks
        ((EditText) screen.findViewById(R.id.et_book_name)).setText("  ");
        screen.findViewById(R.id.add_modify_book).performClick();
        // The latest dialog right after the click is taken to be the loading dialog.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // Polls until the dialog hides, which happens once the refusal has been handled.
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast carries the server's own reason after the app's prefix.
        assertEquals("创建失败: 账本名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        // without a network nothing is sent
        shadowOf((android.net.ConnectivityManager) screen.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ((EditText) screen.findViewById(R.id.et_book_name)).setText("家庭");
        screen.findViewById(R.id.add_modify_book).performClick();
        // Checked without any wait, so the network check happens before any request, and the
        // loading dialog is not shown again.
        assertEquals(screen.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        // A failed create keeps the screen open so the user can try again.
        assertFalse(screen.isFinishing());
    }
}
