/*
 * Exercises AppServer directly over HTTP with OkHttp and Gson, without any app code. Each test
 * gets a new server on a free port. The helpers post form fields, read the code field of each JSON
 * reply, and build the signed, zipped multipart upload that the sync endpoint checks.
 * registerAndLogin is the shared first step, because the sync and clean-all-data tests need an
 * account, its appId and an access token.
 */
package com.lormevio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The replacement server by itself, over plain HTTP. */
public class AppServerTest {
    /**
     * Eleven digits, as send_sms requires; any other form is refused with code 0.
     */
    private static final String PHONE = "13800000001";
    private final OkHttpClient http = new OkHttpClient();
    private AppServer server;

    @Before
    public void setUp() throws IOException {
        server = AppServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject post(String path, String... kv) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        try (Response r = http.newCall(new Request.Builder().url(server.baseUrl() + path).post(form.build()).build()).execute()) {
            // Every reply is read as a JSON object whatever the HTTP status; a plain-text 404 body
            // would not parse as one.
            return new JsonParser().parse(r.body().string()).getAsJsonObject();
        }
    }

    private static int code(JsonObject reply) {
        return reply.get("code").getAsInt();
    }

    /** Registers PHONE for user u1 and logs in; returns the login results. */
    private JsonObject registerAndLogin() throws IOException {
        // Code 0 means the phone is not registered yet; after registering, the same call gives 1.
        assertEquals(0, code(post("/chargebook/user/check_cphoneExist.go", "cmobileNo", PHONE)));
        // The first code for a phone goes out without a captcha; its value is readable only
        // through server.smsCode.
        assertEquals(1, code(post("/chargebook/user/send_sms.go", "cmobileNo", PHONE, "yzmType", "13")));
        // The wrong code x is refused and creates no account, so the next attempt with the real
        // code can still register u1.
        assertEquals(0, code(post("/chargebook/user/mobile_register.go", "cmobileNo", PHONE, "yzm", "x", "pwd", "secret", "cuserid", "u1")));
        assertEquals(1, code(post("/chargebook/user/mobile_register.go", "cmobileNo", PHONE, "yzm", server.smsCode(PHONE, "13"), "pwd", "secret", "cuserid", "u1")));
        assertEquals(1, code(post("/chargebook/user/check_cphoneExist.go", "cmobileNo", PHONE)));
        // login.go takes mobileNo, unlike the cmobileNo field of the other account calls.
        JsonObject login = post("/user/login.go", "mobileNo", PHONE, "pwd", "secret");
        assertEquals(1, code(login));
        return login.getAsJsonObject("results");
    }

    @Test
    public void registerLoginResetAndCaptcha() throws IOException {
        JsonObject login = registerAndLogin();
        assertEquals("u1", login.getAsJsonObject("user").get("cuserid").getAsString());
        assertEquals(0, code(post("/user/login.go", "mobileNo", PHONE, "pwd", "wrong")));
        // A second code for the phone needs the captcha; a wrong one is refused.
        JsonObject captcha = post("/chargebook/user/send_sms.go", "cmobileNo", PHONE, "yzmType", "14");
        // Code 2 asks for the image captcha, and the results carry it as a Base64 PNG under image.
        assertEquals(2, code(captcha));
        assertNotNull(captcha.getAsJsonObject("results").get("image").getAsString());
        // The captcha check removes the stored captcha whether or not it matches, so get_imgYzm
        // must fetch a new one before the retry.
        assertEquals(3, code(post("/chargebook/user/send_sms.go", "cmobileNo", PHONE, "yzmType", "14", "imgYzm", "zzzz")));
        post("/chargebook/user/get_imgYzm.go", "cmobileNo", PHONE);
        assertEquals(1, code(post("/chargebook/user/send_sms.go", "cmobileNo", PHONE, "yzmType", "14", "imgYzm", server.captcha(PHONE))));
        String sms = server.smsCode(PHONE, "14");
        // check_sms leaves the code in place, so the same code still works for forget_pwd, which
        // then removes it.
        assertEquals(1, code(post("/chargebook/user/check_sms.go", "cmobileNo", PHONE, "yzmType", "14", "yzm", sms)));
        assertEquals(1, code(post("/chargebook/user/forget_pwd.go", "cmobileNo", PHONE, "yzm", sms, "newPwd", "new", "yzmType", "14")));
        assertEquals(0, code(post("/user/login.go", "mobileNo", PHONE, "pwd", "secret")));
        assertEquals(1, code(post("/user/login.go", "mobileNo", PHONE, "pwd", "new")));
    }

    /**
     * Sends json as sync.json inside a zip, with base as the iversion header, and returns the
     * parsed server_sync.json from the zipped reply. The sign is the MD5 of user id, appId,
     * timestamp, token, base and the salt; with base -1 the hashed text ends in -1accountbook.
     */
    private JsonObject sync(JsonObject login, long base, String json) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("sync.json"));
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The sign must use the same appId and token as the imei and source headers, or the server
        // refuses the sync.
        String appId = login.get("appId").getAsString(), token = login.get("accessToken").getAsString();
        long time = System.currentTimeMillis();
        Request request = new Request.Builder().url(server.baseUrl() + "/sync/syncdata.go")
                .header("cuserid", "u1").header("imei", appId).header("timestamp", "" + time).header("source", token)
                .header("iversion", "" + base).header("md5Code", AppServer.md5(zip.toByteArray()))
                .header("sign", AppServer.md5("u1" + appId + time + token + base + "accountbook"))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "sync.zip",
                        RequestBody.create(MediaType.parse("application/zip"), zip.toByteArray())).build()).build();
        try (Response r = http.newCall(request).execute();
             ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(r.body().bytes()))) {
            // The server zips every sync reply, error codes included, so this holds for each call
            // here.
            assertEquals("application/zip", r.header("Content-Type"));
            in.getNextEntry();
            return new JsonParser().parse(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static byte[] readAll(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // At the end of an entry, read returns -1 rather than 0 for a non-empty buffer, so the > 0
        // test stops the loop there.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds one bk_user_charge row; op 2 marks a delete, which the server keeps in its store but
     * leaves out of login results.
     */
    private static String charge(String id, int op, String date, long version) {
        return "{\"ichargeid\":\"" + id + "\",\"operatortype\":" + op + ",\"cwritedate\":\"" + date + "\",\"iversion\":" + version + "}";
    }

    @Test
    public void syncMergesAndSendsWhatTheDeviceHasNotSeen() throws IOException {
        JsonObject login = registerAndLogin();
        // Device A uploads two charges.
        JsonObject a = sync(login, -1, "{\"code\":1,\"bk_user_charge\":[" + charge("c1", 0, "2026-01-01 10:00:00.000", 3)
                + "," + charge("c2", 0, "2026-01-01 10:00:00.000", 3) + "]}");
        assertEquals(1, code(a));
        long va = a.get("syncversion").getAsLong();
        // The new version is the highest of the stored version, the base and the uploaded iversion
        // values, plus one: max(0, -1, 3) + 1 = 4.
        assertTrue(va > 3);
        // Device B (new, base -1) gets both; its older edit of c1 loses, its delete of c2 wins.
        JsonObject b = sync(login, -1, "{\"code\":1,\"bk_user_charge\":[" + charge("c1", 1, "2025-12-31 10:00:00.000", 1)
                + "," + charge("c2", 2, "2025-12-31 10:00:00.000", 1) + "]}");
        JsonArray rows = b.getAsJsonArray("bk_user_charge");
        // A base of -1 (not above 0) makes the reply carry every stored row, so B gets both
        // charges.
        assertEquals(2, rows.size());
        // Device A syncs from its base: only the deleted c2 and the re-stamped winner c1 are new to it.
        JsonObject again = sync(login, va, "{\"code\":1}");
        // B's sync left the store at 5, with both charges stamped 5, which is above va = 4; this
        // upload changes nothing, so both come back.
        assertEquals(2, again.getAsJsonArray("bk_user_charge").size());
        for (JsonObject row : server.rows("u1", "bk_user_charge")) {
            // c2 is stored as B's delete (2), and c1 keeps A's add (0) because B's edit had the
            // older write date.
            assertEquals(row.get("ichargeid").getAsString().equals("c2") ? 2 : 0, row.get("operatortype").getAsInt());
        }
        // Nothing new: an empty table list; a base ahead of the server is -2000; a bad sign is refused.
        assertFalse(sync(login, again.get("syncversion").getAsLong(), "{\"code\":1}").has("bk_user_charge"));
        // A base of 999 is ahead of the server's version, so the reply is -2000 and nothing is
        // merged.
        assertEquals(-2000, code(sync(login, 999, "{\"code\":1}")));
        login.addProperty("accessToken", "stolen");
        // A token the account never issued fails the login check with code 0, before the sign is
        // looked at.
        assertEquals(0, code(sync(login, 0, "{\"code\":1}")));
    }

    @Test
    public void cleanAllDataMovesTheAccountAndDropsItsRows() throws IOException {
        JsonObject login = registerAndLogin();
        sync(login, -1, "{\"code\":1,\"bk_user_charge\":[" + charge("c1", 0, "2026-01-01 10:00:00.000", 3) + "]}");
        // An unknown old user id is refused with 0 and leaves the account untouched.
        assertEquals(0, code(post("/user/initUserData.go", "oldUserId", "nobody", "cuserId", "u2")));
        assertEquals(1, code(post("/user/initUserData.go", "oldUserId", "u1", "cuserId", "u2")));
        // rows gives an empty list once the old id's store is gone.
        assertTrue(server.rows("u1", "bk_user_charge").isEmpty());
        JsonObject again = post("/user/login.go", "mobileNo", PHONE, "pwd", "secret");
        // The same phone and password now log in as u2.
        assertEquals("u2", again.getAsJsonObject("results").getAsJsonObject("user").get("cuserid").getAsString());
    }
}
