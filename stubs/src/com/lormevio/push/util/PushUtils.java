/*
 * Stand-in for the maker's push module (not served by any registry). There is no push service
 * here, so no device is ever registered with one and there is no client id to report.
 */
package com.lormevio.push.util;

import android.content.Context;

public class PushUtils {

    /** The Getui client id: none without the push service. */
    public static String getGetuiClientId(Context context) {
        return null;
    }

    /** The Xiaomi push registration id: none without the push service. */
    public static String getXiaomiRegId(Context context) {
        return null;
    }
}
