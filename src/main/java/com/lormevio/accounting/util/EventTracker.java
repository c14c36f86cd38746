/*
 * Appends one tab-separated line per event to a file in the app's files directory. Each call opens
 * the file in append mode, writes its line and closes the file. The method is synchronized so
 * lines from concurrent callers don't interleave, and a failed write is only logged.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Local event log: each event is appended as one line "time id label" to files/events.log.
 */
public class EventTracker {

    private static final Logger logger = new Logger("EventTracker");

    public static synchronized void onEvent(Context context, String id, String label) {
        Writer writer = null;
        try {
            writer = new FileWriter(new File(context.getFilesDir(), "events.log"), true);
            writer.write(System.currentTimeMillis() + "\t" + id + "\t" + label + "\n");
        } catch (IOException e) {
            logger.d("write event failed!", e);
        } finally {
            AppUtils.closeQuietly(writer);
        }
    }
}
