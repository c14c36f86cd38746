package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.User;

/**
 * Counts what the last download brought to the device.
 */
public class RemoteCountHelper {

    /**
     * The user's rows stamped with the server version of the last download.
     */
    public static int countRemote(Context context, User user) {
        return SyncManager.countRows(context, user, "eq", false);
    }
}
