/*
 * Carries only a user reference, which is set when the event is built.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class RedDotChangedEvent {
    public User user;

    public RedDotChangedEvent(User user) {
        this.user = user;
    }
}
