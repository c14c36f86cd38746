/*
 * Hosts the two tab fragments in one container and switches between them by hiding and showing.
 * Each fragment's class name is used as its tag, so a tab is created once and then reused.
 * onCreate and onNewIntent both route the optional "fragment" extra into showFragment. onResume
 * opens a link that JZApp holds while waiting for login. Skin checks also start here, one on the
 * main thread and one on an io worker.
 */
package com.lormevio.accounting.jz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lormevio.accounting.R;

import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * The main screen: the Fund tab and the account tab, with 记一笔 between them to record a charge. The
 * "fragment" extra names the tab's fragment class to show; without it the Fund tab shows.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TABS and TAB_IDS are parallel arrays: index i of one pairs with index i of the other, so
     * both must change together.
     */
    private static final String[] TABS = {FundFragment.class.getName(), AccountFragment.class.getName()};
    private static final int[] TAB_IDS = {R.id.tab_fund, R.id.tab_account};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SkinManageHelper.checkSkinUpdate();
        // This runs on an Rx io worker, off the main thread, and the worker is neither kept nor
        // unsubscribed.
        Schedulers.io().createWorker().schedule(new Action0() {
            @Override
            public void call() {
                SkinManageHelper.autoCheckAndUpdateDownloadedSkins();
            }
        });
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tab_record).setOnClickListener(this);
        String name = getIntent().getStringExtra("fragment");
        showFragment(name != null ? name : TABS[0]);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, not the intent that
        // first started the activity.
        setIntent(intent);
        String name = intent.getStringExtra("fragment");
        if (name != null) {
            showFragment(name);
        }
    }

    /**
     * Opens the link that waited for the login, if there is one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Uri uri = JZApp.getPendingUri();
        if (uri != null) {
            // The link is cleared before it is started, so it opens at most once even when no app
            // can handle it.
            JZApp.setPendingUri(null);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                log.d("open pending uri failed!", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The record button is not in TAB_IDS, so the loop below finds no match for it.
        if (v.getId() == R.id.tab_record) {
            startActivity(AddRecordActivity.createIntent(this, null));
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                showFragment(TABS[i]);
            }
        }
    }

    /**
     * Shows the named fragment and hides the others; the shown one gets the focus, which makes a
     * BaseStateFragment inflate its content, and then onInitData.
     */
    private void showFragment(String name) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment target = fm.findFragmentByTag(name);
        FragmentTransaction transaction = fm.beginTransaction();
        if (target == null) {
            target = Fragment.instantiate(this, name);
            transaction.add(R.id.main_content, target, name);
        }
        // Every fragment other than target is hidden rather than removed, so its state stays for
        // the next switch.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != target) {
                transaction.hide(fragment);
            }
        }
        // commitNow applies the add, hide and show at once, so the focus loop below already finds
        // target among getFragments.
        transaction.show(target).commitNow();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof BaseStateFragment) {
                ((BaseStateFragment) fragment).setNowHasFocus(fragment == target);
            }
        }
        if (target instanceof BaseFragment) {
            ((BaseFragment) target).onInitData();
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            // A name that matches no entry of TABS leaves every tab unselected.
            findViewById(TAB_IDS[i]).setSelected(TABS[i].equals(name));
        }
    }
}
