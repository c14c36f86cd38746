/*
 * Lists loan and debt records in a RecyclerView, with the mode fixed at construction deciding
 * whether each row uses lending wording and a "+" amount or owing wording and a "-" amount.
 * setData copies a new list in and refreshes everything. Binding picks the memo visibility, the
 * text sizes, the icon and the settled badge from each record. A tap opens the ongoing detail
 * screen or the settled detail screen depending on isEnd, and logs a tracking event whose name
 * depends on the last character of the record's fund id, the same test that picks the row icon.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.EventTracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoanOwedAdapter extends RecyclerView.Adapter<LoanOwedAdapter.ItemHolder> {
    private Context context;
    private List<LoanOwed> items = new ArrayList<>();
    /**
     * 0 selects the lending texts; any other value selects the owing texts.
     */
    private int mode;
    /**
     * Always two decimals, so 1234.5 becomes "1234.50" and 7 becomes "7.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    /**
     * A fixed pattern and locale give the same date text whatever the device language is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public LoanOwedAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the elements are copied into the
     * adapter's own list, so later changes to the caller's list show only after another setData.
     */
    public void setData(List<LoanOwed> items) {
        if (items != null) {
            if (this.items != null) {
                this.items.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.loan_owed_data_item, parent, false);
        final ItemHolder holder = new ItemHolder(contentView);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is -1 while the holder has no valid position, for example
                // during a pending update; the check prevents reading items at -1.
                if (holder.getAdapterPosition() >= 0) {
                    LoanOwed loanOwed = items.get(holder.getAdapterPosition());
                    String fundId = loanOwed.getThisFund().getFundId();
                    // isEnd 0 opens the ongoing detail screen; any other value opens the settled
                    // detail screen.
                    if (loanOwed.getIsEnd() == 0) {
                        Intent intent = LoanOwedDetailActivity.getStartIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                        context.startActivity(intent);
                        // The fund id's last character picks the event: '5' logs the lending
                        // event, any other character logs the owing event.
                        char type = fundId.charAt(fundId.length() - 1);
                        if (type == '5') {
                            EventTracker.onEvent(JZApp.getAppContext(), "loan_detail", "借出款详情");
                        } else {
                            EventTracker.onEvent(JZApp.getAppContext(), "owed_detail", "欠款详情");
                        }
                    } else {
                        Intent intent = LoanOwedEndDetailActivity.getStartIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                        context.startActivity(intent);
                        char type = fundId.charAt(fundId.length() - 1);
                        if (type == '5') {
                            EventTracker.onEvent(JZApp.getAppContext(), "loan_end_detail", "借出款结清详情");
                        } else {
                            EventTracker.onEvent(JZApp.getAppContext(), "owed_end_detail", "欠款结清详情");
                        }
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Visibility is set in both branches because a reused holder may still carry the previous
        // row's state.
        LoanOwed loanOwed = items.get(position);
        if (TextUtils.isEmpty(loanOwed.getMemo())) {
            holder.memo.setVisibility(View.GONE);
        } else {
            holder.memo.setVisibility(View.VISIBLE);
            holder.memo.setText(loanOwed.getMemo());
        }
        String person = "";//人
        String money = "";//金额
        String date = "";//日期
        // With an amount of 1234.5, mode 0 shows "+1234.50" and mode 1 shows "-1234.50"; the date
        // line gets a different prefix in each mode.
        if (mode == 0) {
            //借出款数据
            person = "被" + loanOwed.getLenderOrBorrower() + "借";
            money = "+" + amountFormat.format(loanOwed.getLoanOwedMoney());
            date = "借出日期：" + dateFormat.format(loanOwed.getLoanOwedDate());
        } else {
            //欠钱数据
            person = "欠" + loanOwed.getLenderOrBorrower() + "钱款";
            money = "-" + amountFormat.format(loanOwed.getLoanOwedMoney());
            date = "欠款日期：" + dateFormat.format(loanOwed.getLoanOwedDate());
        }
        // Sizes shrink past 10 characters: "被" + a 9-character name + "借" is 11, and
        // "+12345678.00" is 12, while "+123456.00" is exactly 10 and keeps its size. A reused
        // holder gets the layout's 16 and 18 back for short text.
        if (person.length() > 10 && !TextUtils.isEmpty(loanOwed.getMemo())) {
            holder.person.setTextSize(14);
        } else {
            holder.person.setTextSize(16);
        }
        if (money.length() > 10) {
            holder.money.setTextSize(16);
        } else {
            holder.money.setTextSize(18);
        }
        holder.person.setText(person);
        holder.money.setText(money);
        holder.date.setText(date);
        // The same last-character test as the click handler: '5' shows ft_jiechukuan, anything
        // else ft_qiankuan.
        String fundId = loanOwed.getThisFund().getFundId();
        char type = fundId.charAt(fundId.length() - 1);
        if (type == '5') {
            holder.icon.setImageResource(R.drawable.ft_jiechukuan);
        } else {
            holder.icon.setImageResource(R.drawable.ft_qiankuan);
        }
        // Any non-zero isEnd shows the settled badge, matching the click handler's choice of
        // screen.
        if (loanOwed.getIsEnd() == 0) {
            holder.endIcon.setVisibility(View.GONE);
        } else {
            holder.endIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the six child views once per inflated row, so binding only sets their values.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        JZImageView endIcon;
        TextView memo;
        TextView person;
        TextView money;
        TextView date;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.icon);
            person = (TextView) itemView.findViewById(R.id.person);
            memo = (TextView) itemView.findViewById(R.id.memo);
            money = (TextView) itemView.findViewById(R.id.money);
            date = (TextView) itemView.findViewById(R.id.date);
            endIcon = (JZImageView) itemView.findViewById(R.id.end_icon);
        }
    }
}
