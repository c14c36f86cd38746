/*
 * Stand-in for the maker's statistics library (not served by any registry). Nothing is sent
 * anywhere: each event is appended to a local log file, stat_events.log in the app's files dir,
 * one line per event: time, event id, value.
 */
package com.youyu.yystat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatAgent {
    private static final String LOG_FILE = "stat_events.log";

    public static synchronized void onEvent(Context context, String eventId, String value) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date())
                + "\t" + eventId + "\t" + (value == null ? "" : value.replace('\n', ' ')) + "\n";
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w("StatAgent", "event not logged: " + eventId, e);
        }
    }
}
