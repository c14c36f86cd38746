/*
 * Handles the phone-number login flow: requesting SMS codes with an optional image captcha, a
 * 60-second resend countdown, a signed login request, saving the returned user and navigating on,
 * and binding a mobile number afterwards. getImgCode, showImgCodeDialog and refreshImgCode loop
 * through one shared static dialog until the server accepts a code, and then startCountdown takes
 * over the send button. login builds a signed form, sends it, and hands the result to
 * saveLoginData, which calls updateUserAndNavigate once the user data has been stored. The static
 * dialog and wakeLock hold state across these calls, and clearState releases both.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.UserLoginStateEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.net.data.SyncResponse;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Base64Utils;
import com.lormevio.push.util.PushUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so the dialog, wake lock and smsType are shared by every activity that
 * uses this class.
 */
public class LoginHelper {
    /**
     * Sent as a form field and also placed inside the string that login signs.
     */
    private final static String MERCHANT_ACCT_ID = "YOUR_MERCHANT_ACCT_ID";
    /**
     * Never sent on its own: login appends it to the signed string as key=..., so it only affects
     * the MD5 digest.
     */
    private final static String MERCHANT_KEY = "YOUR_MERCHANT_KEY";

    private final static String KEY_MERCHANT_ACCT_ID = "merchantacctId", KEY_SIGN_TYPE = "signType", SIGN_TYPE_VALUE = "1";

    private final static String KEY_MOBILE_NO = "mobileNo", KEY_PWD = "pwd";

    private final static String KEY_SIGN_MSG = "signMsg";

    private final static String KEY_CUSER_ID = "cuserid", KEY_SOURCE = "source";

    private static PowerManager.WakeLock wakeLock;

    /**
     * Sent as the SMS type by getImgCode and set back to "13" when each request ends, whether it
     * succeeds or fails. A different value set beforehand therefore applies to one request only.
     */
    public static String smsType = "13";

    /**
     * The captcha dialog shared by showImgCodeDialog, refreshImgCode, startCountdown and
     * clearState. It is null when no dialog has been built or after one has been closed.
     */
    public static Dialog dialog;

    /**
     * imgCode is null on the first request. When the user answers a captcha, the dialog's send
     * button calls this method again with the typed text.
     */
    public static void getImgCode(final BaseActivity activity, final String mobileNo, @Nullable final String imgCode, final TextView btnSendCode, final EditText etCode) {
        final long ts = System.currentTimeMillis();
        // The digest covers the number, the timestamp and a fixed salt. ts is sent along with it
        // so the server can compute the same value.
        String md5 = AppUtils.md5(mobileNo + ts + "YOUR_SMS_SIGN_SALT", false);
        Observable<ApiResponse<ImageData>> request = JZApp.getJzNetApi().sendSms(mobileNo, smsType, "0", ts, md5, imgCode);
        activity.addSubscription(request.compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<ImageData>>() {
                    @Override
                    public void onStart() {
                        activity.showLoadingDialog();
                    }

                    @Override
                    public void onNext(ApiResponse<ImageData> imageDataApiResponse) {
                        // Code 1 means the SMS was sent, code 2 means a captcha image must be
                        // solved first, and any other code is reported through its description.
                        if (imageDataApiResponse.getCode() == 1) {
                            // Starting the countdown also closes any open captcha dialog, so the
                            // next lines only clear anything still left over.
                            startCountdown(activity, btnSendCode, etCode);
                            activity.showToast("发送验证码成功");
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        } else if (imageDataApiResponse.getCode() == 2) {// 需要输入验证码
                            // A missing result or image still opens the dialog, just without a
                            // picture, and the user can press refresh to load one.
                            ImageData imageData = imageDataApiResponse.getResult();
                            String code = imageData != null ? imageData.getImage() : null;
                            showImgCodeDialog(activity, code, mobileNo, btnSendCode, etCode);
                        } else {
                            activity.showToast(imageDataApiResponse.getDesc());
                            // A fresh image is fetched only when a captcha was actually submitted,
                            // because the old image cannot be used again after a wrong answer.
                            if (!TextUtils.isEmpty(imgCode)) {
                                refreshImgCode(activity, mobileNo);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.log.d("getImgCode failed! ", e);

                        activity.showToast("请求数据失败!");

                        activity.dismissLoadingDialog();
                        smsType = "13";
                    }

                    @Override
                    public void onCompleted() {
                        activity.dismissLoadingDialog();
                        smsType = "13";
                    }
                }));
    }

    /**
     * Replaces the shared dialog each time it is called. Its refresh and send buttons capture
     * mobileNo and the caller's views, so later attempts return to the same countdown button and
     * code field.
     */
    public static void showImgCodeDialog(final BaseActivity activity, String imgBase64, final String mobileNo, final TextView btnSendCode, final EditText etCode) {
        // A dialog still open from the last attempt is closed before the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_img_code);
        dialog.setCanceledOnTouchOutside(false);

        final EditText codeText = (EditText) dialog.findViewById(R.id.et_code);
        // Clears any text carried in by the layout, so the user always starts with an empty field.
        codeText.setText(null);
        // With no image data, or if decoding gives null, the dialog opens with an empty image.
        byte[] imageBytes = imgBase64 == null ? null : Base64Utils.decode(imgBase64.getBytes());
        if (imageBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_code);
            imageView.setImageBitmap(bitmap);
        }

        View refreshView = dialog.findViewById(R.id.btn_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImgCode(activity, mobileNo);
            }
        });
        View btnSend = dialog.findViewById(R.id.btn_send_code);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeText.getText().toString();
                // An empty entry is rejected here. Otherwise the same request is sent again, now
                // with the captcha answer.
                if (TextUtils.isEmpty(code)) {
                    activity.showToast("请输入验证码");
                } else {
                    getImgCode(activity, mobileNo, code, btnSendCode, etCode);
                }
            }
        });
        // The dialog is shown through the default UI handler's queue instead of being shown
        // directly from this call.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * The button stays unclickable for 60 ticks. A partial wake lock is held so the CPU keeps
     * running the timer while the screen is off.
     */
    public static void startCountdown(final BaseActivity activity, final TextView button, final EditText etCode) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // The lock is stored in the static field and released in onCompleted, onError or
        // clearState, whichever runs first.
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, activity.getClass().getName());
        wakeLock.acquire();
        // The code field is cleared so an old code is not submitted with the new SMS.
        etCode.setText(null);
        button.setClickable(false);
        // interval starts at once and emits 0, 1, 2 and so on, one per second. The map turns tick
        // n into 59 - n, so tick 0 shows 59s and tick 59 shows 0s. take(60) then completes the
        // stream, which re-enables the button.
        activity.addSubscription(Observable.interval(0L, 1L, TimeUnit.SECONDS).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                return 60 - aLong.intValue() - 1;
            }
        }).take(60).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onNext(Integer remain) {
                // remain counts down from 59 to 0.
                button.setText(remain + "s后重新获取");
            }

            @Override
            public void onCompleted() {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
                button.setClickable(true);
                button.setText("重新获取");
            }

            // On error the wake lock is released, but the button is left unclickable with its last
            // countdown text.
            @Override
            public void onError(Throwable e) {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }));
    }

    /**
     * Expects the shared dialog to have been built already by showImgCodeDialog, because the new
     * image is drawn into its image view and the dialog is shown again if it is hidden.
     */
    public static void refreshImgCode(final BaseActivity activity, String mobileNoOrEmail) {
        Observable<ApiResponse<ImageData>> request = JZApp.getJzNetApi().getImgYzm(mobileNoOrEmail);
        activity.addSubscription(request.compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<ImageData>>() {
                    @Override
                    public void onNext(ApiResponse<ImageData> imageDataApiResponse) {
                        // A success with no image still re-shows the dialog. A failure only shows
                        // the server's description.
                        if (imageDataApiResponse.isSuccess() && imageDataApiResponse.getResult() != null) {
                            if (imageDataApiResponse.getResult() != null && imageDataApiResponse.getResult().getImage() != null) {
                                byte[] imageBytes = Base64Utils.decode(imageDataApiResponse.getResult().getImage().getBytes());
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_code);
                                imageView.setImageBitmap(bitmap);
                            }
                            if (!dialog.isShowing())
                                dialog.show();
                        } else {
                            activity.showToast(imageDataApiResponse.getDesc());
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network errors are only logged, and the dialog keeps its old image.
                        activity.log.d("refresh imgcode failed ", e);
                    }
                }));
    }

    /**
     * Drops the dialog whether or not it is showing, and releases a held countdown wake lock. This
     * lets an owning screen clean up when it goes away.
     */
    public static void clearState() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * needMerge and resetPass are not sent to the server. They are passed on to saveLoginData and
     * updateUserAndNavigate.
     */
    public static void login(final BaseActivity activity, String password, String mobileNo, final boolean needMerge, final boolean resetPass) {
        // Builds the signing string in a fixed field order, for example
        // signType=1&merchantacctId=A&mobileNo=M&pwd=P. The server must rebuild exactly this order
        // for the digest to match.
        String fields = KEY_SIGN_TYPE +
                "=" +
                SIGN_TYPE_VALUE +
                "&" +
                KEY_MERCHANT_ACCT_ID +
                "=" +
                MERCHANT_ACCT_ID +
                "&" +
                KEY_MOBILE_NO +
                "=" +
                mobileNo +
                "&" +
                KEY_PWD +
                "=" +
                password;

        // Appending &key=K and hashing the result makes signMsg. Fields added afterwards (cuserid,
        // source and the device info) are not covered by the signature.
        String signMsg = fields +
                "&key=" +
                MERCHANT_KEY;
        String md5 = AppUtils.md5(signMsg, true);

        Map<String, String> form = new HashMap<>();
        form.put(KEY_SIGN_TYPE, SIGN_TYPE_VALUE);
        form.put(KEY_MERCHANT_ACCT_ID, MERCHANT_ACCT_ID);
        form.put(KEY_MOBILE_NO, mobileNo);
        form.put(KEY_PWD, password);
        form.put(KEY_SIGN_MSG, md5);
        // cuserid is the id of the user active before this login, read from JZApp.
        form.put(KEY_CUSER_ID, JZApp.getCurrentUser().getUserId());
        form.put(KEY_SOURCE, AppUtils.getSource(activity.getApplicationContext()));

        activity.showLoadingDialog();
        // Stops the user from dismissing the loading dialog while the login, save and navigation
        // steps are still running.
        activity.setDialogCancelable(false);
        Observable<ApiResponse<SyncResponse>> observable = JZApp.getJzNetApi().login(addDeviceInfo(activity, form));
        activity.addSubscription(observable.compose(JZApp.workerIOThreadChange()).subscribe(new Subscriber<ApiResponse<SyncResponse>>() {
            @Override
            public void onNext(ApiResponse<SyncResponse> syncResponseApiResponse) {
                // On success the loading dialog is left up. onCompleted dismisses it, and
                // updateUserAndNavigate dismisses it again when the local user has been loaded.
                if (syncResponseApiResponse.isSuccess()) {// success
                    saveLoginData(activity, syncResponseApiResponse.getResult(), "mobile", null, needMerge, resetPass);
                } else {
                    activity.log.d("login failed!->" + syncResponseApiResponse);
                    activity.showToast("登录出错，" + syncResponseApiResponse);
                }
            }

            @Override
            public void onError(Throwable e) {
                activity.log.d("login failed!", e);
                Toast.makeText(activity.getContext(), "登录失败,result=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                activity.dismissLoadingDialog();
            }

            @Override
            public void onCompleted() {
                activity.dismissLoadingDialog();
            }
        }));
    }

    /**
     * Adds device fields to the given map and returns that same map, so login can pass the call
     * straight to the API.
     */
    public static Map<String, String> addDeviceInfo(BaseActivity activity, Map<String, String> form) {
        form.put("cmodel", Build.MODEL);
        form.put("cphoneos", "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY);
        form.put("cphonebrand", Build.BRAND);
        String str;
        // The two push registration ids and the IMEI are added only when they are non-empty, so on
        // a device without them those keys are simply absent.
        if (!TextUtils.isEmpty((str = PushUtils.getGetuiClientId(activity.getContext())))) {
            form.put("cgetuiid", str);
        }

        if (!TextUtils.isEmpty((str = PushUtils.getXiaomiRegId(activity.getContext())))) {
            form.put("cxmid", str);
        }
        if (!TextUtils.isEmpty((str = AppUtils.getImei(activity)))) {
            form.put("cimei", str);
        }
        // The resolution is recorded as width*height of the default display, for example
        // 1080*1920.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        form.put("cres", point.x + "*" + point.y);

        return form;
    }

    /**
     * The app id and access token are written to preferences before the user is checked. They
     * therefore stay stored even when the response is then rejected as invalid.
     */
    protected static void saveLoginData(final BaseActivity activity, SyncResponse syncResponse, final String loginType, final String openId, boolean needMerge, final boolean resetPass) {
        AppUtils.setPreference(activity, "appId", syncResponse.getAppId());
        AppUtils.setPreference(activity, "accessToken", syncResponse.getAccessToken());

        final User user = syncResponse.getUser();

        // A user is accepted if it has at least one of a mobile number or a nickname. A null user,
        // or one with both empty, stops the flow with an error toast.
        if (user == null || (TextUtils.isEmpty(user.getMobileNo())
                && TextUtils.isEmpty(user.getNickName()))) {
            activity.showToast("服务数据出错!");
            return;
        }

        // needMerge goes to the repository's saveUserData. Its Boolean result decides whether
        // navigation happens.
        RepositoryProvider.getInstance().getBaseRepository().saveUserData(activity, user, syncResponse, needMerge)
                .compose(JZApp.workerThreadChange()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                // false from uploadUserData is reported as a data conflict, and no navigation
                // follows.
                if (success) {
                    updateUserAndNavigate(activity, user, loginType, openId, resetPass);
                } else {
                    activity.showToast("登录失败, 数据冲突");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A save error only shows a toast, so the user stays on the login screen.
                activity.showToast("保存出错");
            }
        });
    }

    /**
     * Loads the stored user by id and makes it the current user. onNext does the setup work and
     * onCompleted does the navigation, so navigation happens only after setup succeeds.
     */
    protected static void updateUserAndNavigate(final BaseActivity activity,
                                                final User user, final String loginType, final String openId, final boolean resetPass) {
        final Context context = activity.getApplicationContext();
        RepositoryProvider.getInstance().getUserService().getUserById(context, user.getUserId())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onNext(User mUser) {
                        JZApp.setCurrentUser(mUser);
                        UserLoginStateEvent loginStateEvent = new UserLoginStateEvent(JZApp.getCurrentUser());
                        // After a password reset, the event is not marked as coming from login,
                        // and the reminder to enable a gesture lock is skipped.
                        if (!resetPass) {
                            loginStateEvent.setFromLogin(true);
                            UserExtra userExtra = mUser.getUserExtra();
                            // The reminder flag is set only when the user has neither a gesture
                            // password nor a fingerprint password.
                            if (!userExtra.hasGesturePwd() && !userExtra.hasFingerPwd(activity))
                                AppUtils.setPreference(activity, "remindOpenGesture", true);
                        }
                        // The events are posted only after setCurrentUser, so listeners that read
                        // JZApp's current user see the new one.
                        JZApp.getEBus().post(loginStateEvent);
                        JZApp.getEBus().post(new ChargeRefreshEvent(mUser));
                        //触发同步
                        SyncService.startSync(context, true, mUser.getUserId());
                        //签名部分的数据
                        SignatureService.start(context);

                        GenerateDefaultUserData.upgradeV12FundAccountData(context);

                        // userId and SP_LAST_LOGIN_ID both record the new user. SP_LAST_LOGIN_TYPE
                        // records how they logged in, for example "mobile".
                        AppUtils.setPreference(context, "userId", mUser.getUserId());
                        AppUtils.setPreference(context, "SP_LAST_LOGIN_ID", mUser.getUserId());
                        AppUtils.setPreference(context, "SP_LAST_LOGIN_TYPE", loginType);

                        // For a mobile login with a known number, both the saved name and the
                        // saved open id become that number. Otherwise the real name and the passed
                        // openId are kept, and the openId may be null.
                        String nickname = mUser.getRealName();
                        String openIdToSave = openId;
                        if ("mobile".equals(loginType) && !TextUtils.isEmpty(mUser.getMobileNo())) {
                            openIdToSave = mUser.getMobileNo();
                            nickname = openIdToSave;
                        }

                        AppUtils.setPreference(context, "SP_LAST_LOGIN_NAME", nickname);
                        AppUtils.setPreference(context, "SP_LAST_LOGIN_OPEN_ID", openIdToSave);
                        AppUtils.setPreference(context, "SP_LAST_LOGIN_NUMBER", mUser.getMobileNo());
                    }

                    @Override
                    public void onCompleted() {
                        activity.dismissLoadingDialog();
                        // A pending URI passed to the login screen is given to JZApp so it can
                        // still be opened after navigation.
                        Uri uri = activity.getIntent().getParcelableExtra(LoginsActivity.EXTRA_PENDING_URI);
                        if (uri != null)
                            JZApp.setPendingUri(uri);

                        // This checks the user from the sync response, not the reloaded one. With
                        // no number the user is sent to bind a phone, and SP_BIND_JUMP tells
                        // bindMobile to continue to the main screen afterwards.
                        if (TextUtils.isEmpty(user.getMobileNo())) {// 用户未绑定
                            AppUtils.setPreference(context, "SP_BIND_JUMP", true);
                            Intent intent = new Intent(context, CheckBphoneActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        } else {// 用户已绑定手机
                            Intent intent;
                            // A password reset goes back to the settings screen. A normal login
                            // opens MainActivity on the account fragment and marks that it came
                            // from the login screen.
                            if (resetPass) {
                                activity.showToast("修改密码成功");
                                intent = new Intent(context, SetupMoreActivity.class);
                            } else {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("fragment", AccountFragment.class.getName());
                                intent.putExtra(LoginsActivity.class.getName(), true);

                            }

                            activity.startActivity(intent);
                            // finishActivities is given LockPwdActivity and true, once the next
                            // screen has been started.
                            BaseActivity.finishActivities(LockPwdActivity.class, true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.log.d("login updateuser failed ", e);
                        activity.dismissLoadingDialog();
                    }
                });
    }

    /**
     * imgCode may be null when no captcha is needed. The server call and the local save are
     * chained, so the local number changes only after the server accepts the binding.
     */
    public static void bindMobile(final BaseActivity activity,
                                  final String userId, final String mobile, String code, @Nullable String imgCode) {
        Observable<Void> observable = JZApp.getJzNetApi().bindCellPhone(userId, mobile, code, imgCode, "1")
                .flatMap(new Func1<ApiResponse, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(ApiResponse apiResponse) {
                        // The current user is changed in memory and then saved through the user
                        // service. Its completion is what reaches the subscriber below.
                        if (apiResponse.isSuccess()) {
                            User user = JZApp.getCurrentUser();
                            user.setMobileNo(mobile);
                            return RepositoryProvider.getInstance().getUserService().saveUser(activity, user);
                        } else {
                            // Throwing inside flatMap turns a server refusal into onError, which
                            // shows the server's description as the toast text.
                            throw new RuntimeException(apiResponse.getDesc());
                        }
                    }
                });
        activity.addSubscription(observable.compose(JZApp.workerIOThreadChange()).subscribe(new Subscriber<Void>() {
            @Override
            public void onStart() {
                activity.showLoadingDialog();
            }

            @Override
            public void onCompleted() {
                activity.dismissLoadingDialog();
            }

            @Override
            public void onError(Throwable e) {
                activity.showToast(e.getMessage());
                activity.dismissLoadingDialog();
            }

            @Override
            public void onNext(Void aVoid) {
                // The bound number becomes the last-login name and number, and the login type
                // changes to mobile.
                AppUtils.setPreference(activity, "SP_LAST_LOGIN_TYPE", "mobile");
                AppUtils.setPreference(activity, "SP_LAST_LOGIN_NAME", mobile);
                AppUtils.setPreference(activity, "SP_LAST_LOGIN_NUMBER", mobile);

                JZApp.getEBus().post(new UserLoginStateEvent(JZApp.getCurrentUser(), true));
                // The flag is set only by updateUserAndNavigate when a login had no number. It is
                // cleared here so that a later bind from settings goes back to SetupMoreActivity.
                if (AppUtils.getPreference(activity.getApplicationContext(), "SP_BIND_JUMP", false)) {
                    AppUtils.setPreference(activity.getApplicationContext(), "SP_BIND_JUMP", false);
                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    intent.putExtra("fragment", AccountFragment.class.getName());
                    intent.putExtra(LoginsActivity.class.getName(), true);
                    activity.startActivity(intent);
                    activity.finish();
                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                } else {
                    // A bind started outside the login flow returns to the settings screen, and
                    // the current screen is not finished.
                    activity.startActivity(new Intent(activity, SetupMoreActivity.class));
                }

            }
        }));
    }


}
