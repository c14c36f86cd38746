/*
 * Starts the SyncService user check on every launch, then either opens MainActivity at once or
 * shows the intro pager first, depending on the FIRST_IN setting. Entering from the intro writes
 * false to that setting, so later launches skip the pager.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.IntroPagerAdapter;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;

/**
 * The launcher: asks SyncService to check the user (patches, reminder alarms); the first time it
 * shows the intro pages, then it opens MainActivity.
 */
public class StartActivity extends BaseActivity {

    private static final String FIRST_IN = "mIsFirstIn_intro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before the branch, so it starts whether or not the intro is shown.
        SyncService.startCheckUser(this);
        if (!AppUtils.getBooleanSetting(this, FIRST_IN)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_start);
        final IntroPagerAdapter adapter = new IntroPagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.playPage(position);
            }
        });
        findViewById(R.id.intro_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before MainActivity opens, so the intro is not shown again on later
                // launches.
                AppUtils.saveSetting(getContext(), FIRST_IN, false);
                openMain();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes the launcher from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }
}
