/*
 * Fills the type spinner from an asynchronous load of the accounts in the empty group. The loaded
 * accounts are kept in types in the same order as the spinner's names, so a spinner position
 * indexes types directly. Saving builds a new account under the chosen parent with a random UUID.
 * It checks the name first and only saves the account and its starting money if the name is free.
 * A taken name comes back as -1, which keeps it apart from a failed write of 0 rows. Both the load
 * and the save are held in the screen's subscriptions, so leaving the screen cancels them.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.repo.RepositoryProvider;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Adds a fund account: its type (one of the top-level accounts), a name and a starting balance.
 * The new account is announced with FundAccountChangeEvent type 0 so the Fund tab scrolls to it.
 */
public class FundAccountTypeActivity extends BaseActivity {

    /**
     * Filled once the load finishes; it stays empty until then, or for good if the load fails.
     */
    private final List<FundAccount> types = new ArrayList<>();
    private Spinner typeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        View root = findViewById(R.id.container);
        typeView = ViewFinder.find(root, R.id.sp_type);
        ViewFinder.find(root, R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        addSubscription(RepositoryProvider.getInstance().getFundAccountDao()
                .loadFundAccountsByGroup(this, "")
                .compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> parents) {
                        types.addAll(parents);
                        List<String> names = new ArrayList<>();
                        for (FundAccount parent : parents) {
                            names.add(parent.getAccountName());
                        }
                        typeView.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_item, names));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("load fund account types failed", throwable);
                    }
                }));
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.et_name)).getText().toString().trim();
        // Saving is blocked before the types arrive, because types.get below needs an entry; the
        // name toast covers that case as well.
        if (TextUtils.isEmpty(name) || types.isEmpty()) {
            showToast("请输入账户名称");
            return;
        }
        // Empty text or a lone dot counts as 0 here, so the account starts with no money instead
        // of being refused.
        final double money = moneyOf((EditText) findViewById(R.id.et_money));
        // The index matches because types and the spinner's names were filled in the same loop.
        FundAccount parent = types.get(typeView.getSelectedItemPosition());
        final FundAccount account = new FundAccount(UUID.randomUUID().toString(), name, null, null,
                parent, JZApp.getCurrentUser(), null);
        addSubscription(RepositoryProvider.getInstance().getFundAccountDao()
                .isFundAccountNameTaken(this, account)
                .flatMap(new Func1<Boolean, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Boolean nameTaken) {
                        if (nameTaken) {
                            // A row count can never be negative, so -1 lets the subscriber tell a
                            // taken name apart from a failed save.
                            return Observable.just(-1);
                        }
                        return RepositoryProvider.getInstance().getUserChargeService()
                                .saveFundAccountMoney(getContext(), account, money, false);
                    }
                })
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer rows) {
                        // Example: a taken name gives -1 and the duplicate-name toast; 0 saved
                        // rows gives the add-failed toast; 1 or more posts the event and closes
                        // the screen.
                        if (rows < 0) {
                            showToast("已存在同名账户");
                        } else if (rows == 0) {
                            showToast("添加失败");
                        } else {
                            JZApp.getEBus().post(new FundAccountChangeEvent(account, 0));
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("add fund account failed", throwable);
                        showToast("添加失败");
                    }
                }));
    }
}
