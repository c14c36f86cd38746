/*
 * Shared Robolectric setup for the sync tests. Each test gets a new AppServer on a free loopback
 * port, and the ServerUrlUtil system property carries that server's base URL; both are undone
 * after the test. The helpers drive app code against the server: login registers over raw HTTP and
 * then logs in through the app's API client, and newDevice wipes local tables, preferences and
 * images before logging in again. addCharge saves a charge through the repository, and runStarted
 * executes a queued service intent. login, logIn and newDevice all end by making the returned user
 * current, which a later login with a null userId reads.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SyncResponse;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserChargeService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageNames;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The server replacement on loopback, a login as LoginHelper.saveLoginData does it, and the services the app started. */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {
    Application app;
    AppServer server;
    DBHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so tests never compete for a fixed one; baseUrl
        // then reports the real port.
        server = AppServer.start(0);
        // Set before any request, so the base URL of this run's server is in place when the app
        // builds its URLs.
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
        // JZApp holds the current user through static methods, so clearing it keeps a user from an
        // earlier test out of this one.
        JZApp.setCurrentUser(null);
        db = DBHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    static UserChargeService charges() {
        return RepositoryProvider.getInstance().getUserChargeService();
    }

    /** Signs the device's user (or userId) up with phone and logs in as LoginHelper.saveLoginData does. */
    User login(String phone, String userId) throws Exception {
        // yzmType 13 is the register type; the server keeps the code, read back with smsCode. A
        // second send_sms for the same phone on one server needs a captcha, so each phone can
        // register once per test.
        post("/chargebook/user/send_sms.go", "cmobileNo", phone, "yzmType", "13");
        // With userId null, the device's current user id becomes the account's user id.
        post("/chargebook/user/mobile_register.go", "cmobileNo", phone, "yzm", server.smsCode(phone, "13"),
                "pwd", "pw", "cuserid", userId == null ? JZApp.getCurrentUser().getUserId() : userId);
        return logIn(phone);
    }

    User logIn(String phone) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("mobileNo", phone);
        form.put("pwd", "pw");
        // Goes through the app's own API client rather than raw HTTP, so the reply is parsed into
        // the app's SyncResponse.
        ApiResponse<SyncResponse> r = JZApp.getJzNetApi().login(form).toBlocking().first();
        assertTrue(r.toString(), r.isSuccess());
        // The server's sync endpoint later requires this appId and one of the tokens it issued for
        // the account.
        AppUtils.setPreference(app, "appId", r.getResult().getAppId());
        AppUtils.setPreference(app, "accessToken", r.getResult().getAccessToken());
        User user = r.getResult().getUser();
        // saveUserData writes the user and the rest of the login results locally; the user is then
        // reread, so the current user is the stored copy rather than the parsed reply.
        RepositoryProvider.getInstance().getBaseRepository().saveUserData(app, user, r.getResult(), true).toBlocking().first();
        user = RepositoryProvider.getInstance().getUserService().getUserById(app, user.getUserId()).toBlocking().first();
        JZApp.setCurrentUser(user);
        AppUtils.setPreference(app, "userId", user.getUserId());
        return user;
    }

    /** Another device of the account: a fresh install (its own not-logged-in user), then the login. */
    User newDevice(String phone) throws Exception {
        android.database.sqlite.SQLiteDatabase sql = db.getWritableDatabase();
        // Drops every table whose name starts with bk, then onCreate rebuilds the schema, leaving
        // the empty database of a fresh install.
        for (String[] t : db.getUserDao().queryRaw("select name from sqlite_master where type = 'table' and name like 'bk%'")) {
            sql.execSQL("drop table " + t[0]);
        }
        db.onCreate(sql, db.getConnectionSource());
        // commit writes synchronously, so the previous login's stored values are gone before the
        // new login runs.
        app.getSharedPreferences("jz_preferences", 0).edit().clear().commit();
        for (File f : ImageNames.getImageDir(app).listFiles()) {
            f.delete();
        }
        JZApp.setCurrentUser(null);
        // Clearing and then reading the current user lets JZApp set up the fresh install's own
        // user before the login replaces it.
        JZApp.getCurrentUser();
        return logIn(phone);
    }

    void post(String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // kv holds name and value in turn; an odd count throws on the missing last value.
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(form.build()).build()).execute()) {
            // Only the HTTP status is checked, not the reply's code field, so a refused
            // registration surfaces later, when logIn asserts success.
            assertTrue(r.body().string(), r.isSuccessful());
        }
    }

    UserCharge addCharge(User user, String id, double money) {
        UserCharge charge = new UserCharge(id);
        charge.setUser(user);
        try {
            // Uses the user's first fund account and the first bill type of any user; a query
            // failure is rethrown unchecked.
            charge.setFundAccount(db.getFundAccountDao().queryBuilder().where().eq("cuserid", user.getUserId()).queryForFirst());
            charge.setBillType(db.getBillTypeDao().queryForAll().get(0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        charge.setMoney(money);
        charge.setDate(new Date());
        assertTrue(charges().addOrModifyChargeRecord(app, charge, false).toBlocking().first() > 0);
        return charge;
    }

    /** Runs the intents the app started for that service, skipping the others. */
    void runStarted(Class<? extends IntentService> cls) {
        Intent intent;
        // Each getNextStartedService call removes one queued intent, so intents for other services
        // are dropped rather than kept for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                // Only the first matching intent runs; any later ones for the same service stay
                // queued.
                Robolectric.buildIntentService(cls, intent).create().handleIntent();
                return;
            }
        }
        fail("not started: " + cls);
    }
}
