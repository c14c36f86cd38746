/*
 * Gson model for one overTime string. Its getter returns a single space " " instead of null or "",
 * so a text view always receives a non-empty value.
 */
package com.lormevio.accounting.net.data;

import android.text.TextUtils;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class OverTimeData {
    private String overTime;

    public String getOverTime() {
        return TextUtils.isEmpty(overTime) ? " ":overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }
}
