package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * About us: the text, the service telephone and the e-mail address, read by their own names.
 */
@JsonObject
public class AboutUsData {
    private String content;
    private String telephone;
    private String email;

    public String getContent() {
        return content;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }
}
