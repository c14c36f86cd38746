package com.lormevio.accounting.event;

/**
 * imageName null means any image may have changed.
 */
public class ChargeImageEvent {
    public String imageName;

    public ChargeImageEvent(String imageName) {
        this.imageName = imageName;
    }
}
