/*
 * The constructor does not use its user argument and always sets needRefresh to true.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class ChargeRefreshEvent {
    public boolean needRefresh;

    public ChargeRefreshEvent(User user) {
        this.needRefresh = true;
    }
}
