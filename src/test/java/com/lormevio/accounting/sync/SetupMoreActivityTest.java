package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        runStarted(SyncService.class);
        assertTrue(server.rows(user.getUserId(), "bk_user_charge").isEmpty());

        page.findViewById(R.id.setup_logout).performClick();
        runStarted(SyncService.class);
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertNull(AppUtils.getAccessToken(app));
    }

    @Test
    public void accountPageSyncUploadsAndOpensSettings() throws Exception {
        User user = login("13800000009", null);
        addCharge(user, "c9", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment", AccountFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.account_sync).performClick();
        runStarted(SyncService.class);
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());
        main.findViewById(R.id.account_setup).performClick();
        assertEquals(SetupMoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
