/*
 * Shows one loan record with its linked charges and lets the user take back part of it or settle
 * the rest. onCreate labels the collect button by type and hides the action area when isEndDetail
 * is true. loadLoan reads the loan by key, then its charges, and fills the header and change list
 * on the main thread. A partial amount goes through saveLoanOwedWithRates and settling through
 * updateLoanOwedAmounts. write then posts a FundRefreshEvent on success and either closes the
 * screen or clears the amount and reloads. loanOwed is the state the click handlers share, and it
 * stays null until the first load.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedChangeAdapter;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.AlertDialogBuilder;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.repo.RepositoryProvider;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One open loan: who, how much is left, its changes, and collecting part of it (repaying, for
 * money owed) or settling it.
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_LOAN_ID = "PARAM_LOAN_ID";
    private static final String EXTRA_TYPE = "PARAM_TYPE";
    /**
     * Assigned inside the flatMap on the worker thread and read afterwards on the main thread;
     * onClick ignores clicks while it is still null.
     */
    private LoanOwed loanOwed;
    private LoanOwedChangeAdapter changeAdapter;

    public static Intent getStartIntent(Context context, String loanId, int type) {
        return fill(new Intent(context, LoanOwedDetailActivity.class), loanId, type);
    }

    /**
     * Package-visible so LoanOwedEndDetailActivity can put the same extras on an intent for its
     * own class.
     */
    static Intent fill(Intent intent, String loanId, int type) {
        intent.putExtra(EXTRA_LOAN_ID, loanId);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_detail);
        // Defaults to 0 when missing. The adapter gets the same value, and 0 gives the collect
        // label on the button while any other value gives the repay label.
        int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        changeAdapter = new LoanOwedChangeAdapter(this);
        changeAdapter.setDirection(type);
        ((ListView) findViewById(R.id.change_list)).setAdapter(changeAdapter);
        ((Button) findViewById(R.id.btn_collect)).setText(type == 0 ? "收款" : "还款");
        findViewById(R.id.btn_collect).setOnClickListener(this);
        findViewById(R.id.btn_end).setOnClickListener(this);
        // isEndDetail is read only here, during onCreate, so an override must not depend on state
        // set later.
        findViewById(R.id.action_container).setVisibility(isEndDetail() ? View.GONE : View.VISIBLE);
        loadLoan();
    }

    /** The settled-loan screen shows the same record without the actions. */
    protected boolean isEndDetail() {
        return false;
    }

    /**
     * Two reads in sequence: the loan by its key, then the charges tied to it for the current
     * user. This runs again after each successful partial amount, so the header and list are read
     * fresh.
     */
    private void loadLoan() {
        addSubscription(RepositoryProvider.getInstance().getLoanOwedDao()
                .loadLoanOwedByKey(this, getIntent().getStringExtra(EXTRA_LOAN_ID))
                .flatMap(new Func1<LoanOwed, Observable<List<UserCharge>>>() {
                    @Override
                    public Observable<List<UserCharge>> call(LoanOwed loan) {
                        // Stored before the second read so the subscriber can show the loan
                        // together with its charges.
                        loanOwed = loan;
                        return RepositoryProvider.getInstance().getLoanOwedDao()
                                .loadUserChargesByLoanOwed(getContext(), JZApp.getCurrentUser(), loan);
                    }
                })
                .compose(JZApp.<List<UserCharge>>workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> changes) {
                        // Type 0 prefixes the name as money lent to that person; any other type
                        // prefixes it as money owed.
                        boolean lent = loanOwed.getType() == 0;
                        ((TextView) findViewById(R.id.person)).setText(
                                (lent ? "借给" : "欠") + loanOwed.getLenderOrBorrower());
                        ((TextView) findViewById(R.id.money)).setText(
                                new DecimalFormat("0.00").format(loanOwed.getLoanOwedMoney()));
                        ((TextView) findViewById(R.id.date)).setText(
                                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(loanOwed.getLoanOwedDate()));
                        changeAdapter.setItems(changes, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("load loan failed", throwable);
                        finish();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Clicks before the loan is loaded are ignored.
        if (loanOwed == null) {
            return;
        }
        if (v.getId() == R.id.btn_collect) {
            double money = moneyOf((EditText) findViewById(R.id.et_money));
            // A partial amount must lie strictly between 0 and the remaining money. With 500 left,
            // 200 is accepted and 500 is refused, because taking the whole sum is done by
            // settling.
            if (money <= 0 || money >= loanOwed.getLoanOwedMoney()) {
                showToast("金额需大于0且小于剩余金额，全部收回请结清");
                return;
            }
            // Recorded against the loan's own target fund, dated now, with 0 as the rate argument
            // and the loan's memo. end is false, so the screen stays open and reloads.
            write(RepositoryProvider.getInstance().getLoanOwedDao().saveLoanOwedWithRates(this,
                    loanOwed, loanOwed.getTargetFund(), new Date(), money, 0, loanOwed.getMemo()), false);
        } else if (v.getId() == R.id.btn_end) {
            new AlertDialogBuilder(this)
                    .setMessage("确定结清该笔款项？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Changes the loaded object before the write, marking it settled today
                            // and copying the target fund into the end target fund.
                            loanOwed.setIsEnd(1);
                            loanOwed.setEndDate(new Date());
                            loanOwed.seteTargetFund(loanOwed.getTargetFund());
                            // Passes the full remaining money and 0. end is true, so the screen
                            // closes on success.
                            write(RepositoryProvider.getInstance().getLoanOwedDao().updateLoanOwedAmounts(getContext(),
                                    JZApp.getCurrentUser(), loanOwed, loanOwed.getLoanOwedMoney(), 0), true);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Shared by both actions. A positive row count means success; zero rows or an error shows the
     * same save-failed toast and leaves the screen open.
     */
    private void write(Observable<Integer> write, final boolean end) {
        addSubscription(write.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer rows) {
                        if (rows > 0) {
                            // Posted before finishing, so screens listening on the bus can
                            // refresh.
                            JZApp.getEBus().post(new FundRefreshEvent());
                            if (end) {
                                finish();
                            } else {
                                ((EditText) findViewById(R.id.et_money)).setText("");
                                loadLoan();
                            }
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("save loan failed", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
