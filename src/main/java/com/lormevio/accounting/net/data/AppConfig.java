/*
 * Read-only model of a configuration JSON object, filled by Gson: each @SerializedName maps a
 * short JSON key such as "app", "mqgid", "homeheaderbg" or "homelottie" onto a field with a
 * different Java name. Renaming a field is therefore harmless, but changing a key string breaks
 * the mapping. The top level has only getters, while the upgrade and invitation sub-objects also
 * have setters. Any key missing from the JSON leaves its field null, or 0 for the nested int
 * fields, so callers must check before use.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.google.gson.annotations.SerializedName;

@JsonObject
public class AppConfig {

    @SerializedName("app")
    private AppUpgradeInfo appUpgrade;
    @SerializedName("mqgid")
    private String meiqiaId;
    @SerializedName("telephone")
    private String servicePhone;
    @SerializedName("homeheaderbg")
    private String startBg;
    @SerializedName("homelottie")
    private String startLottie;
    @SerializedName("invitation")
    private InvitationInfo invitation;

    public AppUpgradeInfo getAppUpgrade() {
        return appUpgrade;
    }

    public String getMeiqiaId() {
        return meiqiaId;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public String getStartBg() {
        return startBg;
    }

    public String getStartLottie() {
        return startLottie;
    }

    public InvitationInfo getInvitation() {
        return invitation;
    }

    @JsonObject
    public static class AppUpgradeInfo {
        private int type;
        private String content;
        private String url;
        private String appversion;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getAppversion() {
            return appversion;
        }

        public void setAppversion(String appversion) {
            this.appversion = appversion;
        }
    }

    /**
     * Object found under the "invitation" key. It pairs an int state with a url, and both default
     * to 0 and null when absent.
     */
    @JsonObject
    public static class InvitationInfo {
        private int state;
        private String url;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
