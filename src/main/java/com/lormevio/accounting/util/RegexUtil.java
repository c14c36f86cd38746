/*
 * Holds one compiled email pattern that any caller can share.
 */
package com.lormevio.accounting.util;

import java.util.regex.Pattern;

public class RegexUtil {
    public static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
}
