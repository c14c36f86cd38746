/*
 * Holds one category's amount in a period with its display fields and its share of the total, all
 * set once in the constructor.
 */
package com.lormevio.accounting.data;

/**
 * One category's share of a period: its amount and its ratio (0..1) of the period's total.
 */
public class PeriodItem {
    private String billId;
    private String name;
    private String icon;
    private String color;
    private double money;
    /**
     * Stored as given, not computed here. For example, 25.0 out of a 100.0 period total would be
     * passed in as 0.25.
     */
    private double ratio;

    public PeriodItem(String billId, String name, String icon, String color, double money, double ratio) {
        this.billId = billId;
        this.name = name;
        this.icon = icon;
        this.color = color;
        this.money = money;
        this.ratio = ratio;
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

    public double getMoney() {
        return money;
    }

    public double getRatio() {
        return ratio;
    }
}
