/*
 * Read-only Gson model of a skin list under the JSON key "themeconfig", paired with a version
 * string read under its own name.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.data.SkinDetailData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class SkinConfig {

    @SerializedName("themeconfig")
    private List<SkinDetailData> skins;

    private String version;

    public List<SkinDetailData> getSkins() {
        return skins;
    }

    public String getVersion() {
        return version;
    }
}
