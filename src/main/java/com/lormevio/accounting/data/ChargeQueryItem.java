/*
 * Carries one category row of a search result: the category's display fields plus the summed
 * amount and the number of its charges. All of these are set in the constructor and only read
 * through getters.
 */
package com.lormevio.accounting.data;

/**
 * One category (bill type) found by a search, with the sum and number of its charges.
 */
public class ChargeQueryItem {
    private String billId;
    private String name;
    private String icon;
    private String color;
    private int type;
    /**
     * This is the sum over all the category's matched charges, not one charge's amount. For
     * example, three charges of 40.0 give 120.0, with count 3.
     */
    private double money;
    private int count;

    public ChargeQueryItem(String billId, String name, String icon, String color, int type, double money, int count) {
        this.billId = billId;
        this.name = name;
        this.icon = icon;
        this.color = color;
        this.type = type;
        this.money = money;
        this.count = count;
    }

    public String getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    /**
     * 0 income, otherwise expense.
     */
    public int getType() {
        return type;
    }

    public double getMoney() {
        return money;
    }

    public int getCount() {
        return count;
    }
}
