package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.User;

/**
 * Counts the user's local changes that the next sync uploads.
 */
public class LocalCountHelper {

    /**
     * The user's rows changed since the last download.
     */
    public int countLocal(Context context, User user) {
        return SyncManager.countRows(context, user, "gt", false);
    }
}
