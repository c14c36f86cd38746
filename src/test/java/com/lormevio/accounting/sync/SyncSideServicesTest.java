/*
 * Four tests, each starting one app service and checking its effect on the loopback server, the
 * local database, a view or the files directory. The first three queue a service through its
 * static starter and run it with runStarted from SyncTestBase, so the starter must be called first
 * or the test fails with "not started". The patch test builds CheckTinkerPatchService directly
 * instead. SyncTestBase also supplies a new server per test and the database handle used for
 * checks.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.service.CheckTinkerPatchService;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.ImageNames;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A queued charge image is uploaded; the daily sign-in is saved and shown on the account page; a reminder that is on gets its alarm; a newer patch is fetched. */
public class SyncSideServicesTest extends SyncTestBase {

    @Test
    public void queuedChargeImageIsUploaded() throws Exception {
        // setUp cleared the current user, so this call gets whatever user JZApp supplies on its
        // own; the charge c5 is added for that user under the same id the image record uses.
        User user = JZApp.getCurrentUser();
        addCharge(user, "c5", 1);
        // The directory must exist before the files are written; both files get the same three
        // bytes, so each upload can be compared to them.
        ImageNames.getImageDir(app).mkdirs();
        byte[] bytes = {1, 2, 3};
        for (String name : new String[]{"c5.jpg", "c5_thumb.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(ImageNames.getImageDir(app), name))) {
                out.write(bytes);
            }
        }
        ChargeImage image = new ChargeImage();
        image.setImageId("c5");
        image.setImageName("c5.jpg");
        image.setThumbImageName("c5_thumb.jpg");
        // toBlocking().first() waits for the save, so the queued record exists before the service
        // starts.
        RepositoryProvider.getInstance().getChargeImageDao().saveChargeImage(app, image).toBlocking().first();
        // startSync only queues an intent; runStarted then runs that service's handleIntent
        // synchronously on this thread.
        ImageSyncService.startSync(app);
        runStarted(ImageSyncService.class);
        assertArrayEquals(bytes, server.image("c5.jpg"));
        assertArrayEquals(bytes, server.image("c5_thumb.jpg"));
        // Once both files reached the server, the queued row for c5 is expected to be gone.
        assertNull(db.getChargeImageDao().queryForId("c5"));
    }

    @Test
    public void signInIsSavedAndShownOnAccountPage() throws Exception {
        // A null userId makes login register the device's current user under this phone before
        // logging in.
        login("13800000006", null);
        // The fragment extra names AccountFragment, so the sign-in view looked up at the end is on
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment", AccountFragment.class.getName())).setup().get();
        SignatureService.start(app);
        runStarted(SignatureService.class);
        // Idling the main looper lets work posted to the main thread reach the fragment before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A first sign-in on the server counts 1 day, dated today in the same yyyy-MM-dd form the
        // server's signIn parses.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertEquals(app.getString(R.string.account_sign_in, 1, today), ((TextView) main.findViewById(R.id.account_sign_in)).getText().toString());
    }

    @Test
    public void remindOnGetsAlarmThatNotifies() throws Exception {
        // Takes the first reminder stored for the current user; the test relies on the database
        // already holding one.
        Remind remind = db.getRemindDao().queryBuilder().where().eq("cuserid", JZApp.getCurrentUser().getUserId()).queryForFirst();
        remind.setState(1);
        // The state change must be written before the service reads the reminders.
        db.getRemindDao().update(remind);
        AccountRemindService.start(app);
        runStarted(AccountRemindService.class);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // The intent saved in the alarm's PendingIntent is what the alarm would deliver; running
        // it through a new service instance imitates the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(AccountRemindService.class, fired).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must show the reminder's name as its text, and the
        // reminder must now carry a last-reminded date.
        assertEquals(remind.getName(), shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(db.getRemindDao().queryForId(remind.getRemindId()).getLastRemindDate());
    }

    @Test
    public void newerPatchIsFetched() throws Exception {
        // The server answers the patch lookup with p1 only when the patch_id sent with TINKER_ID
        // differs from p1.
        byte[] bytes = {7, 8};
        server.addPatch(BaseBuildInfo.TINKER_ID, "p1", bytes);
        Robolectric.buildIntentService(CheckTinkerPatchService.class).create().handleIntent();
        // The service is expected to save the downloaded bytes as patch/p1.apk under the app's
        // files directory.
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), "patch/p1.apk").toPath()));
    }
}
