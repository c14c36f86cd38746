/*
 * Serves as the second page of both register and reset, fed by the phone and an optional captcha
 * image in its arguments. If an image came in, the captcha dialog opens first; otherwise the code
 * counts as sent and the resend countdown starts. Each SmsCodeEvent on the bus repeats that choice
 * for later resends. Submit sends either the reset request or the register request, and on success
 * logs in with the typed password through LoginHelper.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.SmsCodeEvent;
import com.lormevio.accounting.net.ApiResponse;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * SMS code and password of a new account, or the new password of a reset (LoginsActivity
 * TYPE_RESET). The code was requested by the page before; with a captcha image the code waits for
 * the captcha. On success the phone logs in with the password.
 */
public class RegisterNewFragment extends BaseFragment {

    private static final String ARG_PHONE = "ARG_PHONE";
    private static final String ARG_IMAGE = "ARG_IMAGE";

    /**
     * These are fields, not locals, because showCaptcha runs outside onViewCreated and passes them
     * to LoginHelper.
     */
    private TextView btnSendCode;
    private EditText etCode;

    public static RegisterNewFragment newInstance(String phone, @Nullable String captchaBase64) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_IMAGE, captchaBase64);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LoginsActivity activity = (LoginsActivity) getActivity();
        final String phone = getArguments().getString(ARG_PHONE);
        // Read from the host activity rather than the arguments, so LoginsActivity must already
        // know its page type when this view is created.
        final boolean reset = activity.getPageType() == LoginsActivity.TYPE_RESET;
        ((TextView) view.findViewById(R.id.tv_phone)).setText(phone);
        etCode = (EditText) view.findViewById(R.id.et_code);
        final EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        btnSendCode = (TextView) view.findViewById(R.id.btn_send_code);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend goes through the same activity request as the first page, and its
                // answer comes back as the SmsCodeEvent handled below.
                activity.requestImgCode(phone, activity.getPageType(), null, false);
            }
        });
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(SmsCodeEvent.class).subscribe(new Action1<SmsCodeEvent>() {
            @Override
            public void call(SmsCodeEvent event) {
                // Type 0 starts the countdown; any other type opens the captcha, and only then is
                // event.img used.
                if (event.type == 0) {
                    LoginHelper.startCountdown(activity, btnSendCode, etCode);
                } else {
                    showCaptcha(activity, phone, reset, event.img);
                }
            }
        }));
        String image = getArguments().getString(ARG_IMAGE);
        if (image != null) {
            showCaptcha(activity, phone, reset, image);
        } else {
            LoginHelper.startCountdown(activity, btnSendCode, etCode);
        }
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                final String pwd = etPwd.getText().toString();
                // The code is checked before the password, so when both are empty only the code
                // toast shows.
                if (TextUtils.isEmpty(code)) {
                    activity.showToast("请输入验证码");
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    activity.showToast("请输入密码");
                    return;
                }
                Observable<ApiResponse> request;
                if (reset) {
                    request = JZApp.getJzNetApi().forgetPassword(phone, code, pwd, "14");
                } else {
                    HashMap<String, String> form = new HashMap<>();
                    form.put("cmobileNo", phone);
                    form.put("yzm", code);
                    form.put("pwd", pwd);
                    // The current user's id goes into the form as cuserid, so the register request
                    // names the user already on this device.
                    form.put("cuserid", JZApp.getCurrentUser().getUserId());
                    request = (Observable) JZApp.getJzNetApi().mobileRegister(form);
                }
                // The loading dialog is dismissed in both onNext and onError; onCompleted does
                // nothing.
                activity.showLoadingDialog();
                addSubscription(request.compose(JZApp.<ApiResponse>workerIOThreadChange()).subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onNext(ApiResponse response) {
                        activity.dismissLoadingDialog();
                        if (response.isSuccess()) {
                            // Login uses the same pwd just sent, and reset is passed on as the
                            // last flag.
                            LoginHelper.login(activity, pwd, phone, false, reset);
                        } else {
                            // A failed response shows the server's own description.
                            activity.showToast(response.getDesc());
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.dismissLoadingDialog();
                        activity.showToast("请求数据失败!");
                    }
                }));
            }
        });
    }

    /**
     * The captcha dialog sends the code request again with the typed captcha; a reset's request
     * goes out under the reset SMS type.
     */
    private void showCaptcha(BaseActivity activity, String phone, boolean reset, String image) {
        // Only the reset case writes smsType; the register case leaves whatever LoginHelper
        // already holds.
        if (reset) {
            LoginHelper.smsType = "14";
        }
        LoginHelper.showImgCodeDialog(activity, image, phone, btnSendCode, etCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LoginHelper keeps static state, such as the smsType written in showCaptcha, that
        // outlives this fragment, so clearState is called when the fragment is destroyed.
        LoginHelper.clearState();
    }
}
