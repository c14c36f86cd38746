/*
 * Holds the source and destination charges of one transfer as two separately set fields. Both
 * start null, and nothing here checks that they belong together.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.UserCharge;

/**
 * The two legs of one transfer.
 */
public class FundTransferMergeData {
    private UserCharge fromCharge;
    private UserCharge toCharge;

    public UserCharge getFromCharge() {
        return fromCharge;
    }

    public void setFromCharge(UserCharge fromCharge) {
        this.fromCharge = fromCharge;
    }

    public UserCharge getToCharge() {
        return toCharge;
    }

    public void setToCharge(UserCharge toCharge) {
        this.toCharge = toCharge;
    }
}
