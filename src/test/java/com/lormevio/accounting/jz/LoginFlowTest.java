/*
 * Robolectric tests that drive the login screens by typing into fields and clicking views, against
 * an AppServer started fresh for each test, whose base URL is published through a system property
 * before anything is built and cleared afterwards. Each test stores the screen it opens in the
 * static controller, either through open or directly, so tearDown can run that screen through the
 * rest of its lifecycle. The helpers wait for pages, dialogs and started intents by polling a
 * condition while idling the main looper, where network replies are delivered. SMS codes and
 * captchas are read straight from the server, and results are checked in the local database, the
 * current user and direct API calls.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * Registering a new phone, logging in with a password, resetting the password and binding a phone,
 * driven through the login screens against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * The one phone every test registers, logs in with, resets or binds; the server's codes and
     * captchas are looked up by it.
     */
    private static final String PHONE = "13800000001";
    private AppServer server;
    /**
     * Set by open and by phoneIsBound; tearDown dereferences it, so each test must leave it
     * pointing at the screen it opened.
     */
    private static ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        // The app reads the server address through this property, so it must be set before any
        // activity or API call below.
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // Finishes the screen first; the property is cleared last so the next test starts without
        // a stale address.
        controller.pause().stop().destroy();
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    @Test
    public void unknownPhoneGetsCodeThroughCaptchaAndRegisters() throws Exception {
        // The user the device already has; the asserts below require registration to attach the
        // phone to this same id rather than switch to another.
        String deviceUser = JZApp.getCurrentUser().getUserId();
        LoginsActivity screen = open(LoginsActivity.TYPE_PHONE, null);
        enterPhone(screen, PHONE);
        // An unknown phone leads to the registration page, and the countdown appears without any
        // click, so the page sends the first code by itself.
        Fragment page = waitForPage(screen, RegisterNewFragment.class);
        final TextView send = (TextView) page.getView().findViewById(R.id.btn_send_code);
        waitFor(() -> send.getText().toString().endsWith("s后重新获取"));
        // A second code for the phone needs the captcha.
        send.setClickable(true);
        // Forcing the button clickable skips the countdown so the second request can be made at
        // once.
        send.performClick();
        enterCaptcha();

        // The code is taken from the server under the same type that registerElsewhere uses.
        type(page, R.id.et_code, server.smsCode(PHONE, "13"));
        type(page, R.id.et_pwd, "secret1");
        page.getView().findViewById(R.id.btn_submit).performClick();
        Intent next = waitForNext(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = DBHelper.getInstance(screen).getUserDao().queryForId(deviceUser);
        assertTrue(user.isUserRegistered());
        assertEquals(PHONE, user.getMobileNo());
        assertEquals(deviceUser, JZApp.getCurrentUser().getUserId());
        assertNotNull(AppUtils.getAccessToken(screen));
        // The server itself now reports the phone with code 1, the same check phoneIsBound ends
        // with.
        assertEquals(1, api().checkPhoneExists(PHONE).toBlocking().first().getCode());
    }

    @Test
    public void knownPhoneLogsInWithItsPasswordOnlyFromTheAccountPageAndComesBackToIt() throws Exception {
        // The account exists only on the server, so a successful login must switch the current
        // user to this id.
        registerElsewhere("account-1", "secret1");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.tab_account).performClick();
        main.findViewById(R.id.account_login).performClick();
        // The login screen is built from the intent the account page started, the path the test
        // name requires.
        LoginsActivity screen = open(shadowOf(main).getNextStartedActivity());
        enterPhone(screen, PHONE);
        Fragment page = waitForPage(screen, PhoneLoginFragment.class);
        type(page, R.id.et_pwd, "wrong");
        page.getView().findViewById(R.id.btn_login).performClick();
        // A wrong password only shows an error toast and starts nothing, so the same page is
        // reused for the retry.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录出错"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        type(page, R.id.et_pwd, "secret1");
        page.getView().findViewById(R.id.btn_login).performClick();
        Intent next = waitForNext(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("account-1", JZApp.getCurrentUser().getUserId());
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
        // singleTask: the running main screen takes the intent instead of a second one opening
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                main.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
        // Moving to another tab first means only the delivered intent can bring the account tab
        // back.
        main.findViewById(R.id.tab_fund).performClick();
        // Delivers the intent to the running main screen, as singleTask would.
        mainController.newIntent(next);
        assertTrue(main.findViewById(R.id.tab_account).isSelected());
        // Polled, because the label is filled after work posted to the main looper.
        waitFor(() -> ("已登录：" + PHONE).equals(((TextView) main.findViewById(R.id.account_user)).getText().toString()));
    }

    @Test
    public void passwordIsResetWithCode() throws Exception {
        registerElsewhere("account-2", "old");
        // Reset mode with the phone already given, so the first page needs only the next button.
        LoginsActivity screen = open(LoginsActivity.TYPE_RESET, PHONE);
        screen.findViewById(R.id.btn_next).performClick();
        Fragment page = waitForPage(screen, RegisterNewFragment.class);
        // The phone had a code before, so this one waits for the captcha.
        enterCaptcha();
        // Looked up under a different type from the registration code sent by registerElsewhere.
        type(page, R.id.et_code, server.smsCode(PHONE, "14"));
        type(page, R.id.et_pwd, "new");
        page.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(SetupMoreActivity.class.getName(), waitForNext(screen).getComponent().getClassName());
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // The server itself now refuses the old password (code 0) and accepts the new one (code
        // 1).
        assertEquals(0, login("old"));
        assertEquals(1, login("new"));
    }

    @Test
    public void phoneIsBound() throws Exception {
        String userId = JZApp.getCurrentUser().getUserId();
        // Built directly because this is not the login activity; storing it in controller still
        // lets tearDown close it.
        controller = Robolectric.buildActivity(CheckBphoneActivity.class).setup();
        CheckBphoneActivity screen = (CheckBphoneActivity) controller.get();
        ((EditText) screen.findViewById(R.id.et_phone)).setText(PHONE);
        // No captcha is asked here: the server is new for this test, so this is the phone's first
        // code.
        screen.findViewById(R.id.btn_send_code).performClick();
        final TextView send = (TextView) screen.findViewById(R.id.btn_send_code);
        waitFor(() -> send.getText().toString().endsWith("s后重新获取"));
        ((EditText) screen.findViewById(R.id.et_code)).setText(server.smsCode(PHONE, "13"));
        screen.findViewById(R.id.btn_bind).performClick();
        assertEquals(SetupMoreActivity.class.getName(), waitForNext(screen).getComponent().getClassName());
        // The phone is saved on the device's existing user row, not on a new one.
        assertEquals(PHONE, DBHelper.getInstance(screen).getUserDao().queryForId(userId).getMobileNo());
        assertEquals(1, api().checkPhoneExists(PHONE).toBlocking().first().getCode());
    }

    private ApiService api() {
        // The app's own client, so these direct calls reach the test server through the same
        // property.
        return JZApp.getJzNetApi();
    }

    /**
     * Registers PHONE on the server under an account id the device has never seen, with the calls
     * the app makes: an SMS request, then mobileRegister with the code the server holds. It leaves
     * the phone with one code already sent, which is why later code requests in those tests go
     * through the captcha.
     */
    private void registerElsewhere(String userId, String pwd) {
        long ts = System.currentTimeMillis();
        // toBlocking().first() waits for the reply on this thread, so the code exists on the
        // server before it is read below.
        api().sendSms(PHONE, "13", "0", ts, "", null).toBlocking().first();
        HashMap<String, String> form = new HashMap<>();
        form.put("cmobileNo", PHONE);
        form.put("yzm", server.smsCode(PHONE, "13"));
        form.put("pwd", pwd);
        form.put("cuserid", userId);
        assertTrue(api().mobileRegister(form).toBlocking().first().isSuccess());
    }

    /**
     * Waits for the captcha dialog, fills in the server's captcha for PHONE, submits, and treats
     * the dialog closing as the code having been sent.
     */
    private void enterCaptcha() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.et_code)).setText(server.captcha(PHONE));
        captcha.findViewById(R.id.btn_send_code).performClick();
        waitFor(() -> !captcha.isShowing());
    }

    /**
     * Logs in through the API rather than the screens and returns the server's code, used to tell
     * accepted from refused passwords.
     */
    private int login(String pwd) {
        HashMap<String, String> form = new HashMap<>();
        form.put("mobileNo", PHONE);
        form.put("pwd", pwd);
        return api().login(form).toBlocking().first().getCode();
    }

    private static LoginsActivity open(int type, String phone) throws Exception {
        // Builds the same intent the app uses to open a login screen of the given type, optionally
        // with the phone filled in.
        return open(LoginsActivity.newPhoneIntent(RuntimeEnvironment.getApplication(), phone, type));
    }

    private static LoginsActivity open(Intent intent) throws Exception {
        // Stored in the static controller so tearDown can close the screen.
        controller = Robolectric.buildActivity(LoginsActivity.class, intent).setup().visible();
        LoginsActivity screen = (LoginsActivity) controller.get();
        // Every flow starts on the phone entry page; waiting for it lets callers find its fields
        // at once.
        waitForPage(screen, LoginNewFragment.class);
        return screen;
    }

    /**
     * Which page follows the next button depends on whether the server knows the phone, so callers
     * wait for the page they expect.
     */
    private static void enterPhone(LoginsActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        screen.findViewById(R.id.btn_next).performClick();
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    /**
     * Waits until the container holds a fragment of the given class whose view exists; checking
     * the view matters because callers call findViewById on it straight away.
     */
    private static Fragment waitForPage(final LoginsActivity screen, final Class<?> page) throws Exception {
        waitFor(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return page.isInstance(f) && f.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Intent waitForNext(Activity screen) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, and waitFor calls the check once
        // more after the loop, so the array keeps the first intent seen instead of losing it to a
        // second poll.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * A condition polled by waitFor; the lambdas in this class implement it.
     */
    interface Check {
        boolean ok();
    }

    private static void waitFor(Check check) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep and a main looper idle, about 10 seconds plus the
        // time the posted work takes.
        for (int i = 0; i < 1000 && !check.ok(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest toast is put in the failure message because the screens report server errors
        // that way.
        assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), check.ok());
    }
}
