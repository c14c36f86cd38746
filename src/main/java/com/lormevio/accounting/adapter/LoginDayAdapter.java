/*
 * Shows the string array R.array.loginDay as list rows that only display text, since every row
 * reports itself disabled and cannot be selected.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;
import java.util.List;

public class LoginDayAdapter extends BaseListAdapter<String> {

    public LoginDayAdapter(Context context) {
        super(context);
        // Arrays.asList gives a fixed-size list backed by the resource array.
        List<String> days = Arrays.asList(context.getResources().getStringArray(R.array.loginDay));
        setItems(days, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(R.layout.list_login_day, parent, false);
        }
        TextView day = ViewFinder.find(view, R.id.login_day);
        day.setText(getItems().get(position));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
