/*
 * Tests of skins and announcements reached from the account page, against an AppServer started for
 * each test. openAccountPage starts the main screen on the account tab and waits until its
 * start-up skin check has stored the app version under SKIN_VERSION. runDownloads stands in for
 * the system by building DownloadService from the next started service intent. SkinManager is a
 * shared instance, so tearDown puts back the default theme before the next test. Polling uses
 * LovePraiseActivityTest.waitFor.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.LovePraiseActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.MessageCacheManager;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;
import com.skin.core.SkinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Skins and announcements as the account page offers them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SkinsAndMessagesTest {
    /**
     * The package name expected once the skin from target/test-skin.apk is loaded.
     */
    private static final String RED = "com.lormevio.accounting.skin.red";
    private AppServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
    }

    /** The main screen on the account tab, once its start-up skin check is done. */
    private void openAccountPage() throws Exception {
        // The "fragment" extra opens the main screen on the account fragment.
        host = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", AccountFragment.class.getName())).setup().get();
        // Waiting for the stored version as well as the row keeps the start-up check from running
        // into the steps that follow.
        waitFor(() -> host.findViewById(R.id.account_skin) != null
                && AppConfig.APP_VERSION.equals(AppUtils.getPreference(host, "SKIN_VERSION")));
    }

    @After
    public void tearDown() {
        // The skin manager outlives the activity, so a skin loaded here would otherwise carry into
        // the next test.
        SkinManager.getInstance().restoreDefaultTheme();
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    @Test
    public void skinListedDownloadedLoadedAgainAfterAnUpgradeAndOnlyAValidUpdateKept() throws Exception {
        // The skin file is read from the build output and served as id 1.
        server.addSkin(1, "红", "red.apk", Files.readAllBytes(Paths.get("target/test-skin.apk")));
        openAccountPage();
        host.findViewById(R.id.account_skin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The skin added sits at position 1, so position 0 belongs to another entry.
        assertEquals("红", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        runDownloads();
        waitFor(() -> RED.equals(SkinManager.getInstance().getSkinPackageName()));
        // A colour read through the skin's resources shows the skin is loaded, not just
        // downloaded.
        assertEquals(0xFFCC0000, SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second"));

        // After an app upgrade the skin directory is emptied and the skin in use comes back.
        AppUtils.setPreference(host, "SKIN_VERSION", "0.9");
        // Runs the check again with an older stored version, which empties the skin directory and
        // downloads the skin in use once more.
        SkinManageHelper.checkSkinUpdate();
        waitFor(() -> AppConfig.APP_VERSION.equals(AppUtils.getPreference(host, "SKIN_VERSION")));
        runDownloads();
        waitFor(() -> RED.equals(SkinManager.getInstance().getSkinPackageName()));
        File red = new File(SkinManageHelper.getSkinDir(host), "red.apk");
        // The downloaded skin's bytes, compared at the end with the copy.
        byte[] apk = Files.readAllBytes(red.toPath());

        // On wifi the downloaded skins are fetched again; a file that is no skin does not replace one.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Puts the device on wifi, where downloaded skins are fetched again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // (A skin saved before under another name: Robolectric keeps what it read of a path, red.apk.part's too.)
        File blue = new File(red.getParentFile(), "blue.apk");
        Files.copy(red.toPath(), blue.toPath());
        // The server now offers three bytes that are no skin under the copy's file name.
        server.addSkin(2, "蓝", "blue.apk", new byte[]{1, 2, 3});
        // Runs on its own thread and is joined, so every download it starts is recorded before
        // runDownloads looks.
        Thread update = new Thread(SkinManageHelper::autoCheckAndUpdateDownloadedSkins);
        update.start();
        update.join();
        runDownloads();
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failed download of the bad file is reported only in a notification.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> "下载失败".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // The copy still holds the old skin, so a bad download never replaces a good file.
        assertArrayEquals(apk, Files.readAllBytes(blue.toPath()));
    }

    @Test
    public void aDownloadThatIsNoSkinIsDroppedAndTheCachedListShowsWhileTheServerIsDown() throws Exception {
        // Three bytes that are no skin, offered as the only entry after position 0.
        server.addSkin(2, "坏", "bad.apk", new byte[]{1, 2, 3});
        openAccountPage();
        ListView list = skinList();
        list.performItemClick(null, 1, 1);
        DownloadService download = runDownloads();
        // The service stopping itself marks the end of the download and its checks.
        waitFor(() -> shadowOf(download).isStoppedBySelf());
        assertFalse(new File(SkinManageHelper.getSkinDir(host), "bad.apk").exists());
        // The bad file is dropped silently: no toast and no skin loaded.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(SkinManager.getInstance().getSkinPackageName());

        // The list fetched above was cached; with the server gone the cache still answers.
        server.stop();
        // Closes the open list so skinList waits for a new one.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("坏", skinList().getAdapter().getItem(1));
    }

    private ListView skinList() throws Exception {
        // Remembers the dialog shown before the click, so the wait ends only on a new list.
        Dialog shown = ShadowDialog.getLatestDialog();
        host.findViewById(R.id.account_skin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != shown);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void announcementsFetchedCachedAndMarkedClicked() throws Exception {
        server.addAnnouncement("旧公告", "一", "", 0);
        server.addAnnouncement("新公告", "二", "", 1);
        openAccountPage();
        final TextView row = (TextView) host.findViewById(R.id.account_messages);
        ListView days = (ListView) host.findViewById(R.id.account_login_days);
        // The login days list starts with the first string of the loginDay resource array.
        assertEquals(host.getResources().getStringArray(R.array.loginDay)[0], days.getAdapter().getItem(0));
        // Both announcements count as new until one is clicked.
        waitFor(() -> "公告（2条新）".equals(row.getText().toString()));
        assertTrue(new File(host.getCacheDir(), "messageCache/message_list.json").isFile());
        // The id of the second announcement added is kept as the latest one.
        assertEquals("2", AppUtils.getString(host, "SP_LATEST_MESSAGE_AID"));

        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The newest announcement comes first and carries the new mark.
        assertEquals("[新] 新公告", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Clicking it stores its id among the clicked positions in the message cache.
        waitFor(() -> MessageCacheManager.getInstance().readClickedPositions(host).toBlocking().first().contains("2"));

        row.performClick();
        // Waits for a list other than the one from the first click.
        waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != list);
        // The clicked announcement loses its mark while the other keeps it.
        assertEquals("新公告", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        assertEquals("[新] 旧公告", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
    }

    /** Runs the download service for the downloads started so far, as the system would. */
    private DownloadService runDownloads() throws Exception {
        // Runs posted work so the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf(host.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(host.getApplication()).getNextStartedService();
        // Returned so callers can check the service, for instance whether it stopped itself.
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }
}
