/*
 * Stand-in for the maker's share library (not served by any registry). There is no share service
 * here: the result of the activity that shared is handed back as the library's result code, 0 done,
 * 1 cancelled, 2 error, with the request code as the share target.
 */
package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;

public class ShareHelper {

    public interface Callback {
        void onResult(int target, int resultCode);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Callback callback) {
        callback.onResult(requestCode, resultCode == Activity.RESULT_OK ? 0 : resultCode == Activity.RESULT_CANCELED ? 1 : 2);
    }
}
