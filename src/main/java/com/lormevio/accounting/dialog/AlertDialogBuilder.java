package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's alert dialog: message, positive and negative buttons, chained and then shown.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
