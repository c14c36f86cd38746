/*
 * Records a transfer between two of the user's fund accounts as a pair of charges written
 * together. onCreate binds the views and shows the date, then calls loadAccounts with the account
 * list and both spinners; its callback runs onAccountsLoaded. A save click checks the amount and
 * that the accounts differ. save then builds the out and in charges, fill copies the shared fields
 * onto each, and addChargePair writes both. The protected members let FundTransferDetailActivity
 * reuse this form to edit an existing pair.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.repo.RepositoryProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Moves money between two of the user's accounts: a "4" (out) charge on the source and a "3"
 * (in) charge on the target, with the same amount, date and memo.
 */
public class FundTransferActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Spinner positions are used directly as indexes into this list, so it must keep the spinners'
     * item order.
     */
    protected final List<FundAccount> accounts = new ArrayList<>();
    /**
     * The one transfer date shared by both halves; showDate, pickDate and fill all work on this
     * Calendar.
     */
    protected final Calendar date = Calendar.getInstance();
    protected Spinner fromView;
    protected Spinner toView;
    protected EditText moneyView;
    protected EditText memoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        fromView = (Spinner) findViewById(R.id.sp_from);
        toView = (Spinner) findViewById(R.id.sp_to);
        moneyView = (EditText) findViewById(R.id.et_money);
        memoView = (EditText) findViewById(R.id.et_memo);
        findViewById(R.id.tv_date).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        showDate(date);
        loadAccounts(accounts, new Runnable() {
            @Override
            public void run() {
                onAccountsLoaded();
            }
        }, fromView, toView);
    }

    /** Called once the account lists are filled. */
    protected void onAccountsLoaded() {
        // Moves the target to the second account so source and target start out different. With a
        // single account both stay on index 0, and a save would be refused as same-account.
        if (accounts.size() > 1) {
            toView.setSelection(1);
        }
    }

    /**
     * Matches by fund id rather than by object. When no account matches, it falls back to index 0,
     * so the first account is selected.
     */
    protected int indexOf(FundAccount account) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getFundId().equals(account.getFundId())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date:
                pickDate(date);
                break;
            case R.id.btn_save:
                // With no accounts, the spinner positions below would index an empty list.
                if (accounts.isEmpty()) {
                    return;
                }
                double money = moneyOf(moneyView);
                FundAccount from = accounts.get(fromView.getSelectedItemPosition());
                FundAccount to = accounts.get(toView.getSelectedItemPosition());
                // Zero or negative amounts are refused first; only then is a transfer from an
                // account to itself checked.
                if (money <= 0) {
                    showToast("请输入转账金额");
                } else if (from.getFundId().equals(to.getFundId())) {
                    showToast("转出和转入账户不能相同");
                } else {
                    save(from, to, money, memoView.getText().toString().trim());
                }
                break;
            case R.id.btn_delete:
                delete();
                break;
        }
    }

    protected void save(FundAccount from, FundAccount to, double money, String memo) {
        // Each half gets its own random id.
        UserCharge out = new UserCharge(UUID.randomUUID().toString());
        UserCharge in = new UserCharge(UUID.randomUUID().toString());
        out.setBillType(new BillType("4"));
        in.setBillType(new BillType("3"));
        // Both halves get the same account-independent fields; only the account differs.
        fill(out, from, money, memo);
        fill(in, to, money, memo);
        // HH:mm of the time it is written, as a charge recorded on AddRecordActivity gets.
        out.setDetailTime(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
        // Copied from the out half instead of formatted again, so both halves carry the same
        // minute even if the clock ticks over between the two calls.
        in.setDetailTime(out.getDetailTime());
        // Both charges go to the service in one addChargePair call. The result is handed to saved
        // with 2, the failure text and a FundRefreshEvent.
        saved(RepositoryProvider.getInstance().getTransferCycleService().addChargePair(this, out, in), 2, "转账失败",
                new FundRefreshEvent());
    }

    /**
     * Empty because a new transfer has nothing to delete; FundTransferDetailActivity overrides it.
     */
    protected void delete() {
    }

    /**
     * Sets only the fields both halves share; the caller sets bill type and detail time. The date
     * comes from the shared Calendar, not the current time.
     */
    protected void fill(UserCharge charge, FundAccount account, double money, String memo) {
        charge.setUser(JZApp.getCurrentUser());
        charge.setFundAccount(account);
        charge.setMoney(money);
        charge.setDate(date.getTime());
        charge.setMemo(memo);
    }
}
