package com.lormevio.accounting.event;

/**
 * type: 0 = code sent, 1 = image code needed (img holds it).
 */
public class SmsCodeEvent {
    public int type;
    public String img;

    public SmsCodeEvent(int type, String img) {
        this.type = type;
        this.img = img;
    }
}
