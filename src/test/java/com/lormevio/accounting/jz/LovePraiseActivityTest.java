/*
 * Tests of the love-praise screen against an AppServer started for each test, with the activity
 * built only after the server address property is set. The update tests set the version the server
 * offers, then confirmUpdateAndDownload clicks the check, confirms the dialog and runs
 * DownloadService by hand from the service intent the screen started, waiting for its
 * notification. Rating and sharing are checked through Robolectric's package manager and result
 * shadows. The static waitFor polls the main looper and is also used by SkinsAndMessagesTest.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The love-praise screen: update check and download, store rating, sharing, about us. */
@RunWith(RobolectricTestRunner.class)
public class LovePraiseActivityTest {
    private AppServer server;
    private LovePraiseActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
        // Built after the property is set, so any request made while the screen starts up goes to
        // the test server.
        activity = Robolectric.buildActivity(LovePraiseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    @Test
    public void updateOnlyForANewerVersionThenDownloads() throws Exception {
        assertEquals("版本：" + BaseBuildInfo.VERSION_NAME, ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        // The current name with ".0" appended must not count as newer: for a version V, offering
        // V.0 gives the up-to-date toast.
        server.setLatestVersion(BaseBuildInfo.VERSION_NAME + ".0", "", null);
        activity.findViewById(R.id.check_version).performClick();
        waitFor(() -> "您当前正在使用最新版本~".equals(ShadowToast.getTextOfLatestToast()));

        // "1.10" is after "1.9" (and after "1.0")
        byte[] apk = {7, 7, 7};
        // Whatever addFile returns is given as the update's download location, so the service
        // fetches these three bytes.
        server.setLatestVersion("1.10", "new things", server.addFile("app-1.10.apk", apk));
        NotificationManager notifications = confirmUpdateAndDownload();
        assertEquals("后台下载中，稍后请点击安装新版本", ShadowToast.getTextOfLatestToast());
        assertNotNull("the notification installs", shadowOf(notifications).getAllNotifications().get(0).contentIntent);
        // The file is named after the apk and must hold exactly the bytes the server was given.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-1.10.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anUpdateWithNoUrlFailsItsDownloadQuietly() throws Exception {
        // 9.9 is expected to count as newer, so an update is offered even though it has no
        // download location.
        server.setLatestVersion("9.9", "", null);
        NotificationManager notifications = confirmUpdateAndDownload();
        // The failure appears only as the notification's text; no error toast is checked.
        assertEquals("下载失败", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Checks for an update, confirms the one offered and runs its download until it is notified. */
    private NotificationManager confirmUpdateAndDownload() throws Exception {
        // A fresh click on the check; the dialog is waited for because it opens only after the
        // server replies.
        activity.findViewById(R.id.check_version).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirm handler's posted work so the service start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service but does not run it, so the service is built and
        // started from the recorded intent, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification, the one that reports the result of the download.
        waitFor(() -> shadowOf(notifications).size() == 1);
        return notifications;
    }

    @Test
    public void rateOpensTheStoreOrToastsWhenNoneAnswers() {
        // With this on, starting an intent that no activity resolves fails, so the first click
        // sees no store and shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.five_star_comment).performClick();
        assertEquals("未安装应用市场!", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + BaseBuildInfo.APPLICATION_ID));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // Once a store answers the market intent, the same click starts an activity with that
        // intent's data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        activity.findViewById(R.id.five_star_comment).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareReportsTheResult() {
        activity.findViewById(R.id.share_app).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is started for a result, and the result code decides which toast is shown.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUsShowsWhatTheServerSays() throws Exception {
        server.setAbout("记账，从这里开始", "400-000-0000", "help@example.com");
        activity.findViewById(R.id.about_us).performClick();
        // The about screen is built from the intent the click started; its text arrives from the
        // server later, hence the wait.
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final TextView content = (TextView) about.findViewById(R.id.about_us_content);
        waitFor(() -> content.getText().toString().contains("记账，从这里开始"));
        assertTrue(content.getText().toString().contains("400-000-0000"));
    }

    /** Runs the main looper until the check holds; network replies are posted to it. */
    static void waitFor(Callable<Boolean> check) throws Exception {
        // Up to 500 rounds of a 10 ms sleep and a main looper idle, about 5 seconds.
        for (int i = 0; i < 500 && !check.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", check.call());
    }
}
