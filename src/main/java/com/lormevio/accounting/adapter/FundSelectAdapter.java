/*
 * ListView rows of fund accounts, each shown checked or unchecked depending on whether
 * selectedAccounts contains the account. The items come from BaseListAdapter through setData. The
 * selection is a separate list, so replacing the items leaves the selection unchanged and every
 * row is re-evaluated on the next draw.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the popup that chooses which accounts the Fund tab's total sums, each with a check.
 * The host changes selectedAccounts directly as rows are tapped.
 */
public class FundSelectAdapter extends BaseListAdapter<FundAccount> {

    /**
     * Containment uses FundAccount.equals, so which rows match depends on that class. Changes made
     * directly to this list appear only after notifyDataSetChanged.
     */
    public List<FundAccount> selectedAccounts = new ArrayList<>();

    public FundSelectAdapter(Context context) {
        super(context);
    }

    public void setData(List<FundAccount> accounts, boolean append) {
        setItems(accounts, append);
    }

    public void setSelected(List<FundAccount> accounts) {
        selectedAccounts.clear();
        // Copies into the existing list, so the public field keeps its identity for holders of the
        // reference. A null argument throws.
        selectedAccounts.addAll(accounts);
        notifyDataSetChanged();
    }

    public void clearSelected() {
        selectedAccounts.clear();
        notifyDataSetChanged();
    }

    public List<FundAccount> getAllData() {
        return getItems();
    }

    public boolean isSelected(int position) {
        return selectedAccounts.contains(getItems().get(position));
    }

    public boolean isAllSelected() {
        // An empty item list counts as all selected, because containsAll of an empty list is true.
        return selectedAccounts.containsAll(getItems());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_fund_select, parent, false);
        }
        TextView name = ViewFinder.find(convertView, R.id.fund_name);
        ImageView icon = ViewFinder.find(convertView, R.id.ic_sel_fund);
        name.setText(getItems().get(position).getAccountName());
        icon.setImageResource(isSelected(position) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        return convertView;
    }
}
