/*
 * Read-only Gson model of a response with an int code, a desc string and a nested UserTree object.
 * The nested object's package-private fields are matched to JSON keys by their own names. It also
 * has setters, so it can be changed after parsing. A missing userTree key leaves getUserTree
 * returning null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class UserTreeResponse {

    private int code;
    private String desc;
    private UserTree userTree;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public UserTree getUserTree() {
        return userTree;
    }

    @JsonObject
    public static class UserTree {

        String cuserid;
        int isignin;
        String isignindate;
        String userTreeImg;
        String wateringImg;

        public String getCuserid() {
            return cuserid;
        }

        public void setCuserid(String cuserid) {
            this.cuserid = cuserid;
        }

        public int getIsignin() {
            return isignin;
        }

        public void setIsignin(int isignin) {
            this.isignin = isignin;
        }

        public String getIsignindate() {
            return isignindate;
        }

        public void setIsignindate(String isignindate) {
            this.isignindate = isignindate;
        }

        public String getUserTreeImg() {
            return userTreeImg;
        }

        public void setUserTreeImg(String userTreeImg) {
            this.userTreeImg = userTreeImg;
        }

        public String getWateringImg() {
            return wateringImg;
        }

        public void setWateringImg(String wateringImg) {
            this.wateringImg = wateringImg;
        }
    }
}
