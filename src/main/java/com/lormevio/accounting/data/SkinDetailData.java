/*
 * A skin's id, name and URL as Gson reads them. There are no setters, so only reflection fills the
 * fields.
 */
package com.lormevio.accounting.data;

@JsonObject
public class SkinDetailData {
    private int id;
    private String name;
    private String url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
