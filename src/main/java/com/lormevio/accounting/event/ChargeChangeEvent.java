/*
 * Pairs a charge with a change code. AddRecordActivity posts 0 for a new charge and 1 for a
 * modified one.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

/**
 * type: 2 = the charge was deleted.
 */
public class ChargeChangeEvent {
    public UserCharge charge;
    public int type;

    public ChargeChangeEvent(UserCharge charge, int type) {
        this.charge = charge;
        this.type = type;
    }
}
