package com.lormevio.accounting.data;

import java.util.List;

/**
 * A group of charges with its totals and the charges themselves, in the query's order.
 */
public class ChargeGroupItem extends ChargeListItem {
    private List<ChargeItemData> charges;

    public ChargeGroupItem(String key, double income, double expense, List<ChargeItemData> charges) {
        super(key, income, expense);
        this.charges = charges;
    }

    public List<ChargeItemData> getCharges() {
        return charges;
    }
}
