/*
 * Replacement for the app's own backend, which cannot be had: a small HTTP server (JDK
 * com.sun.net.httpserver, Gson) on a loopback port, keeping its data in memory while it runs. It
 * does the work of every endpoint that net/ApiService declares and the app calls: accounts (phone
 * check, SMS codes, image captcha, register, login, password reset, phone binding), sync of the
 * table rows with the app's merge rules, clean-all-data, image store, daily sign-in, shared book
 * creation, start/update info, skins, announcements, about us and patch lookup. There is no SMS
 * gateway: each code is written to this server's log. Tests start it in-process on a free port;
 * main starts it alone (README, "Stand-ins").
 */
package com.lormevio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class AppServer {
    private static final Logger log = Logger.getLogger("AppServer");

    /** Table keys of the sync file, in the order the app writes them, plus the server-owned members. */
    static final String[] TABLES = {"bk_user", "bk_user_bill", "bk_bill_type", "bk_fund_info", "bk_user_charge",
            "bk_charge_period_config", "bk_user_budget", "bk_books_type", "bk_member", "bk_member_charge",
            "bk_user_remind", "bk_user_credit", "bk_loan", "bk_credit_repayment", "bk_transfer_cycle",
            "bk_share_books", "bk_share_books_friends_mark", "bk_share_books_member"};
    /** Row key columns per table: the first candidate whose columns are all in a row is its key. */
    static final Map<String, String[][]> KEYS = new HashMap<>();

    static {
        String[][] keys = {{"bk_user", "cuserid"}, {"bk_user_bill", "cbooksid,cbillid", "id"}, {"bk_bill_type", "id"},
                {"bk_fund_info", "cfundid"}, {"bk_user_charge", "ichargeid"}, {"bk_charge_period_config", "iconfigid"},
                {"bk_user_budget", "ibid"}, {"bk_books_type", "cbooksid"}, {"bk_member", "cmemberid"},
                {"bk_member_charge", "ichargeid,cmemberid", "id"}, {"bk_user_remind", "cremindid"},
                {"bk_user_credit", "ccardid", "cfundid"}, {"bk_loan", "loanid"}, {"bk_credit_repayment", "crepaymentid", "id"},
                {"bk_transfer_cycle", "icycleid", "id"}, {"bk_share_books", "cbooksid"},
                {"bk_share_books_friends_mark", "cuserid,cbooksid,cfriendid", "id"},
                {"bk_share_books_member", "cbooksid,cmemberid", "id"}};
        for (String[] k : keys) {
            String[][] candidates = new String[k.length - 1][];
            for (int i = 1; i < k.length; i++) {
                candidates[i - 1] = k[i].split(",");
            }
            KEYS.put(k[0], candidates);
        }
    }

    /** Keys of the user row the app reads from the login reply (db.User's JSON names). */
    static final String USER_ID = "cuserid", USER_MOBILE = "cmobileno", USER_REGISTERED = "iregister";
    static final String VERSION = "iversion", OPERATION = "operatortype", WRITE_DATE = "cwritedate";
    static final String SYNC_SALT = "accountbook", SMS_REGISTER = "13";
    static final int PAGE_SIZE = 10;

    static class Account {
        String userId, mobile, passwordHash, appId;
        final Set<String> tokens = new HashSet<>();
        int signInDays;
        String signInDate;
    }

    /** One user's synced rows: table -> row key -> row, and the last sync version stamped. */
    static class Store {
        long version;
        final Map<String, Map<String, JsonObject>> tables = new HashMap<>();

        Map<String, JsonObject> table(String name) {
            Map<String, JsonObject> t = tables.get(name);
            if (t == null) {
                t = new LinkedHashMap<>();
                tables.put(name, t);
            }
            return t;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Store> stores = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> lastSmsCode = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JsonObject> skins = new ArrayList<>();
    private final List<JsonObject> announcements = new ArrayList<>();
    private final Map<String, JsonObject> patches = new HashMap<>();
    private int skinVersion;
    private JsonObject upgrade;
    private JsonObject about = new JsonObject();

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(port);
        server.http.start();
        log.info("listening on " + server.baseUrl());
        return server;
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            String name = "app-" + args[1] + ".apk";
            server.setLatestVersion(args[1], "", server.addFile(name, name.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- what the server offers, set by whoever runs it ----

    /** The version /trade/start.go names as the latest, with its notes and download url. */
    public synchronized void setLatestVersion(String version, String content, String url) {
        upgrade = new JsonObject();
        upgrade.addProperty("type", 0);
        upgrade.addProperty("appversion", version);
        upgrade.addProperty("content", content);
        upgrade.addProperty("url", url);
    }

    /** Serves the bytes under /files/name and returns their url. */
    public synchronized String addFile(String name, byte[] data) {
        files.put(name, data);
        return baseUrl() + "/files/" + name;
    }

    public synchronized void addSkin(int id, String name, String fileName, byte[] data) {
        JsonObject skin = new JsonObject();
        skin.addProperty("id", id);
        skin.addProperty("name", name);
        skin.addProperty("url", addFile(fileName, data));
        skins.add(skin);
        skinVersion++;
    }

    public synchronized int addAnnouncement(String title, String content, String url, int type) {
        JsonObject a = new JsonObject();
        int aid = announcements.size() + 1;
        a.addProperty("aid", aid);
        a.addProperty("announcementTitle", title);
        a.addProperty("announcementContent", content);
        a.addProperty("announcementUrl", url);
        a.addProperty("announcementType", type);
        a.addProperty("announcementDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new java.util.Date()));
        a.addProperty("announcementNumber", aid);
        announcements.add(a);
        return aid;
    }

    public synchronized void setAbout(String content, String telephone, String email) {
        about = new JsonObject();
        about.addProperty("content", content);
        about.addProperty("telephone", telephone);
        about.addProperty("email", email);
    }

    /** A patch for the base build tinkerId, served as a file. */
    public synchronized void addPatch(String tinkerId, String patchId, byte[] data) {
        JsonObject p = new JsonObject();
        p.addProperty("tinker_id", tinkerId);
        p.addProperty("patch_id", patchId);
        p.addProperty("url", addFile("patch_" + patchId, data));
        patches.put(tinkerId, p);
    }

    /** The last SMS code sent to a phone for a type (what the log shows). */
    public synchronized String smsCode(String mobile, String type) {
        return smsCodes.get(mobile + "|" + type);
    }

    /** The text of the captcha last shown for a phone. */
    public synchronized String captcha(String mobile) {
        return captchas.get(mobile);
    }

    public synchronized byte[] image(String name) {
        return images.get(name);
    }

    /** The rows the server holds for a user and table (deleted ones included). */
    public synchronized List<JsonObject> rows(String userId, String table) {
        Store s = stores.get(userId);
        return s == null ? Collections.<JsonObject>emptyList() : new ArrayList<>(s.table(table).values());
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") || path.startsWith("/images/")) {
                byte[] data = (path.startsWith("/files/") ? files : images).get(path.substring(path.indexOf('/', 1) + 1));
                send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/sync/syncdata.go")) {
                send(ex, 200, "application/zip", sync(ex.getRequestHeaders(), body));
                return;
            }
            Object reply;
            if (path.equals("/sync/syncimg.go")) {
                reply = syncImage(ex.getRequestHeaders(), body);
            } else if (path.equals("/admin/announcement.go")) {
                reply = announcements(form(body));
            } else {
                reply = api(path, form(body), ex.getRequestHeaders());
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.severe("request failed: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String path, Map<String, String> f, Headers headers) {
        switch (path) {
            case "/chargebook/user/check_cphoneExist.go":
                return findByMobile(f.get("cmobileNo")) != null ? reply(1, "手机号已注册", null) : reply(0, "手机号未注册", null);
            case "/chargebook/user/send_sms.go":
                return sendSms(f.get("cmobileNo"), f.get("yzmType"), f.get("imgYzm"));
            case "/chargebook/user/get_imgYzm.go":
                return reply(1, "", imageData(newCaptcha(f.get("cmobileNo"))));
            case "/chargebook/user/check_sms.go":
                return codeMatches(f.get("cmobileNo"), f.get("yzmType"), f.get("yzm")) ? reply(1, "验证码正确", null) : reply(0, "验证码错误", null);
            case "/chargebook/user/mobile_register.go":
                return register(f, headers.getFirst("cuserId"));
            case "/user/login.go":
                return login(f.get("mobileNo"), f.get("pwd"));
            case "/chargebook/user/forget_pwd.go":
                return forgetPassword(f.get("cmobileNo"), f.get("yzm"), f.get("newPwd"), f.get("yzmType"));
            case "/chargebook/user/binding_cphone.go":
                return bind(f.get("cuserId"), f.get("cmobileNo"), f.get("yzm"));
            case "/chargebook/sharebook/add_shareBook.go":
                return addShareBook(f);
            case "/user/initUserData.go":
                return initUserData(f.get("oldUserId"), f.get("cuserId"));
            case "/user/userSignIn.go":
                return signIn(f.get("cuserid"), f.get("today"));
            case "/trade/start.go": {
                JsonObject config = new JsonObject();
                if (upgrade != null) {
                    config.add("app", upgrade);
                }
                return reply(1, "", config);
            }
            case "/user/themes.go": {
                JsonObject config = new JsonObject();
                config.add("themeconfig", gson.toJsonTree(skins));
                config.addProperty("version", String.valueOf(skinVersion));
                return reply(1, "", config);
            }
            case "/chargebook/config/about_us.go":
                return reply(1, "", about);
            case "/maintenance/maintenanceByAndroid.go": {
                JsonObject patch = patches.get(f.get("tinker_id"));
                boolean newer = patch != null && !patch.get("patch_id").getAsString().equals(f.get("patch_id"));
                return reply(1, newer ? "" : "没有可用补丁", newer ? patch : null);
            }
            default:
                return null;
        }
    }

    static JsonObject reply(int code, String desc, JsonElement results) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("desc", desc);
        if (results != null) {
            r.add("results", results);
        }
        return r;
    }

    // ---- accounts ----

    private Account findByMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile != null && a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    /** The first code for a phone is sent at once; every later one needs the captcha shown to it. */
    private JsonObject sendSms(String mobile, String type, String imgYzm) {
        if (mobile == null || !mobile.matches("\\d{11}")) {
            return reply(0, "手机号格式错误", null);
        }
        if ("14".equals(type) && findByMobile(mobile) == null) {
            return reply(0, "该手机号未注册", null);
        }
        if (lastSmsCode.containsKey(mobile)) {
            if (imgYzm == null) {
                return reply(2, "请输入图形验证码", imageData(newCaptcha(mobile)));
            }
            if (!imgYzm.equalsIgnoreCase(captchas.remove(mobile))) {
                return reply(3, "图形验证码错误", null);
            }
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "|" + type, code);
        lastSmsCode.put(mobile, code);
        log.info("SMS code for " + mobile + " (type " + type + "): " + code);
        return reply(1, "发送验证码成功", null);
    }

    private boolean codeMatches(String mobile, String type, String code) {
        return code != null && code.equals(smsCodes.get(mobile + "|" + type));
    }

    private String newCaptcha(String mobile) {
        String text = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        captchas.put(mobile, text);
        log.info("captcha for " + mobile + ": " + text);
        return text;
    }

    /** 3x5 pixel digits, one bit per pixel row by row, drawn 6 times larger with a little noise. */
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    private JsonObject imageData(String text) {
        BufferedImage img = new BufferedImage(24 * text.length() + 8, 42, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, random.nextInt(12) == 0 ? 0xB0B0B0 : 0xFFFFFF);
            }
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = DIGITS[text.charAt(i) - '0'];
            for (int bit = 0; bit < 15; bit++) {
                if ((glyph >> (14 - bit) & 1) == 0) {
                    continue;
                }
                for (int dx = 0; dx < 6; dx++) {
                    for (int dy = 0; dy < 6; dy++) {
                        img.setRGB(6 + 24 * i + bit % 3 * 6 + dx, 6 + bit / 3 * 6 + dy, 0x203060);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        JsonObject data = new JsonObject();
        data.addProperty("image", Base64.getEncoder().encodeToString(out.toByteArray()));
        return data;
    }

    /** The device's local user (form cuserid, else the cuserId header) becomes the account. */
    private JsonObject register(Map<String, String> f, String headerUserId) {
        String mobile = f.get("cmobileNo"), userId = f.containsKey("cuserid") ? f.get("cuserid") : headerUserId;
        if (findByMobile(mobile) != null) {
            return reply(0, "该手机号已注册", null);
        }
        if (userId == null || accounts.containsKey(userId)) {
            return reply(0, "用户已注册", null);
        }
        if (f.get("pwd") == null || f.get("pwd").isEmpty()) {
            return reply(0, "请输入密码", null);
        }
        if (!codeMatches(mobile, SMS_REGISTER, f.get("yzm"))) {
            return reply(0, "验证码错误", null);
        }
        smsCodes.remove(mobile + "|" + SMS_REGISTER);
        Account a = new Account();
        a.userId = userId;
        a.mobile = mobile;
        a.passwordHash = hash(f.get("pwd"));
        a.appId = UUID.randomUUID().toString().replace("-", "");
        accounts.put(userId, a);
        JsonObject token = new JsonObject();
        token.addProperty("accessToken", newToken(a));
        token.addProperty("appId", a.appId);
        return reply(1, "注册成功", token);
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        a.tokens.add(token);
        return token;
    }

    /** Replies with the account's user row and its books, bills, bill types, funds and members. */
    private JsonObject login(String mobile, String pwd) {
        Account a = findByMobile(mobile);
        if (a == null) {
            return reply(0, "该手机号未注册", null);
        }
        if (a.passwordHash == null || pwd == null || !a.passwordHash.equals(hash(pwd))) {
            return reply(0, "密码错误", null);
        }
        Store store = store(a.userId);
        JsonObject user = store.table("bk_user").containsKey(a.userId)
                ? store.table("bk_user").get(a.userId).deepCopy() : new JsonObject();
        user.addProperty(USER_ID, a.userId);
        user.addProperty(USER_MOBILE, a.mobile);
        user.addProperty(USER_REGISTERED, 1);
        JsonObject result = new JsonObject();
        result.add("user", user);
        result.addProperty("accessToken", newToken(a));
        result.addProperty("appId", a.appId);
        result.add("userBill", live(store, "bk_user_bill"));
        result.add("bk_bill_type", live(store, "bk_bill_type"));
        result.add("fundInfo", live(store, "bk_fund_info"));
        result.add("bookType", live(store, "bk_books_type"));
        result.add("bk_member", live(store, "bk_member"));
        JsonArray bookBills = new JsonArray();
        for (JsonElement e : live(store, "bk_user_bill")) {
            JsonObject ref = new JsonObject();
            ref.add("IBILLID", e.getAsJsonObject().get("cbillid"));
            ref.add("CBOOKSID", e.getAsJsonObject().get("cbooksid"));
            bookBills.add(ref);
        }
        result.add("bookBillArray", bookBills);
        log.info("login " + mobile + " -> user " + a.userId);
        return reply(1, "登录成功", result);
    }

    private JsonArray live(Store store, String table) {
        JsonArray rows = new JsonArray();
        for (JsonObject row : store.table(table).values()) {
            if (operation(row) != 2) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JsonObject forgetPassword(String mobile, String code, String newPwd, String type) {
        Account a = findByMobile(mobile);
        if (a == null) {
            return reply(0, "该手机号未注册", null);
        }
        if (!codeMatches(mobile, type, code)) {
            return reply(0, "验证码错误", null);
        }
        if (newPwd == null || newPwd.isEmpty()) {
            return reply(0, "请输入密码", null);
        }
        smsCodes.remove(mobile + "|" + type);
        a.passwordHash = hash(newPwd);
        return reply(1, "密码已重置", null);
    }

    /** The bind request names no SMS type, so the code last sent to the phone is the one checked. */
    private JsonObject bind(String userId, String mobile, String code) {
        Account owner = findByMobile(mobile);
        if (owner != null && !owner.userId.equals(userId)) {
            return reply(0, "该手机号已绑定其他账号", null);
        }
        if (userId == null || code == null || !code.equals(lastSmsCode.get(mobile))) {
            return reply(0, "验证码错误", null);
        }
        lastSmsCode.remove(mobile);
        Account a = accounts.get(userId);
        if (a == null) {
            a = new Account();
            a.userId = userId;
            a.appId = UUID.randomUUID().toString().replace("-", "");
            accounts.put(userId, a);
        }
        a.mobile = mobile;
        return reply(1, "绑定成功", null);
    }

    /** Clean all data: the account moves to the new user id and the old id's rows go. */
    private JsonObject initUserData(String oldUserId, String newUserId) {
        Account a = oldUserId == null ? null : accounts.get(oldUserId);
        if (a == null) {
            return reply(0, "用户不存在", null);
        }
        if (newUserId == null || newUserId.isEmpty() || accounts.containsKey(newUserId)) {
            return reply(0, "新用户id无效", null);
        }
        accounts.remove(oldUserId);
        stores.remove(oldUserId);
        a.userId = newUserId;
        accounts.put(newUserId, a);
        log.info("cleaned data of " + oldUserId + ", account now " + newUserId);
        return reply(1, "清除成功", null);
    }

    /** Daily sign-in: the same day counts once, a day after the last one adds a day, a gap restarts at 1. */
    private JsonObject signIn(String userId, String today) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar now = Calendar.getInstance();
        try {
            now.setTime(day.parse(today));
        } catch (ParseException | NullPointerException e) {
            return reply(0, "日期错误", null);
        }
        Account a = accounts.get(userId);
        if (a == null) {
            return reply(0, "用户不存在", null);
        }
        String date = day.format(now.getTime());
        now.add(Calendar.DAY_OF_MONTH, -1);
        if (!date.equals(a.signInDate)) {
            a.signInDays = day.format(now.getTime()).equals(a.signInDate) ? a.signInDays + 1 : 1;
            a.signInDate = date;
        }
        JsonObject tree = new JsonObject();
        tree.addProperty("cuserid", userId);
        tree.addProperty("isignin", a.signInDays);
        tree.addProperty("isignindate", a.signInDate);
        JsonObject result = reply(1, "签到成功", null);
        result.add("userTree", tree);
        return reply(1, "签到成功", result);
    }

    // ---- shared book ----

    /** Creates a shared book with its creator as admin and first member; its rows sync down to the creator. */
    private JsonObject addShareBook(Map<String, String> f) {
        String userId = f.get("cuserId");
        if (userId == null || f.get("cbookName") == null || f.get("cbookName").trim().isEmpty()) {
            return reply(0, "账本名称不能为空", null);
        }
        Store store = store(userId);
        long version = ++store.version;
        String booksId = UUID.randomUUID().toString();
        JsonObject book = row(version, f.get("cwriteDate"));
        book.addProperty("cbooksid", booksId);
        book.addProperty("cbooksname", f.get("cbookName"));
        book.addProperty("cbookscolor", f.get("cbookColor"));
        book.addProperty("iparenttype", parseInt(f.get("iparentType"), 0));
        book.addProperty("cadminid", userId);
        book.addProperty("ccreatorid", userId);
        JsonObject member = row(version, f.get("cwriteDate"));
        member.addProperty("id", booksId + "/" + userId);
        member.addProperty("cbooksid", booksId);
        member.addProperty("cmemberid", userId);
        member.addProperty("istate", 0);
        member.addProperty("cjoindate", f.get("cwriteDate"));
        JsonObject mark = row(version, f.get("cwriteDate"));
        mark.addProperty("id", booksId + "/" + userId + "/" + userId);
        mark.addProperty("cuserid", userId);
        mark.addProperty("cbooksid", booksId);
        mark.addProperty("cfriendid", userId);
        mark.addProperty("cmark", accounts.containsKey(userId) ? accounts.get(userId).mobile : "");
        store.table("bk_share_books").put(key("bk_share_books", book), book);
        store.table("bk_share_books_member").put(key("bk_share_books_member", member), member);
        store.table("bk_share_books_friends_mark").put(key("bk_share_books_friends_mark", mark), mark);
        JsonObject info = new JsonObject();
        info.add("shareBook", book);
        info.add("shareMembers", array(member));
        info.add("shareFriendsMarks", array(mark));
        return reply(1, "创建成功", info);
    }

    private JsonObject row(long version, String writeDate) {
        JsonObject row = new JsonObject();
        row.addProperty(VERSION, version);
        row.addProperty(OPERATION, 0);
        row.addProperty(WRITE_DATE, writeDate);
        return row;
    }

    private static JsonArray array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    // ---- announcements ----

    /** Newest first, PAGE_SIZE a page; new_announcement counts those newer than the aid sent. */
    private JsonObject announcements(Map<String, String> f) {
        int seen = parseInt(f.get("aid"), 0), page = Math.max(1, parseInt(f.get("pn"), 1));
        List<JsonObject> all = new ArrayList<>(announcements);
        Collections.reverse(all);
        JsonArray list = new JsonArray();
        int newer = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).get("aid").getAsInt() > seen) {
                newer++;
            }
            if (i >= (page - 1) * PAGE_SIZE && i < page * PAGE_SIZE) {
                list.add(all.get(i));
            }
        }
        JsonObject results = new JsonObject();
        results.add("announcements", list);
        results.addProperty("new_announcement", newer);
        JsonObject r = reply(1, "", results);
        r.addProperty("pn", page);
        r.addProperty("tp", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        r.addProperty("tr", all.size());
        return r;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- images ----

    /** Stores the image part under header imageName and the thumbnail part under thumbName. */
    private JsonObject syncImage(Headers h, byte[] body) {
        String imageName = h.getFirst("imageName"), thumbName = h.getFirst("thumbName");
        List<byte[]> parts = new ArrayList<>(multipart(h.getFirst("Content-Type"), body).values());
        if (imageName == null || parts.isEmpty()) {
            return reply(0, "没有图片", null);
        }
        images.put(imageName, parts.get(0));
        if (thumbName != null && parts.size() > 1) {
            images.put(thumbName, parts.get(1));
        }
        log.info("image stored: " + imageName);
        return reply(1, "上传成功", null);
    }

    // ---- sync ----

    private Store store(String userId) {
        Store s = stores.get(userId);
        if (s == null) {
            s = new Store();
            stores.put(userId, s);
        }
        return s;
    }

    /**
     * Checks the account and sign, merges the uploaded rows into the user's store with the app's rules
     * (unknown row inserted, a stored delete stays, an incoming delete wins, else a strictly newer
     * write date wins; member charges as whole groups per charge), stamps the changed rows with the new
     * sync version and answers with a zip of the rows the device has not seen.
     */
    private byte[] sync(Headers h, byte[] body) throws IOException {
        String userId = h.getFirst("cuserid"), appId = nz(h.getFirst("imei")), time = h.getFirst("timestamp"),
                token = h.getFirst("source"), version = h.getFirst("iversion");
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null || token == null || !a.tokens.contains(token) || !a.appId.equals(appId)) {
            return zipReply(statusReply(0, "用户未登录或登录已失效"));
        }
        if (!md5(userId + appId + time + token + version + SYNC_SALT).equalsIgnoreCase(nz(h.getFirst("sign")))) {
            return zipReply(statusReply(0, "签名错误"));
        }
        byte[] file = multipart(h.getFirst("Content-Type"), body).get("file");
        if (file == null || !stripZeros(md5(file)).equalsIgnoreCase(stripZeros(nz(h.getFirst("md5Code"))))) {
            return zipReply(statusReply(0, "同步文件校验失败"));
        }
        JsonObject upload = readSyncFile(file);
        if (upload == null) {
            return zipReply(statusReply(0, "同步文件格式错误"));
        }
        long base = Long.parseLong(version);
        Store store = store(userId);
        if (base > store.version) {
            return zipReply(statusReply(-2000, "服务器数据版本落后，请重新上传全部数据"));
        }
        long newVersion = Math.max(store.version, base);
        for (String table : TABLES) {
            if (upload.get(table) instanceof JsonArray) {
                for (JsonElement e : upload.getAsJsonArray(table)) {
                    newVersion = Math.max(newVersion, e.getAsJsonObject().has(VERSION) ? e.getAsJsonObject().get(VERSION).getAsLong() : 0);
                }
            }
        }
        newVersion++;
        Set<JsonObject> taken = Collections.newSetFromMap(new java.util.IdentityHashMap<JsonObject, Boolean>());
        for (String table : TABLES) {
            if (!(upload.get(table) instanceof JsonArray)) {
                continue;
            }
            List<JsonObject> incoming = new ArrayList<>();
            for (JsonElement e : upload.getAsJsonArray(table)) {
                incoming.add(e.getAsJsonObject());
            }
            if (table.equals("bk_member_charge")) {
                mergeMemberCharges(store.table(table), incoming, newVersion, taken);
            } else {
                for (JsonObject row : incoming) {
                    Map<String, JsonObject> rows = store.table(table);
                    String key = key(table, row);
                    JsonObject stored = rows.get(key);
                    if (stored == null || (operation(stored) != 2 && (operation(row) == 2 || newer(row, stored)))) {
                        JsonObject copy = row.deepCopy();
                        copy.addProperty(VERSION, newVersion);
                        rows.put(key, copy);
                        taken.add(copy);
                    } else {
                        stored.addProperty(VERSION, newVersion);
                    }
                }
            }
        }
        store.version = newVersion;
        JsonObject reply = statusReply(1, "");
        reply.addProperty("syncversion", newVersion);
        for (String table : TABLES) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject row : store.table(table).values()) {
                if (base <= 0 || (row.get(VERSION).getAsLong() > base && !taken.contains(row))) {
                    out.add(row);
                }
            }
            if (!out.isEmpty()) {
                reply.add(table, gson.toJsonTree(out));
            }
        }
        log.info("sync " + userId + ": base " + base + " -> " + newVersion);
        return zipReply(reply);
    }

    /** Rows stay grouped by ichargeid; a newer incoming group replaces the whole stored group. */
    private void mergeMemberCharges(Map<String, JsonObject> rows, List<JsonObject> incoming, long version, Set<JsonObject> taken) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject row : incoming) {
            String chargeId = String.valueOf(row.get("ichargeid"));
            if (!groups.containsKey(chargeId)) {
                groups.put(chargeId, new ArrayList<JsonObject>());
            }
            groups.get(chargeId).add(row);
        }
        for (Map.Entry<String, List<JsonObject>> group : groups.entrySet()) {
            List<String> storedKeys = new ArrayList<>();
            for (Map.Entry<String, JsonObject> e : rows.entrySet()) {
                if (String.valueOf(e.getValue().get("ichargeid")).equals(group.getKey())) {
                    storedKeys.add(e.getKey());
                }
            }
            if (storedKeys.isEmpty() || newer(group.getValue().get(0), rows.get(storedKeys.get(0)))) {
                rows.keySet().removeAll(storedKeys);
                for (JsonObject row : group.getValue()) {
                    JsonObject copy = row.deepCopy();
                    copy.addProperty(VERSION, version);
                    rows.put(key("bk_member_charge", copy), copy);
                    taken.add(copy);
                }
            } else {
                for (String k : storedKeys) {
                    rows.get(k).addProperty(VERSION, version);
                }
            }
        }
        List<Map.Entry<String, JsonObject>> sorted = new ArrayList<>(rows.entrySet());
        sorted.sort((x, y) -> String.valueOf(x.getValue().get("ichargeid")).compareTo(String.valueOf(y.getValue().get("ichargeid"))));
        rows.clear();
        for (Map.Entry<String, JsonObject> e : sorted) {
            rows.put(e.getKey(), e.getValue());
        }
    }

    static String key(String table, JsonObject row) {
        for (String[] candidate : KEYS.get(table)) {
            StringBuilder key = new StringBuilder();
            for (String column : candidate) {
                if (!row.has(column) || row.get(column).isJsonNull()) {
                    key = null;
                    break;
                }
                key.append(row.get(column).getAsString()).append('\u0001');
            }
            if (key != null) {
                return key.toString();
            }
        }
        JsonObject rest = row.deepCopy();
        rest.remove(VERSION);
        rest.remove(OPERATION);
        rest.remove(WRITE_DATE);
        return rest.toString();
    }

    private static int operation(JsonObject row) {
        JsonElement op = row.get(OPERATION);
        return op == null || op.isJsonNull() ? 0 : op.getAsInt();
    }

    /** Rows without a write date (bk_user) can only be told apart by arrival: the later one wins. */
    private static boolean newer(JsonObject row, JsonObject than) {
        long time = writeTime(row), thanTime = writeTime(than);
        return time > thanTime || (time == -1 && thanTime == -1);
    }

    private static long writeTime(JsonObject row) {
        JsonElement date = row.get(WRITE_DATE);
        if (date == null || date.isJsonNull()) {
            return -1;
        }
        String text = date.getAsString();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ROOT).parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return -1;
    }

    private static JsonObject statusReply(int code, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("desc", desc);
        return r;
    }

    /** The upload is a zip holding one .json file (in any folder); a bare JSON body is taken as is. */
    private JsonObject readSyncFile(byte[] data) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory() && e.getName().endsWith(".json")) {
                    return new JsonParser().parse(new String(readAll(zip), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
            return new JsonParser().parse(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            log.warning("bad sync file: " + e);
            return null;
        }
    }

    private byte[] zipReply(JsonObject json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("server_sync.json"));
            zip.write(gson.toJson(json).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- plumbing ----

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** multipart/form-data parts by name, in order. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            String name = n < 0 ? String.valueOf(parts.size()) : headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(data, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String stripZeros(String hex) {
        return hex.replaceFirst("^0+", "");
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        return hex("MD5", data);
    }

    private static String hash(String password) {
        return hex("SHA-256", ("lormevio-server:" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
