/*
 * Groups a UserCharge, a CreditRepayment and a note string in public fields, which the constructor
 * stores as given without null checks.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

public class RepaymentBundle {

    public UserCharge charge;
    public CreditRepayment repayment;
    public String note;

    public RepaymentBundle(UserCharge c, CreditRepayment r, String n){
        charge = c;
        repayment = r;
        note = n;
    }
}
