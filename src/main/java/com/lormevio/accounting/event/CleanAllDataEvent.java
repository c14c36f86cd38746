/*
 * Carries a result code and a description text, both fixed when it is built.
 */
package com.lormevio.accounting.event;

public class CleanAllDataEvent {
    public int code;
    public String desc;

    public CleanAllDataEvent(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
