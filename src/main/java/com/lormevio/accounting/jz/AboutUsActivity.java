/*
 * Fetches the about-us text from the server using the app id and access token, and shows it with
 * the service telephone and e-mail appended. A transport error and a failed or empty response each
 * end in a toast and leave the text as it was. The request is registered through addSubscription.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.util.AppUtils;

import rx.Subscriber;

/**
 * About us: the text, telephone and e-mail the server gives.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final TextView content = (TextView) findViewById(R.id.about_us_content);
        addSubscription(JZApp.getJzNetApi().getAboutUs(AppUtils.getAppId(this), AppUtils.getAccessToken(this))
                .compose(JZApp.<ApiResponse<AboutUsData>>workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<AboutUsData>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.d("getAboutUs failed!", e);
                        // A transport error shows a fixed no-network message instead of the
                        // server's text.
                        showToast(R.string.network_not_connected);
                    }

                    @Override
                    public void onNext(ApiResponse<AboutUsData> response) {
                        AboutUsData data = response.getData();
                        // If the response reports failure or has no data, the server's desc is
                        // shown as a toast and the content view keeps its layout text.
                        if (!response.isSuccess() || data == null) {
                            showToast(response.getDesc());
                            return;
                        }
                        // The result is the content, a blank line, then one line for the telephone
                        // and one for the e-mail. String concatenation prints a null field as
                        // "null".
                        content.setText(data.getContent() + "\n\n客服电话：" + data.getTelephone() + "\n邮箱：" + data.getEmail());
                    }
                }));
    }
}
