package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings page: the Wi-Fi-only setting holds a check sync; logout uploads the leaving user's changes first. */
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
}
