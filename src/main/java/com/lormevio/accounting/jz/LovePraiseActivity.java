/*
 * Shows the app's icon, label and version and offers four actions: checking for an update, opening
 * AboutUsActivity, rating the app in a market app and sharing it. An update check fetches the
 * server's app configuration and compares its upgrade version with the build's version name
 * through compareVersion. When the server version is newer, a dialog offers to start
 * DownloadService. Share results come back through onActivityResult, where ShareHelper's result
 * code is turned into a toast.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.tinker.app.AppFlags;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.ui.JZImageView;
import com.youyu.yysharelib.ShareHelper;

import rx.Subscriber;

public class LovePraiseActivity extends BaseActivity implements View.OnClickListener {


    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_praise);
        EventTracker.onEvent(getContext(), "youyu_love", "爱的鼓励");
        initViews();
    }

    private void initViews() {
        rootView = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        showAppInfo();
        ViewFinder.find(rootView, R.id.check_version).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.about_us).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.five_star_comment).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.share_app).setOnClickListener(this);
        // The share entry is hidden when AppFlags.hideShare is set, though its click listener is
        // still attached.
        ViewFinder.find(rootView, R.id.share_app).setVisibility(AppFlags.hideShare ? View.GONE : View.VISIBLE);
    }


    private void showAppInfo() {
        JZImageView appIcon = (JZImageView) ViewFinder.find(rootView, R.id.app_icon);
        TextView appName = (TextView) ViewFinder.find(rootView, R.id.app_name);
        TextView appVer = (TextView) ViewFinder.find(rootView, R.id.app_version);
        ApplicationInfo applicationInfo = getApplicationInfo();
        Drawable drawable = getPackageManager().getApplicationIcon(applicationInfo);
        int labelRes = applicationInfo.labelRes;
        // A labelRes of 0 means the manifest holds a literal label in nonLocalizedLabel; otherwise
        // the label resource is resolved with getString, so it follows the locale.
        String appLabel = labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(labelRes);
        appName.setText(appLabel);
        appIcon.setImageDrawable(drawable);
        appVer.setText(String.format("版本：%s", BaseBuildInfo.VERSION_NAME));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_version:
                String text = ((TextView) ViewFinder.find(rootView, R.id.check_version)).getText().toString();
                // An update check starts only while the row reads "检查更新"; with any other text the
                // click does nothing.
                if ("检查更新".equals(text)) {
                    checkForUpdate();
                }
                break;
            case R.id.about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.five_star_comment: {
                EventTracker.onEvent(getContext(), "love_good", "爱的鼓励-五星好评");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: URI asks a store app to open this application's page; with no
                    // app to handle it, startActivity throws and the catch below shows a toast.
                    intent.setData(Uri.parse("market://details?id=" + BaseBuildInfo.APPLICATION_ID));
                    startActivity(intent);
                } catch (Exception e) {// 防止没有应用市场
                    Toast.makeText(getContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.share_app: {
                EventTracker.onEvent(getContext(), "love_share_to_friends", "爱的鼓励-分享给好友");
                new ShareDialog(getContext()).share(this);
            }
            break;
        }
    }

    private void checkForUpdate() {
        // The offline check returns before showDialog, so no progress dialog is left open.
        if (!AppUtils.isNetworkConnected(this)) {
            showToast(R.string.network_not_connected);
            return;
        }

        showDialog();

        // The dialog is closed in onCompleted or onError, and onError also reports that no new
        // version was found.
        JZApp.getJzNetApi().getTradeStart(BaseBuildInfo.VERSION_NAME, AppUtils.getChannel(this))
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<AppConfig>>() {
                    @Override
                    public void onCompleted() {
                        dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissDialog();
                        showToast("未发现新版本~");
                        LovePraiseActivity.this.log.d("checkForUpdate failed!", e);
                    }

                    @Override
                    public void onNext(ApiResponse<AppConfig> response) {
                        // A failed response or missing data is only logged, with no toast.
                        if (!response.isSuccess()) {
                            LovePraiseActivity.this.log.d("get start data failed!->" + response);
                        } else {
                            AppConfig data = response.getData();
                            if (data != null) {
                                AppConfig.AppUpgradeInfo upgradeInfo = data.getAppUpgrade();
                                final String newVer = upgradeInfo.getAppversion();
                                final String desc = upgradeInfo.getContent();
                                final String url = upgradeInfo.getUrl();
                                // Only a version after the current VERSION_NAME counts as an upgrade.
                                boolean hasUpgrade = compareVersion(newVer, BaseBuildInfo.VERSION_NAME) > 0;
                                if (hasUpgrade) {
                                    showUpdateDialog(newVer, desc, url);
                                } else {
                                    showToast("您当前正在使用最新版本~");
                                }
                            } else {
                                LovePraiseActivity.this.log.d("get start data failed!->" + response);
                            }
                        }
                    }
                });
    }

    /** Compares dotted versions part by part as numbers, so "1.10" is after "1.9". */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0"; the result is the difference of
            // the first unequal parts, e.g. "1.10" against "1.9" gives 10 - 9 = 1.
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void showUpdateDialog(final String newVer, final String desc, final String url) {
        new ConfirmDialog(this)
                .setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DownloadService gets the new version, its description and the download
                        // URL, and the download runs in the background after the dialog closes.
                        DownloadService.start(getContext(), newVer, desc, url);
                        showToast("后台下载中，稍后请点击安装新版本");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper reads the result and calls back with 0 for success, 1 for cancel and 2 for
        // error, each shown as a toast; other codes are only logged.
        ShareHelper.onActivityResult(requestCode, resultCode, data, new ShareHelper.Callback() {
            @Override
            public void onResult(int target, int resultCode) {
                if (resultCode == 0) {
                    Toast.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2) {
                    Toast.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {
                    Toast.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    LovePraiseActivity.this.log.d("share", "???????");
                }
            }
        });
        // super runs after ShareHelper, so BaseActivity still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
