package com.lormevio.accounting.util;

import android.util.Base64;

/**
 * Base64 of the server's captcha images.
 */
public class Base64Utils {

    /**
     * The bytes of a Base64 text; null when it is not Base64.
     */
    public static byte[] decode(byte[] data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
