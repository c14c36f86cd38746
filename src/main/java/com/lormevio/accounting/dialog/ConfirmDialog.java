package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * A dialog that asks to confirm: message, positive and negative buttons, chained and then shown.
 */
public class ConfirmDialog extends AlertDialog.Builder {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
