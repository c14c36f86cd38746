/*
 * Shows fund accounts in a RecyclerView with the balance to two decimals and, when a CreditBill
 * has been supplied for the account's fund id, a line describing that bill. setData fills the
 * account list. updateCreditBill is called separately: it stores the bill in a map and refreshes
 * only the matching rows, so bills can arrive after the list and survive later setData calls. A
 * row tap starts LoanOwedListActivity for fund types "10" and "11" and FundChargeListActivity for
 * any other type.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CreditBill;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.jz.FundChargeListActivity;
import com.lormevio.accounting.jz.LoanOwedListActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fund tab rows: each account with its balance, and for credit accounts the bill status. The
 * loan accounts (types "10" lent, "11" owed) open their list of loans, the others their charges.
 */
public class FundListAdapter extends RecyclerView.Adapter<FundListAdapter.FundHolder> {

    private final RecyclerView recyclerView;
    private final List<FundAccountMoney> funds = new ArrayList<>();
    /** Bills of credit accounts by fund id. */
    private final Map<String, CreditBill> bills = new HashMap<>();
    /**
     * Always two decimals: 12.5 shows as "12.50" and 3 as "3.00". Used for balances and bill
     * amounts alike.
     */
    private final DecimalFormat format = new DecimalFormat("0.00");

    public FundListAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setData(List<FundAccountMoney> data, boolean append) {
        if (!append) {
            funds.clear();
        }
        if (data != null) {
            funds.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void updateCreditBill(CreditBill bill) {
        String fundId = bill.getCreditExtra().getFundAccount().getFundId();
        // The map keeps one bill per fund id, so a later bill for the same account replaces the
        // earlier one. setData never clears it.
        bills.put(fundId, bill);
        // Every row with that fund id is refreshed. When no row matches, the bill waits in the map
        // until such a row is bound.
        for (int i = 0; i < funds.size(); i++) {
            if (fundId.equals(funds.get(i).getFundId())) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public FundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.item_fund_account, parent, false);
        final FundHolder holder = new FundHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition is negative when the holder is not bound to a position, so
                // the tap is dropped rather than used to index funds.
                if (position < 0) {
                    return;
                }
                FundAccountMoney fund = funds.get(position);
                String type = fund.getFundTypeId();
                if ("10".equals(type) || "11".equals(type)) {
                    // The third argument is 0 for type "10" and 1 for type "11".
                    v.getContext().startActivity(LoanOwedListActivity.getStartIntent(v.getContext(),
                            fund.getFundId(), "10".equals(type) ? 0 : 1));
                } else {
                    v.getContext().startActivity(FundChargeListActivity.getStartIntent(v.getContext(), fund.getFundId()));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FundHolder holder, int position) {
        FundAccountMoney fund = funds.get(position);
        holder.name.setText(fund.getName());
        holder.money.setText(format.format(fund.getMoney()));
        // Looks the bill up by fund id. When there is no bill the credit line is hidden, which
        // also clears text left on a recycled row.
        CreditBill bill = bills.get(fund.getFundId());
        if (bill == null) {
            holder.credit.setVisibility(View.GONE);
        } else {
            holder.credit.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append(bill.getBillMonth()).append("月账单");
            // When repayment is needed, the line holds the bill month, the days to the payment due
            // date, income and expense. Otherwise it holds the month and the days to the bill
            // date.
            if (bill.isNeedRepay()) {
                sb.append("  距还款日").append(bill.getDaysToPaymentDue()).append("天")
                        .append("  收入").append(format.format(bill.getIncome()))
                        .append("  支出").append(format.format(bill.getExpense()));
            } else {
                sb.append("  距账单日").append(bill.getDaysToBill()).append("天");
            }
            holder.credit.setText(sb);
        }
    }

    @Override
    public int getItemCount() {
        return funds.size();
    }

    static class FundHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView money;
        final TextView credit;

        FundHolder(View itemView) {
            super(itemView);
            name = ViewFinder.find(itemView, R.id.fund_name);
            money = ViewFinder.find(itemView, R.id.fund_money);
            credit = ViewFinder.find(itemView, R.id.credit_info);
        }
    }
}
