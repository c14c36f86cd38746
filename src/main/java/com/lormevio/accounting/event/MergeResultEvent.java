/*
 * Reports whether a merge succeeded, as one boolean set when the event is built.
 */
package com.lormevio.accounting.event;

public class MergeResultEvent {
    public boolean success;

    public MergeResultEvent(boolean success) {
        this.success = success;
    }
}
