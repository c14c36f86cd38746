/*
 * Lets the logged-in user choose whether to merge data from the device's not-logged-in account.
 * Merging starts SyncService and shows a loading dialog until a MergeResultEvent arrives on the
 * main thread. That event leaves a single button to close the screen. Declining records the
 * offline sync version through UserAccountMergeHelper and closes at once.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMergeHelper;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * Offered after a sync of the logged-in user when the device's not-logged-in user has newer data:
 * merges it into the logged-in user (SyncService), or leaves it, and shows the result.
 */
public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_data);
        hintView = (TextView) findViewById(R.id.merge_hint);
        findViewById(R.id.merge_ok).setOnClickListener(this);
        findViewById(R.id.merge_cancel).setOnClickListener(this);
        // The subscription is made in onCreate, before a merge can be started, so the result event
        // cannot arrive unheard.
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(MergeResultEvent.class)
                .subscribe(new Action1<MergeResultEvent>() {
                    @Override
                    public void call(MergeResultEvent event) {
                        dismissLoadingDialog();
                        hintView.setText(event.success ? "合并成功" : "合并失败");
                        showToast(event.success ? "合并成功" : "合并失败");
                        // After a result, merge_ok is gone and the relabelled merge_cancel is the
                        // only way out. Pressing it still runs the cancel branch below, so the
                        // offline sync version is updated after a merge too.
                        findViewById(R.id.merge_ok).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.merge_cancel)).setText("完成");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_ok:
                showLoadingDialog();
                SyncService.startMergeNoLoginUserDataDefault(this, JZApp.getCurrentUser().getUserId());
                break;
            case R.id.merge_cancel:
                // Not merged now: the data up to now is no longer offered.
                UserAccountMergeHelper.updateOffLineSyncVer(this, JZApp.getCurrentUser())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                log.error("updateOffLineSyncVer failed", e);
                            }

                            @Override
                            public void onNext(Integer integer) {
                            }
                        });
                finish();
                break;
        }
    }
}
