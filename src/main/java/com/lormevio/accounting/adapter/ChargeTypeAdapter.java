package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The income or expense categories (user bills) of a book: icon, name and a mark on the selected
 * one. Tapping a row selects it.
 */
public class ChargeTypeAdapter extends RecyclerView.Adapter<ChargeTypeAdapter.TypeHolder> {
    private Context context;
    private List<UserBill> userBills = new ArrayList<>();
    private int selectedIndex = -1;

    /**
     * billType (income or expense) is the kind of the bills the list is given.
     */
    public ChargeTypeAdapter(Context context, int billType) {
        this.context = context;
    }

    public void setUserBills(List<UserBill> userBills) {
        this.userBills.clear();
        if (userBills != null) {
            this.userBills.addAll(userBills);
        }
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Selects the row of that bill type; none is selected when the list lacks it.
     */
    public void setSelectedBillType(BillType type) {
        selectedIndex = -1;
        for (int i = 0; type != null && i < userBills.size(); i++) {
            if (userBills.get(i).getBillType().getId().equals(type.getId())) {
                selectedIndex = i;
            }
        }
        notifyDataSetChanged();
    }

    public UserBill getSelectedUserBill() {
        return selectedIndex < 0 ? null : userBills.get(selectedIndex);
    }

    /**
     * Replaces the row of the same bill type, or adds the bill as a new row.
     */
    public void updateUserBill(UserBill userBill) {
        for (int i = 0; i < userBills.size(); i++) {
            if (userBills.get(i).getBillType().getId().equals(userBill.getBillType().getId())) {
                userBills.set(i, userBill);
                notifyItemChanged(i);
                return;
            }
        }
        userBills.add(userBill);
        notifyDataSetChanged();
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_book_parent_list, parent, false);
        final TypeHolder holder = new TypeHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = holder.getAdapterPosition();
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TypeHolder holder, int position) {
        BillType type = userBills.get(position).getBillType();
        holder.icon.setImageName(type.getIcon(), type.getColor());
        holder.name.setText(type.getName());
        holder.checked.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return userBills.size();
    }

    static class TypeHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView name;
        ImageView checked;

        TypeHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.iv_parent_icon);
            name = (TextView) itemView.findViewById(R.id.tv_parent_name);
            checked = (ImageView) itemView.findViewById(R.id.parent_checked);
        }
    }
}
