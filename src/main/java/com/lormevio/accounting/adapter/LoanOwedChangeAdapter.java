/*
 * Shows the changes recorded against one loan or debt as list rows. Each row's label, icon and
 * money sign are chosen from the record's bill type id, using one table when direction is 0 and
 * another for any other value. The memo row is hidden for bill ids "3" and "4" and for an empty
 * memo. Inflated rows are reused through convertView, but the child views are looked up again on
 * every call.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;

public class LoanOwedChangeAdapter extends BaseListAdapter<UserCharge> {
    //方向，0为借出（默认），1为欠钱
    private int direction;

    public LoanOwedChangeAdapter(Context context) {
        super(context);
    }

    /**
     * Any value other than 0 selects the second table; before the first call the field holds 0.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_loan_owed_change_item, parent, false);
        }
        JZImageView icon = (JZImageView) convertView.findViewById(R.id.type_icon);
        TextView typeName = (TextView) convertView.findViewById(R.id.type_name);
        TextView money = (TextView) convertView.findViewById(R.id.money);
        TextView memo = (TextView) convertView.findViewById(R.id.memo);
        UserCharge userCharge = getItems().get(position);
        // The bill id is compared as a string, so "03" matches none of the cases.
        String billId = userCharge.getBillType().getId();
        // Ids "3" and "4" hide the memo even when it has text.
        if (billId.equals("3") || billId.equals("4") || TextUtils.isEmpty(userCharge.getMemo())) {
            memo.setVisibility(View.GONE);
        } else {
            memo.setVisibility(View.VISIBLE);
        }
        String typeNameStr = "";
        String iconName = "";
        // The two-decimal amount is formatted first and the switch only adds a sign; an id missing
        // from the active table, such as "5" when direction is 1, leaves the label and icon name
        // empty and shows 12.5 as "12.50" with no sign.
        String moneyStr = new DecimalFormat("0.00").format(userCharge.getMoney());
        // For ids found in both tables the sign is the same in both directions; for example 12.5
        // with id "7" shows "+12.50" in either, and only the label and icon change.
        if (direction == 0) {
            switch (billId) {
                case "3":
                    //借出
                    typeNameStr = "借出";
                    iconName = "ic_lo_jiechukuan";
                    moneyStr = "+" + moneyStr;
                    break;
                case "4":
                    //借出款结清
                    typeNameStr = "借出款结清";
                    iconName = "ic_lo_jiechukuan";
                    moneyStr = "-" + moneyStr;
                    break;
                case "5":
                    //利息收入
                    typeNameStr = "利息收入";
                    iconName = "ic_lo_lixi";
                    moneyStr = "+" + moneyStr;
                    break;
                case "9":
                    //余额变更收入
                    typeNameStr = "余额变更";
                    iconName = "ic_lo_biangeng";
                    moneyStr = "+" + moneyStr;
                    break;
                case "10":
                    //余额变更支出
                    typeNameStr = "余额变更";
                    iconName = "ic_lo_biangeng";
                    moneyStr = "-" + moneyStr;
                    break;
                case "7":
                    //追加借出
                    typeNameStr = "追加借出";
                    iconName = "ic_lo_zhuijia";
                    moneyStr = "+" + moneyStr;
                    break;
                case "8":
                    //收款
                    typeNameStr = "收款";
                    iconName = "ic_lo_shoukuan";
                    moneyStr = "-" + moneyStr;
                    break;
            }
        } else {
            switch (billId) {
                case "4":
                    //欠款
                    typeNameStr = "欠款";
                    iconName = "ic_lo_qiankuan";
                    moneyStr = "-" + moneyStr;
                    break;
                case "3":
                    //欠款结清
                    typeNameStr = "欠款结清";
                    iconName = "ic_lo_qiankuan";
                    moneyStr = "+" + moneyStr;
                    break;
                case "6":
                    //利息支出
                    typeNameStr = "利息支出";
                    iconName = "ic_lo_lixi";
                    moneyStr = "-" + moneyStr;
                    break;
                case "10":
                    //余额变更支出
                    typeNameStr = "余额变更";
                    iconName = "ic_lo_biangeng";
                    moneyStr = "-" + moneyStr;
                    break;
                case "9":
                    //余额变更收入
                    typeNameStr = "余额变更";
                    iconName = "ic_lo_biangeng";
                    moneyStr = "+" + moneyStr;
                    break;
                case "8":
                    //追加欠款
                    typeNameStr = "追加欠款";
                    iconName = "ic_lo_zhuijia";
                    moneyStr = "-" + moneyStr;
                    break;
                case "7":
                    //还款
                    typeNameStr = "还款";
                    iconName = "ic_lo_huankuan";
                    moneyStr = "+" + moneyStr;
                    break;
            }
        }
        // The tint colour is read from the skin manager on each call, so a row drawn after a skin
        // change takes the new colour.
        int textColor = com.skin.core.SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second");
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(iconName).tintColor(textColor));
        typeName.setText(typeNameStr);
        money.setText(moneyStr);
        // The text is set even when the memo is hidden, so a reused row never shows an old memo.
        memo.setText(TextUtils.isEmpty(userCharge.getMemo()) ? "" : userCharge.getMemo());
        return convertView;
    }
}
