/*
 * Reuses the transfer form to edit or delete an existing pair of charges. createIntent stores only
 * the two charge ids. Once the base class has loaded the accounts, onAccountsLoaded reads both
 * charges, zips them and fills the spinners, amount, memo and date. save and delete then work on
 * those loaded objects through updateChargePairFlag, with true for an edit and false for a delete,
 * and pass a change event for each half. Until the load finishes fromCharge is null, and both
 * actions do nothing.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.AlertDialogBuilder;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.repo.RepositoryProvider;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

import java.text.DecimalFormat;

/**
 * Modifies or deletes one transfer, given as its out and in charges.
 */
public class FundTransferDetailActivity extends FundTransferActivity {

    private static final String EXTRA_FROM_ID = "PARAM_FROM_CHARGE_ID";
    private static final String EXTRA_TO_ID = "PARAM_TO_CHARGE_ID";
    /**
     * Both are set in the same callback, which is why save and delete check only fromCharge.
     */
    private UserCharge fromCharge;
    private UserCharge toCharge;

    public static Intent createIntent(Context context, FundTransferMergeData data) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_FROM_ID, data.getFromCharge().getChargeId());
        intent.putExtra(EXTRA_TO_ID, data.getToCharge().getChargeId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate already wires this button; only this screen makes it visible.
        findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAccountsLoaded() {
        // Runs only after the accounts are loaded, so indexOf can find the charges' accounts in
        // the spinners' list. zip waits for both reads and emits one two-element array: index 0 is
        // the out charge, index 1 the in charge.
        addSubscription(Observable.zip(
                RepositoryProvider.getInstance().getUserChargeService().getChargeRecord(this, getIntent().getStringExtra(EXTRA_FROM_ID)),
                RepositoryProvider.getInstance().getUserChargeService().getChargeRecord(this, getIntent().getStringExtra(EXTRA_TO_ID)),
                new Func2<UserCharge, UserCharge, UserCharge[]>() {
                    @Override
                    public UserCharge[] call(UserCharge from, UserCharge to) {
                        return new UserCharge[]{from, to};
                    }
                })
                .compose(JZApp.<UserCharge[]>workerThreadChange())
                .subscribe(new Action1<UserCharge[]>() {
                    @Override
                    public void call(UserCharge[] pair) {
                        fromCharge = pair[0];
                        toCharge = pair[1];
                        // An account missing from the list makes indexOf return 0, so the first
                        // account is shown.
                        fromView.setSelection(indexOf(fromCharge.getFundAccount()));
                        toView.setSelection(indexOf(toCharge.getFundAccount()));
                        // Amount and memo are read from the out half only.
                        moneyView.setText(new DecimalFormat("0.00").format(fromCharge.getMoney()));
                        memoView.setText(fromCharge.getMemo());
                        // The shared Calendar takes the stored date, so a later save keeps it
                        // unless the user picks another.
                        date.setTime(fromCharge.getDate());
                        showDate(date);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.log("load transfer failed", throwable);
                        // Without both charges there is nothing to edit, so the screen closes.
                        finish();
                    }
                }));
    }

    @Override
    protected void save(FundAccount from, FundAccount to, double money, String memo) {
        // Ignores clicks that arrive before the charges are loaded.
        if (fromCharge == null) {
            return;
        }
        // Overwrites the loaded objects in place: their ids, bill types and detail time are kept,
        // since fill doesn't touch them.
        fill(fromCharge, from, money, memo);
        fill(toCharge, to, money, memo);
        // The same service call as delete below, but with the flag true and change events of type
        // 1.
        saved(RepositoryProvider.getInstance().getTransferCycleService()
                .updateChargePairFlag(this, fromCharge, toCharge, true), 2, "修改失败", changed(1));
    }

    @Override
    protected void delete() {
        if (fromCharge == null) {
            return;
        }
        new AlertDialogBuilder(this)
                .setMessage("是否确定要删除该项记录？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first. The pair then goes through
                        // updateChargePairFlag with false, and the change events are of type 2.
                        saved(RepositoryProvider.getInstance().getTransferCycleService()
                                .updateChargePairFlag(getContext(), fromCharge, toCharge, false), 2, "删除失败", changed(2));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The change events of both halves: type 1 modified, 2 deleted. */
    private Object[] changed(int type) {
        return new Object[]{new ChargeChangeEvent(fromCharge, type), new ChargeChangeEvent(toCharge, type)};
    }
}
