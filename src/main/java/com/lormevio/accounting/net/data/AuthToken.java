/*
 * Gson model exposing an accessToken and appId pair read from JSON keys of the same names.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class AuthToken {

    private String accessToken;
    private String appId;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
