/*
 * Model of a paged announcements response: an int code, a desc string, three int fields pn, tp and
 * tr, and a nested AnnouncementList under results. Each Announcement counts as equal to another
 * only through its aid, so collections and lookups treat two entries with the same aid as one
 * item. Gson fills all fields by reflection, and the setters allow the same objects to be built by
 * hand.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@JsonObject
public class MessageResponse {

    private int code;
    private String desc;
    private AnnouncementList results;

    /**
     * The ints pn, tp and tr are stored and returned unchanged. They stay 0 when absent from the
     * JSON.
     */
    private int pn;
    private int tp;
    private int tr;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AnnouncementList getResults() {
        return results;
    }

    public void setResults(AnnouncementList results) {
        this.results = results;
    }

    public int getPn() {
        return pn;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getTr() {
        return tr;
    }

    public void setTr(int tr) {
        this.tr = tr;
    }


    /**
     * The label reads "MessageData" even though the class is MessageResponse. AnnouncementList
     * does not override toString, so results prints as Object's default class-name-and-hash form,
     * not its contents.
     */
    @Override
    public String toString() {
        return "MessageData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                ", pn=" + pn +
                ", tp=" + tp +
                ", tr=" + tr +
                '}';
    }

    /**
     * Wrapper for the announcement list and an int new_announcement. The snake-case field name is
     * the JSON key, while the accessors use camel case.
     */
    @JsonObject
    public static class AnnouncementList {
        private List<Announcement> announcements;
        private int new_announcement;

        public int getNewAnnouncement() {
            return new_announcement;
        }

        public void setNewAnnouncement(int new_announcement) {
            this.new_announcement = new_announcement;
        }

        public List<Announcement> getAnnouncements() {
            return announcements;
        }

        public void setAnnouncements(List<Announcement> announcements) {
            this.announcements = announcements;
        }
    }

    @JsonObject
    public static class Announcement {

        /**
         * The three type codes are 0, 1 and 2. These are the values expected in announcementType.
         */
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_NEW = 1;
        public static final int TYPE_HOT = 2;

        /**
         * The annotation has no elements and SOURCE retention, so it is dropped after compiling.
         * It only marks announcementType and does not restrict what int Gson or
         * setAnnouncementType stores.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AnnouncementType {
        }

        private int aid;
        private String announcementContent;
        private String announcementDate;
        private String announcementTitle;
        @AnnouncementType
        private int announcementType;
        private String announcementUrl;
        private String announcementImg;
        private int announcementNumber;

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public String getAnnouncementContent() {
            return announcementContent;
        }

        public void setAnnouncementContent(String announcementContent) {
            this.announcementContent = announcementContent;
        }

        public String getAnnouncementDate() {
            return announcementDate;
        }

        public void setAnnouncementDate(String announcementDate) {
            this.announcementDate = announcementDate;
        }

        public String getAnnouncementTitle() {
            return announcementTitle;
        }

        public void setAnnouncementTitle(String announcementTitle) {
            this.announcementTitle = announcementTitle;
        }

        public int getAnnouncementType() {
            return announcementType;
        }

        public void setAnnouncementType(int announcementType) {
            this.announcementType = announcementType;
        }

        public String getAnnouncementUrl() {
            return announcementUrl;
        }

        public void setAnnouncementUrl(String announcementUrl) {
            this.announcementUrl = announcementUrl;
        }

        public String getAnnouncementImg() {
            return announcementImg;
        }

        public void setAnnouncementImg(String announcementImg) {
            this.announcementImg = announcementImg;
        }

        /**
         * The text form leaves out announcementNumber. It also uses the same "MessageData" label
         * as the outer class, so log lines from the two types look alike.
         */
        @Override
        public String toString() {
            return "MessageData{" +
                    "aid=" + aid +
                    ", announcementContent='" + announcementContent + '\'' +
                    ", announcementDate='" + announcementDate + '\'' +
                    ", announcementTitle='" + announcementTitle + '\'' +
                    ", announcementType=" + announcementType +
                    ", announcementUrl='" + announcementUrl + '\'' +
                    ", announcementImg='" + announcementImg + '\'' +
                    '}';
        }

        public int getAnnouncementNumber() {
            return announcementNumber;
        }

        public void setAnnouncementNumber(int announcementNumber) {
            this.announcementNumber = announcementNumber;
        }

        /**
         * Identity rests on aid alone. For example, two objects with aid 7 but different titles or
         * dates are equal, so a contains check finds an updated copy of an announcement already
         * held, and a HashSet keeps only one of them.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Announcement)) {
                return false;
            }
            return ((Announcement) obj).getAid() == aid;
        }

        /**
         * Returning aid keeps the hash consistent with equals: equal aids give equal hashes, for
         * example 7 and 7.
         */
        @Override
        public int hashCode() {
            return aid;
        }
    }
}
