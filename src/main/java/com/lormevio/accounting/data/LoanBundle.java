/*
 * Holds a UserCharge and a LoanOwed together in two public, mutable fields set by the constructor.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

public class LoanBundle {
    public UserCharge charge;
    public LoanOwed loan;

    public LoanBundle(UserCharge c, LoanOwed l) {
        charge = c;
        loan = l;
    }
}
