/*
 * Offers the skins when the row is clicked. show asks SkinManageHelper for the server's skin list,
 * and the subscriber keeps that list until onCompleted builds the dialog. onError also calls
 * onCompleted, so success and failure end in one place. The first item restores the default theme.
 * Any other item starts DownloadService with SkinManageHelper's directory and validator, and the
 * downloaded file is then loaded into SkinManager.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;

import java.io.File;
import java.util.List;

import rx.Subscriber;

/**
 * The skins on the account page: the default theme and the server's skins; a skin is downloaded
 * into the skin directory and then loaded.
 */
class SkinListDialog {
    private static final Logger logger = new Logger("SkinListDialog");

    static void bind(View row) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is cast to Activity, so the row must be inside an activity.
                show((Activity) v.getContext());
            }
        });
    }

    static void show(final Activity activity) {
        SkinManageHelper.observeSkinList(activity)
                .compose(JZApp.<ApiResponse<SkinConfig>>workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<SkinConfig>>() {
                    // Stays null unless a response carries a skin list; a null list at completion
                    // means failure.
                    private List<SkinDetailData> skins;

                    @Override
                    public void onNext(ApiResponse<SkinConfig> response) {
                        if (response.getData() != null && response.getData().getSkins() != null) {
                            skins = response.getData().getSkins();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("observeSkinList failed!", e);
                        // Routes errors into onCompleted, where the null list triggers the failure
                        // toast.
                        onCompleted();
                    }

                    @Override
                    public void onCompleted() {
                        if (skins == null) {
                            Toast.makeText(activity, "皮肤列表获取失败", Toast.LENGTH_SHORT).show();
                        } else if (!activity.isFinishing()) {
                            showList(activity, skins);
                        }
                    }
                });
    }

    private static void showList(final Activity activity, final List<SkinDetailData> skins) {
        // One extra slot holds the default entry: two skins give three items, and which 2 picks
        // skins.get(1).
        String[] items = new String[skins.size() + 1];
        items[0] = "默认";
        for (int i = 0; i < skins.size(); i++) {
            items[i + 1] = skins.get(i).getName();
        }
        // The download and load callbacks use the application context, so they do not hold on to
        // the activity.
        final Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity).setTitle("皮肤").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    SkinManager.getInstance().restoreDefaultTheme();
                    return;
                }
                final SkinDetailData skin = skins.get(which - 1);
                DownloadService.startDownload(context, new DownloadService.DownloadTask(skin.getUrl())
                        .setSaveDir(SkinManageHelper.getSkinDir(context))
                        .setTitle(skin.getName() + "皮肤")
                        .setValidator(SkinManageHelper.SKIN_VALIDATOR)
                        .setListener(new DownloadService.DownloadListener() {
                            @Override
                            public void onDownloaded(File file) {
                                SkinManager.getInstance().load(file.getAbsolutePath(), new SkinManager.LoadListener() {
                                    @Override
                                    public void onLoaded(boolean success) {
                                        // A failed load shows nothing.
                                        if (success) {
                                            Toast.makeText(context, "已换上" + skin.getName() + "皮肤", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }));
            }
        }).show();
    }
}
