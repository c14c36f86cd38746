/*
 * Shows the current user's bill categories of one bill type in the current account book and
 * returns the one the user picks. onCreate reads a BillType from the launch intent, starts an
 * asynchronous load through the user-bill service, and then builds the list and its
 * ChargeTypeAdapter. When the load succeeds, the adapter receives the list and the incoming
 * BillType is marked as selected. The complete button returns the adapter's selected UserBill
 * under USER_BILL_KEY.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.ChargeTypeAdapter;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;

import rx.functions.Action1;

import java.util.List;

/**
 * 类型选择数据
 */
public class ChargeCategoryActivity extends BaseActivity {

    /**
     * 类型选择界面请求参数的返回值键值对的键值常量
     */
    public static final String USER_BILL_KEY = "USER_BILL";

    /**
     * 类型选择界面请求的请求码
     */
    public static final int REQUEST_CODE_CATEGORY = 0x35;

    private ChargeTypeAdapter adapter;

    /**
     * The bill type passed in at launch; it supplies the type that filters the load and the
     * initial selection.
     */
    private BillType billType;

    View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charge_category);

        // The extra must be present, because getType is called on it on the next line.
        billType = getIntent().getParcelableExtra("PARAM_BILL_TYPE");
        // Started before initViews. The success callback reads the adapter field when it fires, so
        // it depends on initViews having assigned that field by then.
        loadUserBills(billType.getType());

        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        container = findViewById(R.id.container);

        RecyclerView rvChargeType = (RecyclerView) ViewFinder.find(container, R.id.charge_type);
        rvChargeType.setHasFixedSize(true);
        rvChargeType.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the type here, separately from the list that arrives later from the
        // load.
        adapter = new ChargeTypeAdapter(this, billType.getType());
        rvChargeType.setAdapter(adapter);

        TextView tvSelect = (TextView) ViewFinder.find(container, R.id.complete_select);
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBill userBill = adapter.getSelectedUserBill();
                Intent intent = new Intent();
                intent.putExtra(USER_BILL_KEY, userBill);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void loadUserBills(int type) {
        User user = JZApp.getCurrentUser();
        // The query is scoped to the current user, the type, and the books id of the user's
        // current account book. The returned subscription is handed to the base activity through
        // addSubscription.
        addSubscription(RepositoryProvider.getInstance().getUserBillService()
                .getUserBillsByType(this, user, type, user.getUserExtra().getAccountBook().getBooksId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> billTypes) {
                        adapter.setUserBills(billTypes);
                        // Reapplies the launch bill type as the selection each time a list
                        // arrives, after the entries have been replaced.
                        adapter.setSelectedBillType(billType);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the adapter is left untouched and only a toast is shown.
                        showToast("读取类型失败！");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code, or a cancelled result, get only the base class
        // handling.
        if(requestCode == REQUEST_CODE_CATEGORY && resultCode == Activity.RESULT_OK){

            // Reads the bill returned by the launched screen under RESULT_USER_BILL, a different
            // key from USER_BILL_KEY, which this screen uses for its own result.
            UserBill userBill = data.getParcelableExtra("RESULT_USER_BILL");
            //重新加载账目类型
            adapter.updateUserBill(userBill);
            //指定当前选择的父类账目
            adapter.setSelectedBillType(userBill.getBillType());
        }
    }
}
