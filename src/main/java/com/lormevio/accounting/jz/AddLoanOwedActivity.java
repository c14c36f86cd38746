/*
 * Reads the loan form, checks it and builds a LoanOwed. The LoanOwed write is passed to saved()
 * with the failure text and a FundRefreshEvent. The date Calendar and the accounts list are the
 * state that onCreate, the date picker and save() share. loadAccounts fills the list and the
 * spinner, and showDate and pickDate come from BaseActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.repo.RepositoryProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Lends money (type 0) or borrows it (type 1): the person, the amount, the account the money
 * leaves or enters, the date and a memo. The loan account given is the loan's thisFund, the
 * chosen account its targetFund; LoanOwedDao.saveLoanOwed books the charges on both.
 */
public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These keys are written by getStartIntent and read back in onCreate and save().
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    private static final String EXTRA_TYPE = "PARAM_TYPE";
    private final List<FundAccount> accounts = new ArrayList<>();
    /**
     * Starts at the current time. pickDate changes this same instance, which save() then reads.
     */
    private final Calendar date = Calendar.getInstance();

    public static Intent getStartIntent(Context context, String fundId, int type) {
        Intent intent = new Intent(context, AddLoanOwedActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_loan_owed);
        // A missing type extra defaults to 0, so the screen reads as lending. save() applies the
        // same default when it stores the type.
        setTitle(getIntent().getIntExtra(EXTRA_TYPE, 0) == 0 ? "借出" : "借入");
        findViewById(R.id.tv_date).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        showDate(date);
        // loadAccounts fills the list and the spinner together. save() relies on list index and
        // spinner position matching. No callback is needed because nothing is preselected.
        loadAccounts(accounts, null, (Spinner) findViewById(R.id.sp_account));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_date) {
            pickDate(date);
        } else if (v.getId() == R.id.btn_save) {
            save();
        }
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.et_name)).getText().toString().trim();
        double money = moneyOf((EditText) findViewById(R.id.et_money));
        // The checks run in the order name, money, accounts, so only the first problem found is
        // shown.
        if (TextUtils.isEmpty(name)) {
            showToast("请输入对方姓名");
            return;
        }
        // Zero or negative amounts are refused.
        if (money <= 0) {
            showToast("请输入金额");
            return;
        }
        // An empty list means the accounts have not loaded or none exist, and accounts.get below
        // would then fail.
        if (accounts.isEmpty()) {
            showToast("请选择账户");
            return;
        }
        // Only the id is set, so the loan account is referenced by its id without being loaded.
        FundAccount loanAccount = new FundAccount();
        loanAccount.setFundId(getIntent().getStringExtra(EXTRA_FUND_ID));
        LoanOwed loan = new LoanOwed();
        // Each save gets a fresh random id, so tapping save twice writes two separate loans.
        loan.setLoanId(UUID.randomUUID().toString());
        loan.setUser(JZApp.getCurrentUser());
        loan.setType(getIntent().getIntExtra(EXTRA_TYPE, 0));
        loan.setLenderOrBorrower(name);
        loan.setLoanOwedMoney(money);
        // The stored date is whatever date holds at save time, either now or the day last picked.
        loan.setLoanOwedDate(date.getTime());
        loan.setMemo(((EditText) findViewById(R.id.et_memo)).getText().toString().trim());
        loan.setThisFund(loanAccount);
        loan.setTargetFund(accounts.get(((Spinner) findViewById(R.id.sp_account)).getSelectedItemPosition()));
        saved(RepositoryProvider.getInstance().getLoanOwedDao().saveLoanOwed(this, loan), 1, "保存失败",
                new FundRefreshEvent());
    }
}
