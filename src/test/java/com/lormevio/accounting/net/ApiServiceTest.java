/*
 * Runs the app's network API, as the application object builds it, against an in-process server.
 * The sequence is a phone check, an SMS code, registration of the current device user, a failed
 * and then a successful login, one signed upload sync of a zipped charge, and the upgrade check.
 * Before each test the server starts on a free port and its base URL is published through the
 * ServerUrlUtil.PROPERTY system property. tearDown stops the server and clears the property so
 * neither carries into later tests.
 */
package com.lormevio.accounting.net;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.AppConfig;
import com.lormevio.accounting.net.data.AuthToken;
import com.lormevio.accounting.net.data.SyncResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's own ApiService, as JZApp builds it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private static final String PHONE = "13900000002";
    private AppServer server;

    @Before
    public void setUp() throws IOException {
        // Passing 0 asks for a free port, so the URL is read back from baseUrl instead of being
        // built here.
        server = AppServer.start(0);
        System.setProperty(ServerUrlUtil.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrlUtil.PROPERTY);
    }

    @Test
    public void deviceUserRegistersLogsInAndSyncs() throws IOException {
        ApiService api = JZApp.getJzNetApi();
        String userId = JZApp.getCurrentUser().getUserId();
        // For the fresh server, a number that nobody has registered yet gets code 0.
        assertEquals(0, api.checkPhoneExists(PHONE).toBlocking().first().getCode());
        long ts = System.currentTimeMillis();
        // The signature is the md5 of the phone plus the same ts value sent as a parameter, so the
        // server can recompute it from the request.
        assertEquals(1, api.sendSms(PHONE, "13", "0", ts, AppUtils.md5(PHONE + ts, false), null).toBlocking().first().getCode());
        HashMap<String, String> form = new HashMap<>();
        form.put("cmobileNo", PHONE);
        // The code is read from the server's own record of the SMS just sent, for the same number
        // and the same "13" value.
        form.put("yzm", server.smsCode(PHONE, "13"));
        form.put("pwd", "secret");
        ApiResponse<AuthToken> token = api.mobileRegister(form).toBlocking().first();
        assertTrue(token.isSuccess());

        HashMap<String, String> login = new HashMap<>();
        login.put("mobileNo", PHONE);
        login.put("pwd", "wrong");
        // A wrong password gives code 0 instead of an error, so the same map is reused with the
        // right password.
        assertEquals(0, api.login(login).toBlocking().first().getCode());
        login.put("pwd", "secret");
        SyncResponse account = api.login(login).toBlocking().first().getResult();
        // Login keeps the device user's id: the registered account takes over the current user
        // instead of creating a new one.
        assertEquals(userId, account.getUser().getUserId());
        assertTrue(account.getUser().isUserRegistered());
        assertEquals(PHONE, account.getUser().getMobileNo());

        // A sync signed as SyncService signs it, through the common headers.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The upload is a zip with a single sync.json entry that holds one charge row of the
        // current user.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("sync.json"));
            out.write(("{\"code\":1,\"bk_user_charge\":[{\"ichargeid\":\"c1\",\"cuserid\":\"" + userId
                    + "\",\"imoney\":12.5,\"cwritedate\":\"2026-01-01 10:00:00.000\",\"iversion\":2,\"operatortype\":0}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        long time = System.currentTimeMillis();
        // The signature joins user id, app id, time, token, the same -1 passed below and a fixed
        // suffix, in that order. Changing any value or the order makes it differ from what the
        // server computes.
        String sign = AppUtils.md5(userId + account.getAppId() + time + account.getAccessToken() + -1 + "accountbook", false);
        // The checksum must be the md5 of the exact bytes sent as the file part, so both are taken
        // from the same zip array.
        ResponseBody reply = api.syncData(userId, account.getAppId(), time, account.getAccessToken(), -1,
                AppServer.md5(zip.toByteArray()), sign,
                MultipartBody.Part.createFormData("file", "sync.zip", RequestBody.create(MediaType.parse("application/zip"), zip.toByteArray())))
                .execute().body();
        // The reply is also a zip; only its first entry is read, and the \\A delimiter makes
        // Scanner return it as one string.
        ZipInputStream in = new ZipInputStream(reply.byteStream());
        in.getNextEntry();
        String json = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The reply must report success and sync version 3; the uploaded row carried iversion 2.
        assertTrue(json, json.contains("\"code\":1") && json.contains("\"syncversion\":3"));
        assertEquals(1, server.rows(userId, "bk_user_charge").size());

        // Publishing a newer version with an uploaded file on the server makes the start-config
        // call report 9.9 as the upgrade.
        server.setLatestVersion("9.9", "new things", server.addFile("app.apk", new byte[]{1}));
        AppConfig config = api.getTradeStart("1.0", "official").toBlocking().first().getData();
        assertEquals("9.9", config.getAppUpgrade().getAppversion());
    }
}
