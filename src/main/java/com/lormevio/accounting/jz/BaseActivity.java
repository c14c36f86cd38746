package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StatusBarUtil;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's screens: collects Rx subscriptions and cancels them on destroy, shows toasts
 * and one loading dialog, sets up the toolbar and the status bar, and keeps the list of open
 * screens for getTopActivity and finishActivities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Open screens, oldest first.
     */
    private static final List<Activity> activities = new ArrayList<>();

    protected Logger log = new Logger(getClass().getSimpleName());
    protected Logger logger = log;

    private CompositeSubscription subscriptions;
    private ProgressDialog loadingDialog;
    private boolean dialogCancelable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
        if (isStatusBarTranslucent()) {
            StatusBarUtil.setup(this);
        }
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * The topmost open screen, or null when none is open.
     */
    public static Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Finishes every open screen of the given class when all is true, otherwise only the topmost
     * one.
     */
    public static void finishActivities(Class<? extends Activity> clazz, boolean all) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == clazz) {
                activity.finish();
                if (!all) {
                    return;
                }
            }
        }
    }

    protected void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    public Context getContext() {
        return this;
    }

    /** The amount typed in a money field: 0 when it is empty or a lone ".", which the screens refuse as no amount. */
    static double moneyOf(EditText field) {
        String text = field.getText().toString().trim();
        return TextUtils.isEmpty(text) || ".".equals(text) ? 0 : Double.parseDouble(text);
    }

    /**
     * Loads the current user's fund accounts into accounts and their names into each spinner, then
     * runs then, if one is given.
     */
    void loadAccounts(final List<FundAccount> accounts, final Runnable then, final Spinner... views) {
        addSubscription(RepositoryProvider.getInstance().getFundAccountDao()
                .loadFundAccounts(this, JZApp.getCurrentUser())
                .compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> list) {
                        accounts.addAll(list);
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : list) {
                            names.add(account.getAccountName());
                        }
                        for (Spinner view : views) {
                            view.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names));
                        }
                        if (then != null) {
                            then.run();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("load fund accounts failed", throwable);
                    }
                }));
    }

    /**
     * Runs a write; once at least rows rows were written it posts the events and finishes, else it
     * shows the failure.
     */
    void saved(Observable<Integer> write, final int rows, final String failure, final Object... events) {
        addSubscription(write.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer written) {
                        if (written >= rows) {
                            for (Object event : events) {
                                JZApp.getEBus().post(event);
                            }
                            finish();
                        } else {
                            showToast(failure);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log(failure, throwable);
                        showToast(failure);
                    }
                }));
    }

    /** Shows the calendar's day on the screen's tv_date row. */
    void showDate(Calendar date) {
        ((TextView) findViewById(R.id.tv_date)).setText(
                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date.getTime()));
    }

    /** Lets the user pick another day for the calendar, then shows it on tv_date. */
    void pickDate(final Calendar date) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                date.set(year, month, dayOfMonth);
                showDate(date);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("加载中...");
        }
        loadingDialog.setCancelable(dialogCancelable);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setDialogCancelable(boolean cancelable) {
        dialogCancelable = cancelable;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    public void showDialog() {
        showLoadingDialog();
    }

    public void dismissDialog() {
        dismissLoadingDialog();
    }

    public void showProgress() {
        showLoadingDialog();
    }

    public void hideProgress() {
        dismissLoadingDialog();
    }

    /**
     * Sets the toolbar as the action bar; the up arrow goes back when isNavigationEnabled, and the
     * title shows when isTitleVisible.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(isTitleVisible());
            bar.setDisplayHomeAsUpEnabled(isNavigationEnabled());
        }
        if (toolbar != null && isNavigationEnabled()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected boolean isNavigationEnabled() {
        return true;
    }

    protected boolean isTitleVisible() {
        return true;
    }

    /**
     * Whether this screen draws under a see-through status bar.
     */
    protected boolean isStatusBarEnabled() {
        return false;
    }

    public boolean isStatusBarTranslucent() {
        return isStatusBarEnabled() && Build.VERSION.SDK_INT >= 19;
    }

    boolean isImmersiveStatusBar() {
        return isStatusBarTranslucent();
    }
}
