/*
 * Wraps android.util.Log with a tag set per instance, which defaults to "jz". Several names are
 * aliases at the same level: d and debug both go to Log.d, i and info to Log.i, error to Log.e,
 * and log to Log.w. The varargs overloads format only when arguments are given, so a message
 * containing % with no arguments passes through unformatted.
 */
package com.lormevio.accounting.util;

import android.util.Log;

/**
 * Logs to logcat under one tag. Messages with arguments are formatted with String.format.
 */
public class Logger {
    private static final String DEFAULT_TAG = "jz";

    private final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void d(String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    /**
     * A call with a message and one Throwable picks the (String, Throwable) overload instead of
     * this one, because overloads without varargs are matched first.
     */
    public void d(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void debug(String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void log(String msg) {
        Log.w(tag, msg);
    }

    public void log(String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
