/*
 * Gson model of a patch record with patch_id, tinker_id and url strings. The snake-case field
 * names double as JSON keys, while the accessors use camel case.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class PatchInfo {

    String patch_id;
    String tinker_id;
    String url;

    /**
     * The text form is labelled "Result" and prints all three fields quoted.
     */
    @Override
    public String toString() {
        return "Result{" +
                "patch_id='" + patch_id + '\'' +
                ", tinker_id='" + tinker_id + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public String getPatchId() {
        return patch_id;
    }

    public void setPatchId(String patchId) {
        this.patch_id = patchId;
    }

    public String getTinkerId() {
        return tinker_id;
    }

    public void setTinkerId(String tinkerId) {
        this.tinker_id = tinkerId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
