/*
 * Opens the loan detail screen in read-only form: getStartIntent targets this class with the
 * shared extras, and isEndDetail returning true keeps the action area hidden.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

/**
 * A settled loan and its changes, read only.
 */
public class LoanOwedEndDetailActivity extends LoanOwedDetailActivity {

    public static Intent getStartIntent(Context context, String loanId, int type) {
        return fill(new Intent(context, LoanOwedEndDetailActivity.class), loanId, type);
    }

    @Override
    protected boolean isEndDetail() {
        return true;
    }
}
