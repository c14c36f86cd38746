/*
 * Hosts the login, registration and password-reset flow as a stack of fragments in one container.
 * It adds LoginNewFragment only after the header is laid out, so the container height can be
 * computed first. A root-view layout listener records the soft keyboard height, and scrollRootView
 * uses it to bring a field into view. checkPhone asks the server about a number and, by result
 * code, opens PhoneLoginFragment or calls requestImgCode, which requests an SMS code and then
 * pushes RegisterNewFragment or posts an SmsCodeEvent on the event bus. Fragments move through
 * pushFragment and popFragment, and the back key pops the stack before it closes the activity.
 */
package com.lormevio.accounting.jz;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.SmsCodeEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StatusBarUtil;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public class LoginsActivity extends BaseActivity {

    /**
     * Intent extra keys; initViews reads the phone and type, while EXTRA_PENDING_URI is only
     * written here, by newPendingUriIntent.
     */
    public static final String EXTRA_USER_PHONE = "param_user_phone";
    public static final String EXTRA_PENDING_URI = "PARAM_PENDING_URI";
    public static final String EXTRA_TYPE = "PARAM_TYPE";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetained {
    }

    /**
     * Page types carried in EXTRA_TYPE; TYPE_PHONE is the default when the extra is absent, and
     * requestImgCode picks a different SMS type only for TYPE_RESET.
     */
    public static final int TYPE_PHONE = 0;
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_RESET = 2;

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";

    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_SIGN_TYPE = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_CUSER_ID = "cuserid";

    /**
     * Read from the launching intent in initViews; requestImgCode has a parameter of the same name
     * that shadows it, so checkPhone passes this field in explicitly.
     */
    private int pageType;


    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Installs the toolbar through the delegate and then styles it: no inset before the title
        // next to the navigation icon, a white app-name title and a white back arrow.
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle(getResources().getString(R.string.app_name));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            Drawable up = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            if (up != null) {
                // mutate gives this drawable its own state, so the white color filter does not
                // tint other drawables loaded from the same resource.
                up = up.mutate();
                up.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(up);
            }
        }

    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected boolean isStatusBarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginHelper.dialog = null;
        // removeOnGlobalLayoutListener exists only from API 16, hence the version check before the
        // keyboard listener is detached.
        if (layoutListener != null && Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        StatusBarUtil.setup(this);
        // initViews and setupKeyboardListener both look up views, so they must run after
        // setContentView has inflated the layout.
        initViews();
        setupKeyboardListener();
    }

    private View rootView;

    /**
     * Minimum gap in milliseconds between two onKeyboardShown callbacks, because global layout
     * fires repeatedly while the keyboard stays open.
     */
    private static final long KEY_BOARD_INTERVAL = 300;

    private void setupKeyboardListener() {
        rootView = findViewById(R.id.logins_rootview);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // The visible frame ends above the keyboard, so root height minus its bottom is
                // the hidden height; more than a third of the screen counts as a keyboard.
                // Example: height 1920 and r.bottom 1100 give 820, which is above 640, so the
                // keyboard is treated as shown.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight / 3) {
                    // Stored for calculateScrollOffset even when no listener is set.
                    keyboardHeight = keypadHeight;
                    if (keyboardListener != null) {
                        long now = System.currentTimeMillis();
                        // A layout within 300 ms of the last notification is ignored; the initial
                        // lastKeyboardTime of -1 lets the first one through.
                        if (now - lastKeyboardTime > KEY_BOARD_INTERVAL) {
                            keyboardListener.onKeyboardShown();
                            lastKeyboardTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public interface KeyboardListener {
        void onKeyboardShown();
    }

    private KeyboardListener keyboardListener;
    /**
     * Last detected keyboard height in pixels; it stays 0 until a keyboard is seen and is not
     * reset when the keyboard hides.
     */
    private int keyboardHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private long lastKeyboardTime = -1;

    private ScrollView scrollView;


    private void initViews() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isImmersiveStatusBar()) {
            // With an immersive status bar the toolbar is drawn under it, so the top padding
            // equals the status bar height.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        pageType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_PHONE);
        final String phone = getIntent().getStringExtra(EXTRA_USER_PHONE);


        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final View headerView = findViewById(R.id.header_view);
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layouts neither resize the container
                // again nor add a second fragment.
                headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int headerHeight = headerView.getMeasuredHeight();
                int toolbarHeight = toolbar.getHeight();
                View fragmentContainer = findViewById(R.id.fragment_container);
                ViewGroup.LayoutParams lp = fragmentContainer.getLayoutParams();
                // The container gets the screen height left after header and toolbar, e.g. 1920 -
                // 600 - 168 = 1152 pixels.
                lp.height = screenHeight - headerHeight - toolbarHeight;
                fragmentContainer.setLayoutParams(lp);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                LoginNewFragment loginFragment = LoginNewFragment.newInstance(phone, pageType);
                // The first fragment is added without a back stack entry, so pressing back from it
                // finishes the activity.
                ft.add(R.id.fragment_container, loginFragment, LoginNewFragment.class.getName());
                ft.commit();
            }
        });
    }

    /**
     * Scrolls the scroll view so the given view comes out from behind the keyboard. Views already
     * above the keyboard and views whose bottom is in the upper half of the screen are left alone.
     * The scroll runs after a 100 ms timer whose subscription is tracked by addSubscription.
     */
    public void scrollRootView(final View view) {
        final int scrollOffset = calculateScrollOffset(view);
        if (scrollView != null && scrollOffset > 0) {
            if (!isInUpperHalf(view)) {
                addSubscription(Observable.timer(100L, TimeUnit.MILLISECONDS)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                scrollView.smoothScrollBy(0, scrollOffset);
                            }
                        }));
            }
        }
    }

    /**
     * Returns -1 when the view's bottom is inside the area above the keyboard. Otherwise it
     * returns the overlap minus the navigation bar height, raised by 20 percent. Example: screen
     * 1920, keyboard 800 and view bottom 1300 give visibleBottom 1120 and overlap 180; with a 100
     * pixel bar, (180 - 100) * 1.2 = 96. An overlap no larger than the bar gives 0 or less, and
     * scrollRootView then does not scroll.
     */
    private int calculateScrollOffset(final View view) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        int viewBottom = loc[1] + view.getHeight();
        int visibleBottom = screenHeight - keyboardHeight;
        if (visibleBottom >= viewBottom) {
            return -1;
        }
        return (int) ((viewBottom - visibleBottom - AppUtils.getNavigationBarHeight(getContext())) * 1.2f);
    }

    /**
     * True when the view's bottom edge, in screen coordinates, is above the middle of the screen.
     */
    private boolean isInUpperHalf(final View view) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        int viewBottom = loc[1] + view.getHeight();
        return viewBottom < screenHeight / 2;
    }


    /**
     * Replaces the current fragment and records the step on the back stack, so popFragment or the
     * back key restores the previous one; the tag is the fragment's class name.
     */
    public void pushFragment(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Fetched lazily on the first popFragment call and reused afterwards.
     */
    private FragmentManager fragmentManager;

    public void popFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack();
    }

    /**
     * 检查手机号是否注册
     *
     * @param phoneNum 手机号
     */
    public void checkPhone(final String phoneNum) {
        // The progress dialog is closed in onCompleted or onError; errors are only logged, with no
        // toast.
        showDialog();
        addSubscription(JZApp.getJzNetApi().checkPhoneExists(phoneNum)
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {
                        dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissDialog();
                        LoginsActivity.this.log.d("checkPhone failed! ", e);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        // Code 0 starts the SMS request with needInput true, which leads to
                        // RegisterNewFragment; code 1 opens PhoneLoginFragment for the number; any
                        // other code shows the server message.
                        if (response.getCode() == 0) {
                            requestImgCode(phoneNum, pageType, null, true);
                        } else if (response.getCode() == 1) {
                            PhoneLoginFragment fragment = PhoneLoginFragment.newInstance(phoneNum);
                            pushFragment(fragment);
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }));
    }

    /**
     * 获取图形验证码
     *
     * @param phoneNum        手机号
     * @param pageType        页面类型，登录页面，注册页面，找回密码页面
     * @param imgVerification 图形验证码
     * @param needInput       是否需要跳转到注册界面
     */
    public void requestImgCode(final String phoneNum,
                               int pageType,
                               String imgVerification,
                               final boolean needInput) {
        long timestamp = System.currentTimeMillis();
        // The SMS type is "14" for the reset page and "13" for every other page type.
        String smsType = pageType == LoginsActivity.TYPE_RESET ? "14" : "13";
        // The signature covers the phone number and the same timestamp sent with the request,
        // followed by a fixed suffix.
        String sign = AppUtils.hash(phoneNum + timestamp + "YOUR_SIGN_SALT", false);
        // This request shows no dialog of its own, and on error it only logs.
        addSubscription(JZApp.getJzNetApi().sendSms(phoneNum, smsType, "0", timestamp, sign, imgVerification)
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<ImageData>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoginsActivity.this.log.d("getImgCode failed! ", e);
                    }

                    @Override
                    public void onNext(ApiResponse<ImageData> response) {
                        // Code 1 means the SMS was sent: it opens registration without an image,
                        // or tells an already open screen through SmsCodeEvent(0, null).
                        if (response.getCode() == 1) {
                            if (needInput) {
                                RegisterNewFragment fragment = RegisterNewFragment.newInstance(phoneNum, null);
                                pushFragment(fragment);
                            } else {
                                JZApp.getEBus().post(new SmsCodeEvent(0, null));
                            }
                            showToast("发送验证码成功");
                        } else if (response.getCode() == 2) {
                            ImageData data = response.getData();
                            String image = null;
                            if (data != null) {
                                image = data.getImage();
                            }
                            if (needInput) {
                                RegisterNewFragment fragment = RegisterNewFragment.newInstance(phoneNum, image);
                                pushFragment(fragment);
                            } else {
                                JZApp.getEBus().post(new SmsCodeEvent(1, image));
                            }
                        } else if (response.getCode() == 4) {
                            // Code 4 opens registration only when needInput is set and otherwise
                            // does nothing.
                            if (needInput) {
                                RegisterNewFragment fragment = RegisterNewFragment.newInstance(phoneNum, null);
                                pushFragment(fragment);
                            }
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Back first unwinds fragments pushed with pushFragment and only closes the activity once
        // the stack is empty.
        if (fm.getBackStackEntryCount() > 0) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * userPhone may be null; initViews then gives LoginNewFragment a null phone.
     */
    public static Intent newPhoneIntent(Context context, @Nullable String userPhone, int type) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_USER_PHONE, userPhone);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    public static Intent newPendingUriIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, LoginsActivity.class);
        // Only the URI is put in, so the activity opens as TYPE_PHONE with no phone number.
        intent.putExtra(EXTRA_PENDING_URI, uri);
        return intent;
    }

    public int getPageType() {
        return pageType;
    }
}
