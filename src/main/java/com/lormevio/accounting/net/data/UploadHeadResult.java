/*
 * Read-only Gson model returning one icon string. Its text form is labelled "UploadHeadImgRes".
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class UploadHeadResult {

    private String icon;

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "UploadHeadImgRes{" +
                "icon='" + icon + '\'' +
                '}';
    }
}
