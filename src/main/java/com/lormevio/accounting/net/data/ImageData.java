/*
 * Single-field Gson model carrying one image string, with a plain getter and setter.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class ImageData {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
