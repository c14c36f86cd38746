package com.lormevio.accounting.util;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;

/**
 * What the app does around a sync.
 */
public class SyncUtils {

    /**
     * After a sync the day's sign-in is sent.
     */
    public static void onSyncFinished(Context context) {
        SignatureService.start(context);
    }

    /**
     * Sync runs while a login is stored: logout clears the access token.
     */
    public static boolean isSyncEnabled() {
        return !TextUtils.isEmpty(AppUtils.getAccessToken(JZApp.getAppContext()));
    }
}
