package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

/**
 * Offers to share the app with friends. Sharing goes through the system's send chooser, started for
 * a result, so the activity hands the result to ShareHelper in its onActivityResult.
 */
public class ShareDialog {
    public static final int REQUEST_SHARE = 0x51;

    private final Context context;

    public ShareDialog(Context context) {
        this.context = context;
    }

    public void share(final Activity activity) {
        final String text = context.getString(R.string.app_name) + " market://details?id=" + BaseBuildInfo.APPLICATION_ID;
        new AlertDialog.Builder(context)
                .setTitle("分享给好友")
                .setMessage(text)
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                        activity.startActivityForResult(Intent.createChooser(send, "分享给好友"), REQUEST_SHARE);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
