package com.lormevio.accounting.data;

/**
 * Income and expense of one group of charges; the key names the group (a day "yyyy-MM-dd", a
 * month "yyyy-MM", or a credit card's statement month), as each query says.
 */
public class ChargeListItem {
    private String key;
    private double income;
    private double expense;

    public ChargeListItem(String key, double income, double expense) {
        this.key = key;
        this.income = income;
        this.expense = expense;
    }

    public String getKey() {
        return key;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }
}
