/*
 * Carries the user, a failure code and a description. AccountFragment shows only desc, as a short
 * toast on the main thread.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class SyncFailedEvent {
    public User user;
    public int code;
    public String desc;

    public SyncFailedEvent(User user, int code, String desc) {
        this.user = user;
        this.code = code;
        this.desc = desc;
    }
}
