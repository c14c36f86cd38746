/*
 * Read-only Gson model holding a creplydate string and a themeVersion string. Its text form is
 * labelled "Result".
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class ThemeResult {

    private String creplydate;
    private String themeVersion;

    public String getCreplydate() {
        return creplydate;
    }

    public String getThemeVersion() {
        return themeVersion;
    }

    @Override
    public String toString() {
        return "Result{" +
                "creplydate='" + creplydate + '\'' +
                ", themeVersion='" + themeVersion + '\'' +
                '}';
    }
}
