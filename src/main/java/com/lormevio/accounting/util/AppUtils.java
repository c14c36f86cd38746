/*
 * Static helpers for preferences, app and device info, hashing, network state, pixel sizes,
 * calendar days and closing streams. Each preference call goes through prefs, which opens one
 * private file from the application context, and writes use apply, so they don't block the caller.
 * putString, getSpString, getSource, hash, isNetworkAvailable and setToDayStart are plain aliases
 * that return or do exactly what their target does.
 */
package com.lormevio.accounting.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers. Every preference (setPreference, putString, saveSetting and their readers)
 * lives in one SharedPreferences file, so a value written by one family is read by the other.
 */
public class AppUtils {
    /**
     * Renaming the file would leave every stored value behind, including the token that
     * getAccessToken reads.
     */
    private static final String PREFS_NAME = "jz_preferences";
    private static final String DEFAULT_CHANNEL = "official";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context, whether an activity or a
        // service, reaches the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPreference(Context context, String key, String value) {
        // apply queues the disk write, but the in-memory value changes at once, so a read right
        // after sees it.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getPreference(Context context, String key) {
        // An absent key reads as null.
        return prefs(context).getString(key, null);
    }

    public static boolean getPreference(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        setPreference(context, key, value);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static String getSpString(Context context, String key) {
        return getString(context, key);
    }

    public static void saveSetting(Context context, String key, Boolean value) {
        // A null Boolean is stored as false.
        setPreference(context, key, value != null && value);
    }

    /**
     * An unset flag reads as true.
     */
    public static boolean getBooleanSetting(Context context, String key) {
        return getPreference(context, key, true);
    }

    public static String getAppId(Context context) {
        // Both the app id and the access token are plain preference strings and read as null until
        // written.
        return getString(context, "appId");
    }

    public static String getAccessToken(Context context) {
        return getString(context, "accessToken");
    }

    /**
     * The "CHANNEL" meta-data of the application, or "official".
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key or a NameNotFoundException all fall
            // through to the default.
            if (info.metaData != null && info.metaData.getString("CHANNEL") != null) {
                return info.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return DEFAULT_CHANNEL;
    }

    public static String getSource(Context context) {
        return getChannel(context);
    }

    /**
     * Null when the device id cannot be read.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // SecurityException, thrown when the phone-state permission is missing, is a
            // RuntimeException, so it lands in the catch.
            return manager == null ? null : manager.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Hex MD5 of the UTF-8 bytes, upper case when asked.
     */
    public static String md5(String text, boolean upperCase) {
        try {
            // getBytes with a charset name throws UnsupportedEncodingException, an IOException,
            // hence the catch; both checked failures are rethrown unchecked. A null text throws
            // NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than
                // ffffffff. %02x pads 0x0a to 0a, which gives 32 characters for the 16-byte
                // digest.
                builder.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String text, boolean upperCase) {
        return md5(text, upperCase);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Having no manager or no active network both read as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only the active network is checked: a joined Wi-Fi that is not the active network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to nearest for positive values: 10 dp at density
        // 2.75 is 27.5 + 0.5, giving 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return dimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return dimen(context, "navigation_bar_height");
    }

    private static int dimen(Context context, String name) {
        // The framework's own dimen is looked up by name in the "android" package; an id of 0
        // means not found, and the result is then 0 px.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Whole calendar days from the day of {@code to} to the day of {@code from}: positive when
     * {@code from} is later.
     */
    public static int daysBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        resetTime(a);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        resetTime(b);
        // Rounding instead of truncating absorbs a daylight-saving shift: two midnights 23 hours
        // apart give 23/24 = 0.958, which rounds to 1 day.
        return (int) Math.round((a.getTimeInMillis() - b.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Sets the time of day to 00:00:00.000.
     */
    public static void resetTime(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR, so an afternoon time also goes to midnight instead
        // of noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void setToDayStart(Calendar calendar) {
        resetTime(calendar);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is allowed, so callers can pass a stream that was never opened; only an IOException
        // from close is swallowed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
