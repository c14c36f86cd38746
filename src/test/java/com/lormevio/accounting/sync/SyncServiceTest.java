/*
 * Drives SyncService end to end against the test server and the local database. It covers
 * uploading and pulling a charge and its delete across a wiped device, a second device receiving
 * an account's rows and photo, and re-pulling all data with a refused and then a good token. It
 * also covers cleaning all data, merging charges recorded before login, and a server that has
 * fallen behind the device. sync() starts a sync with true and runs the started service, and
 * wipeDevice deletes a user's charges and sync records so the device acts like another install.
 * Each test reads the outcome from server.rows, the DAOs, or events collected from the app's event
 * bus.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.SyncResultEvent;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.FundScreensTest;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageNames;
import com.lormevio.accounting.repo.RepositoryProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/** Sync, re-pull after reinstall, clean all data and the no-login merge against the server replacement. */
public class SyncServiceTest extends SyncTestBase {

    private void sync() {
        SyncService.startSync(app, true, null);
        runStarted(SyncService.class);
    }

    /** Another device of the same user: none of its charges and no sync history. */
    private void wipeDevice(User user) throws Exception {
        // Removing both the charges and the sync history makes the next sync pull everything the
        // server holds for the user, as the pulled c1 shows.
        charges().deleteUserCharges(app, user);
        // toBlocking().first() waits for the delete to finish before the test continues.
        RepositoryProvider.getInstance().getBaseRepository().deleteSyncRecords(app, user).toBlocking().first();
    }

    @Test
    public void chargeAndItsDeleteReachAnotherDevice() throws Exception {
        User user = login("13800000001", null);
        addCharge(user, "c1", 12.5);
        sync();
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());

        wipeDevice(user);
        // c1 is gone locally before the pull, so finding it afterwards proves it came from the
        // server.
        assertNull(db.getUserChargeDao().queryForId("c1"));
        sync();
        UserCharge there = db.getUserChargeDao().queryForId("c1");
        assertEquals(12.5, there.getMoney(), 0);

        charges().deleteChargeRecord(app, there).toBlocking().first();
        sync();
        // The delete is uploaded as the same single row with operatortype 2; the row is not
        // removed from the server.
        assertEquals(2, server.rows(user.getUserId(), "bk_user_charge").get(0).get("operatortype").getAsInt());
        wipeDevice(user);
        sync();
        // After another wipe the pulled row still has operation type 2, so the delete reaches a
        // fresh device too.
        assertEquals(2, db.getUserChargeDao().queryForId("c1").getOperationType());
    }

    /**
     * A fresh install B logs in to A's account: A's rows arrive under the account, the photo of A's
     * charge shows from the server, B records a charge and re-pulls.
     */
    @Test
    public void secondDeviceGetsTheAccountsDataAtLoginAndRepulls() throws Exception {
        User user = login("13800000011", null);
        UserCharge photographed = addCharge(user, "c11", 7);
        File dir = ImageNames.getImageDir(app);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "c11.png"))) {
            // The 40 by 30 size gives the photo a width that can be recognised on the second
            // device.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photographed.setImgUrl("c11.png");
        // Saving the charge again stores the image name on it before the sync.
        charges().addOrModifyChargeRecord(app, photographed, false).toBlocking().first();
        sync();
        // The image upload runs in its own service, which must run before the second device asks
        // for the file.
        runStarted(ImageSyncService.class);
        User b = newDevice("13800000011");
        // Each of these tables must already hold rows under B's id straight after login, before
        // any sync on B.
        for (Class<?> c : new Class<?>[]{BooksType.class, FundAccount.class, UserBill.class, Member.class}) {
            assertTrue(c.getName(), db.getDao(c).queryBuilder().where().eq("cuserid", b.getUserId()).countOf() > 0);
        }
        sync();
        ActivityController<ChargeImageActivity> image = Robolectric.buildActivity(ChargeImageActivity.class,
                ChargeImageActivity.createIntent(app, "c11")).setup();
        FundScreensTest.await(() -> {
            Drawable d = ((ImageView) image.get().findViewById(R.id.charge_image)).getDrawable();
            Bitmap shown = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            // Width 40 matches the bitmap written on the first device, so the drawable came from
            // the uploaded file.
            return shown != null && shown.getWidth() == 40;
        });
        image.destroy(); // else it keeps answering the event bus in later tests
        // B records a charge on the record screen, in one of the account's categories.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_fund).performClick();
        AddRecordActivity add = FundScreensTest.record(main, "3", 0);
        assertEquals("现金", ((Spinner) add.findViewById(R.id.sp_account)).getSelectedItem());
        add.findViewById(R.id.btn_save).performClick();
        FundScreensTest.await(FundScreensTest.shows(main, "现金", "4.00"));
        sync();

        final List<SyncResultEvent> results = new ArrayList<>();
        // The subscription is made before the re-pull so its event is caught, and results.get(0)
        // is the first event after this point.
        JZApp.getEBus().ofType(SyncResultEvent.class).subscribe(results::add);
        SyncService.startRepullAllData(app, null);
        runStarted(SyncService.class);
        // Code 1 means the re-pull succeeded, and afterwards exactly one 3.0 charge exists: the
        // one B recorded, not duplicated.
        assertEquals(1, results.get(0).code);
        assertEquals(1, db.getUserChargeDao().queryBuilder().where().eq("imoney", 3.0).countOf());
    }

    @Test
    public void repullAfterReinstallRestoresData() throws Exception {
        User user = login("13800000002", null);
        addCharge(user, "c2", 30);
        sync();
        final List<SyncResultEvent> results = new ArrayList<>();
        JZApp.getEBus().ofType(SyncResultEvent.class).subscribe(new Action1<SyncResultEvent>() {
            @Override
            public void call(SyncResultEvent e) {
                results.add(e);
            }
        });
        // A refused pull leaves the device's data as it is.
        String token = AppUtils.getAccessToken(app);
        // Replacing the token with one the server does not accept makes the re-pull fail with code
        // 0.
        AppUtils.setPreference(app, "accessToken", "stale");
        SyncService.startRepullAllData(app, null);
        runStarted(SyncService.class);
        assertEquals(0, results.get(0).code);
        // The failed re-pull must leave local data untouched, so c2 is still 30.
        assertEquals(30, db.getUserChargeDao().queryForId("c2").getMoney(), 0);

        // With the real token back and the device wiped, only a successful pull can restore c2;
        // its event is the second one in the list.
        AppUtils.setPreference(app, "accessToken", token);
        wipeDevice(user);
        SyncService.startRepullAllData(app, null);
        runStarted(SyncService.class);
        assertEquals(1, results.get(1).code);
        assertEquals(30, db.getUserChargeDao().queryForId("c2").getMoney(), 0);
    }

    @Test
    public void cleanAllDataEmptiesServerAndDevice() throws Exception {
        User user = login("13800000003", null);
        addCharge(user, "c3", 5);
        sync();
        final List<CleanAllDataEvent> events = new ArrayList<>();
        JZApp.getEBus().ofType(CleanAllDataEvent.class).subscribe(new Action1<CleanAllDataEvent>() {
            @Override
            public void call(CleanAllDataEvent e) {
                events.add(e);
            }
        });
        SyncService.startCleanAllData(app, null);
        runStarted(SyncService.class);

        // Exactly one clean event is posted.
        assertEquals(1, events.size());
        assertTrue(server.rows(user.getUserId(), "bk_user_charge").isEmpty());
        assertNull(db.getUserChargeDao().queryForId("c3"));
        User now = JZApp.getCurrentUser();
        assertNotEquals(user.getUserId(), now.getUserId());
        // The clean keeps the login: the new id is still a registered user.
        assertTrue(now.isUserRegistered());
        // The account goes on under the new id: its fresh default data synced there.
        assertTrue(server.rows(now.getUserId(), "bk_user_charge").isEmpty());
        assertTrue(server.rows(now.getUserId(), "bk_fund_info").size() > 0);
    }

    @Test
    public void noLoginChargesMergeIntoAccountAfterLogin() throws Exception {
        // The charge is added before login, so it belongs to the not-logged-in user.
        addCharge(JZApp.getCurrentUser(), "c4", 8);
        User account = login("13800000004", "account-4");
        // A BaseActivity exists while the sync runs, and the offer is then read from the
        // application's queue of started activities.
        Robolectric.buildActivity(BaseActivity.class).setup();
        sync();
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(MergeNoLoginUserDataActivity.class.getName(), offer.getComponent().getClassName());

        MergeNoLoginUserDataActivity page = Robolectric.buildActivity(MergeNoLoginUserDataActivity.class, offer).setup().get();
        page.findViewById(R.id.merge_ok).performClick();
        // Confirming starts a SyncService run, which the following assertions show moved the
        // charge to the account and uploaded it.
        runStarted(SyncService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("合并成功", ((TextView) page.findViewById(R.id.merge_hint)).getText().toString());
        assertEquals(1, db.getUserChargeDao().queryBuilder().where().eq("cuserid", account.getUserId())
                .and().eq("imoney", 8.0).countOf());
        // The merged charge was synced up right after.
        assertEquals(1, server.rows(account.getUserId(), "bk_user_charge").size());
        // The next syncs find nothing new of the not-logged-in user to offer.
        sync();
        sync();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(app).getNextStartedActivity();
        // If an offer does appear, the failure message shows which activity class it was for.
        assertNull(again == null ? null : again.getComponent().getClassName(), again);
    }

    @Test
    public void serverBehindDeviceGetsEverythingUploadedAgain() throws Exception {
        User user = login("13800000010", null);
        sync();
        addCharge(user, "c10", 6);
        // The device holds a server version the server never reached (a server restored from an older copy).
        RepositoryProvider.getInstance().getBaseRepository().saveSyncRecord(app, user, System.currentTimeMillis() * 2, 0);
        sync();
        // That sync uploads nothing, so the new charge is not yet on the server.
        assertTrue(server.rows(user.getUserId(), "bk_user_charge").isEmpty());
        // -2000: the sync history is dropped and a forced sync queued.
        runStarted(SyncService.class);
        // The queued sync runs with no history and uploads the charge.
        assertEquals(1, server.rows(user.getUserId(), "bk_user_charge").size());
    }
}
