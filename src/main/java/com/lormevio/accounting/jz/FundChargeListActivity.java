/*
 * Shows the charges of one fund account as single text rows and opens a charge's detail on tap.
 * getStartIntent puts the fund id in the intent, onCreate builds a bare ListView with a string
 * adapter, and onResume queries the report service for that fund in "desc" order on the worker
 * scheduler. The result comes back on the main thread, where the charges list and the adapter are
 * refilled together. Their rows share the same indexes, so a tapped position maps straight to its
 * ChargeItemData.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.repo.RepositoryProvider;

import rx.functions.Action1;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The charges of one fund account, newest first: date, category and amount. A tap opens the
 * charge's detail; the list is read again whenever the screen comes back.
 */
public class FundChargeListActivity extends BaseActivity {

    /**
     * Read back in onResume; a start without this extra gives a null fund id.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    /**
     * Kept parallel to the adapter's rows: index i here is row i there.
     */
    private final List<ChargeItemData> charges = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, FundChargeListActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the model list, not the displayed string, which works only
                // because both lists are filled in the same order.
                startActivity(ChargeDetailActivity.createIntent(getContext(), charges.get(position).getChargeId()));
            }
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the fund id is set: this FundAccount serves as a query key, not a loaded record.
        FundAccount account = new FundAccount();
        account.setFundId(getIntent().getStringExtra(EXTRA_FUND_ID));
        addSubscription(RepositoryProvider.getInstance().getReportService()
                .listFundAccountChargeItems(this, account, "desc", null)
                .compose(JZApp.<List<ChargeItemData>>workerThreadChange())
                .subscribe(new Action1<List<ChargeItemData>>() {
                    @Override
                    public void call(List<ChargeItemData> items) {
                        // Clearing first keeps rows from doubling when onResume runs again. Both
                        // lists are refilled in one main-thread callback, so a tap can't see them
                        // out of step.
                        charges.clear();
                        charges.addAll(items);
                        adapter.clear();
                        // Two fixed decimals: 12.5 shows as 12.50 and 3 as 3.00.
                        DecimalFormat format = new DecimalFormat("0.00");
                        for (ChargeItemData item : items) {
                            adapter.add(item.getDate() + "  " + item.getBillName() + "  " + format.format(item.getMoney()));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load only logs, and the previous rows stay on screen.
                        logger.log("load account charges failed", throwable);
                    }
                }));
    }
}
