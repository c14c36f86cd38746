/*
 * Builds the settings screen from the current user in JZApp and passes each action to SyncService
 * or to another activity. Repull and clean show a loading dialog that stays up until the matching
 * SyncResultEvent or CleanAllDataEvent returns on the main thread; both subscriptions are made in
 * onCreate, before any click. The sync-network switch is stored as a plain string preference.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.SyncResultEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;

import rx.functions.Action1;

/**
 * Settings: the account's phone, reset the password, bind a phone; sync on any network or Wi-Fi
 * only, pull the server data again, clean all data, and log out, each run by SyncService.
 */
public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The stored value is the string "true" or "false", written by the switch listener below.
     */
    private static final String SYNC_ALL_NET_KEY = "SP_KEY_SYNC_ALL_NET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);
        String phone = JZApp.getCurrentUser().getMobileNo();
        ((TextView) findViewById(R.id.setup_phone)).setText(phone == null ? "未绑定手机" : "手机号：" + phone);
        findViewById(R.id.setup_reset_pwd).setOnClickListener(this);
        findViewById(R.id.setup_bind_phone).setOnClickListener(this);
        CheckBox syncAllNet = (CheckBox) findViewById(R.id.setup_sync_all_net);
        // Unset counts as on, as SyncService reads it.
        syncAllNet.setChecked(!"false".equals(AppUtils.getString(this, SYNC_ALL_NET_KEY)));
        syncAllNet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // String.valueOf stores "true" or "false"; at the next start, any stored value
                // other than "false" reads back as checked.
                AppUtils.putString(getContext(), SYNC_ALL_NET_KEY, String.valueOf(isChecked));
            }
        });
        findViewById(R.id.setup_repull).setOnClickListener(this);
        findViewById(R.id.setup_clean_all).setOnClickListener(this);
        View logout = findViewById(R.id.setup_logout);
        logout.setOnClickListener(this);
        // Logout is hidden for unregistered users, so the setup_logout case below is reached only
        // for registered ones.
        logout.setVisibility(JZApp.getCurrentUser().isUserRegistered() ? View.VISIBLE : View.GONE);
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(CleanAllDataEvent.class)
                .subscribe(new Action1<CleanAllDataEvent>() {
                    @Override
                    public void call(CleanAllDataEvent event) {
                        dismissLoadingDialog();
                        // A code of 1 means success; any other code shows event.desc.
                        showToast(event.code == 1 ? "数据已清除" : "清除失败：" + event.desc);
                    }
                }));
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(SyncResultEvent.class)
                .subscribe(new Action1<SyncResultEvent>() {
                    @Override
                    public void call(SyncResultEvent event) {
                        dismissLoadingDialog();
                        showToast(event.code == 1 ? "数据已重新拉取" : "拉取失败：" + event.desc);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_reset_pwd:
                // Opens the reset pages for the current number; with no bound phone, the number
                // passed is null.
                startActivity(LoginsActivity.newPhoneIntent(this, JZApp.getCurrentUser().getMobileNo(), LoginsActivity.TYPE_RESET));
                break;
            case R.id.setup_bind_phone:
                startActivity(new Intent(this, CheckBphoneActivity.class));
                break;
            case R.id.setup_repull:
                showLoadingDialog();
                SyncService.startRepullAllData(this, null);
                break;
            case R.id.setup_clean_all:
                // Cleaning starts only from the dialog's positive button; the negative button just
                // closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage("清除本机和服务器上的所有记账数据？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoadingDialog();
                                SyncService.startCleanAllData(getContext(), null);
                            }
                        })
                        .show();
                break;
            case R.id.setup_logout:
                // finish() follows at once, without waiting for SyncService to run the logout.
                SyncService.startLogout(this);
                finish();
                break;
        }
    }
}
