/*
 * Pairs a fund account with an action code, and subscribers on the event bus receive both public
 * fields exactly as they were built.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * type 0: scroll to the account.
 */
public class FundAccountChangeEvent {
    public FundAccount fundAccount;
    public int type;

    public FundAccountChangeEvent(FundAccount fundAccount, int type) {
        this.fundAccount = fundAccount;
        this.type = type;
    }
}
