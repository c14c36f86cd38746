/*
 * Model of a home-screen banner payload made of three parts: a list of looping banners, a single
 * books banner and a list of pinned banners. Each part is its own nested type. Gson fills the
 * fields by reflection, so the top-level getters only return what was parsed, and a missing key
 * yields null rather than an empty list.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class HomeBanners {

    @SerializedName("loopBanners")
    private List<Banner> loopBanners;
    @SerializedName("booksBanner")
    private BooksBanner booksBanner;
    @SerializedName("pinnedBanner_new")
    private List<PinnedBanner> pinnedBanner_new;

    public List<Banner> getLoopBanners() {
        return loopBanners;
    }

    public BooksBanner getBooksBanner() {
        return booksBanner;
    }

    public List<PinnedBanner> getPinnedBanners() {
        return pinnedBanner_new;
    }


    @JsonObject
    public static class Banner {
        @SerializedName("title")
        private String title;
        @SerializedName("image")
        private String image;
        @SerializedName("url")
        private String url;
        @SerializedName("androidUri")
        private String androidUri;

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public String getAndroidUri() {
            return androidUri;
        }

        /**
         * Only the title appears in the text form, labelled "BannerData", so the logs stay short.
         * The image, url and androidUri fields are left out.
         */
        @Override
        public String toString() {
            return "BannerData{" +
                    "title='" + title + '\'' +
                    '}';
        }
    }

    @JsonObject
    public static class BooksBanner {

        /**
         * The hide field is kept as a raw String rather than a boolean. Each caller decides which
         * values count as hidden.
         */
        private String hide;
        private String image;
        private String url;

        public String getHide() {
            return hide;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }

    @JsonObject
    public static class PinnedBanner {
        private String simg;
        private String title;
        private String hide;
        /**
         * The JSON key "tourl" is read into the field url, so getUrl and setUrl return and set the
         * "tourl" value.
         */
        @SerializedName("tourl")
        private String url;

        public void setSimg(String simg) {
            this.simg = simg;
        }

        public String getSimg() {
            return simg;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getHide() {
            return hide;
        }

        public void setHide(String hide) {
            this.hide = hide;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }


    }

}
