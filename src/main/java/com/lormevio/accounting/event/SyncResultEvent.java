/*
 * Carries a result code and a description, both fixed when the event is built.
 */
package com.lormevio.accounting.event;

public class SyncResultEvent {
    public int code;
    public String desc;

    public SyncResultEvent(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
