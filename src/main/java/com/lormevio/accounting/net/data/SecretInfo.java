/*
 * Gson model pairing an overTime string with a secretKey string, both returned unchanged. Unlike
 * OverTimeData.getOverTime, a null or empty overTime comes back as is.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class SecretInfo {
    private String overTime;
    private String secretKey;

    public String getOverTime() {
        return overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
