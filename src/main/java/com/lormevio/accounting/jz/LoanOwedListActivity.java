/*
 * Lists the loans of one loan account and starts a new one for it. getStartIntent stores the fund
 * id and mode. onCreate hands the mode to the adapter and wires the new button to
 * AddLoanOwedActivity with the same two values. onResume reads the account's loans for the current
 * user on the worker scheduler and replaces the adapter data, so a loan added on the next screen
 * appears on return.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedAdapter;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.repo.RepositoryProvider;

import rx.functions.Action1;

import java.util.List;

/**
 * The loans of one loan account, open ones first; mode 0 lists money lent, 1 money owed. 新建
 * opens AddLoanOwedActivity for that account, and the list is read again on return.
 */
public class LoanOwedListActivity extends BaseActivity {

    /**
     * Read both by the query in onResume and by the new-loan intent.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    private static final String EXTRA_MODE = "PARAM_MODE";
    private LoanOwedAdapter adapter;

    public static Intent getStartIntent(Context context, String fundId, int mode) {
        Intent intent = new Intent(context, LoanOwedListActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_list);
        RecyclerView list = (RecyclerView) findViewById(R.id.loan_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The mode defaults to 0 when the extra is missing, and the new-loan intent uses the same
        // default.
        adapter = new LoanOwedAdapter(this, getIntent().getIntExtra(EXTRA_MODE, 0));
        list.setAdapter(adapter);
        findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AddLoanOwedActivity.getStartIntent(getContext(),
                        getIntent().getStringExtra(EXTRA_FUND_ID), getIntent().getIntExtra(EXTRA_MODE, 0)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any state other than 0 or 1 lists open and settled loans together.
        addSubscription(RepositoryProvider.getInstance().getLoanOwedDao()
                .loadLoanOwedsByFundIdState(this, JZApp.getCurrentUser(), getIntent().getStringExtra(EXTRA_FUND_ID), -1)
                .compose(JZApp.<List<LoanOwed>>workerThreadChange())
                .subscribe(new Action1<List<LoanOwed>>() {
                    @Override
                    public void call(List<LoanOwed> loans) {
                        // The whole list is replaced on every resume; a failed read only logs and
                        // keeps the old data.
                        adapter.setData(loans);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("load loans failed", throwable);
                    }
                }));
    }
}
