/*
 * Tests the settings and account screens against the server and database of the sync test base.
 * With the setup_sync_all_net box cleared, a sync started with false on Robolectric's mobile
 * network uploads nothing, and logout then uploads the pending charge and drops the login.
 * Cleaning all data while not logged in moves the device to a new user, whose data is offered for
 * merging only once it holds a charge. The account tab's sync and setup buttons upload and open
 * the settings. Every step that starts SyncService is followed by runStarted before the server or
 * database is checked.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings page: the Wi-Fi-only setting holds a check sync; logout uploads the leaving user's changes first. The account page syncs and opens the settings. */
public class SetupMoreActivityTest extends SyncTestBase {

    @Test
    public void wifiOnlySettingHoldsSyncAndLogoutUploadsFirst() throws Exception {
        User user = login("13800000007", null);
        SetupMoreActivity page = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        ((CheckBox) page.findViewById(R.id.setup_sync_all_net)).setChecked(false);
        addCharge(user, "c7", 3);
        // Robolectric's network is mobile, not Wi-Fi.
        SyncService.startSync(app, false, null);
        // With the box cleared and no Wi-Fi, the sync started with false uploads nothing, so the
        // charge is still only on the device.
        runStarted(SyncService.class);
        assertTrue(server.rows(user.getUserId(), "bk_user_charge").isEmpty());

        // Logout starts a sync that uploads the charge the held sync skipped; afterwards the
        // current user is unregistered and the stored token is null.
        page.findViewById(R.id.setup_logout).performClick();
        runStarted(SyncService.class);
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertNull(AppUtils.getAccessToken(app));
    }

    /**
     * A clean while not logged in goes on under a new not-logged-in user: nothing of it is offered to a
     * login until it records a charge, and logout returns to it.
     */
    @Test
    public void cleanWhileNotLoggedInGoesOnUnderTheNewUser() throws Exception {
        User old = JZApp.getCurrentUser();
        SetupMoreActivity page = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        page.findViewById(R.id.setup_clean_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the confirmed clean start before runStarted.
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(SyncService.class);
        User now = JZApp.getCurrentUser();
        // The clean has replaced the not-logged-in user with one under a new id.
        assertNotEquals(old.getUserId(), now.getUserId());

        login("13800000012", "account-12");
        // A BaseActivity is set up as in the merge test of SyncServiceTest, but here the sync must
        // offer no merge because the new user has no charge yet.
        Robolectric.buildActivity(BaseActivity.class).setup();
        SyncService.startSync(app, true, null);
        runStarted(SyncService.class);
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(SetupMoreActivity.class).setup().get().findViewById(R.id.setup_logout).performClick();
        runStarted(SyncService.class);
        // Logout returns to the not-logged-in user that the clean created, not to the one before
        // it.
        assertEquals(now.getUserId(), JZApp.getCurrentUser().getUserId());

        addCharge(now, "c12", 9);
        // Once that user has a charge, signing in to the same account again makes the next sync
        // start the merge offer.
        logIn("13800000012");
        SyncService.startSync(app, true, null);
        runStarted(SyncService.class);
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(MergeNoLoginUserDataActivity.class.getName(), offer.getComponent().getClassName());
        Robolectric.buildActivity(MergeNoLoginUserDataActivity.class, offer).setup().get().findViewById(R.id.merge_ok).performClick();
        runStarted(SyncService.class);
        // After the merge, exactly one 9.0 charge is stored under the account id given at login.
        assertEquals(1, db.getUserChargeDao().queryBuilder().where().eq("cuserid", "account-12").and().eq("imoney", 9.0).countOf());
    }

    @Test
    public void accountPageSyncUploadsAndOpensSettings() throws Exception {
        User user = login("13800000009", null);
        addCharge(user, "c9", 4);
        // The fragment extra opens MainActivity directly on the account page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment", AccountFragment.class.getName())).setup().get();
        // Idling lets the fragment attach its views before the buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.account_sync).performClick();
        runStarted(SyncService.class);
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());
        main.findViewById(R.id.account_setup).performClick();
        // The setup button only queues the settings activity, so the test checks the queued intent
        // instead of building the activity.
        assertEquals(SetupMoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
