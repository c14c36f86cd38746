package com.lormevio.accounting.util;

/**
 * The base url of the app's server. It is read from the system property "accounting.server.url",
 * which tests and runs point at the replacement server (stubs/server); without it the replacement
 * on its default loopback port is used.
 */
public class ServerUrlUtil {
    public static final String PROPERTY = "accounting.server.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:8080";

    public static String getBaseUrl() {
        return System.getProperty(PROPERTY, DEFAULT_URL);
    }
}
