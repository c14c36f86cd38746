/*
 * Pairs a fund account's display fields with its balance. Only the balance can be replaced after
 * construction. The natural order compares the order field alone, so sorting a list lines the
 * accounts up by order, whatever their names or balances.
 */
package com.lormevio.accounting.data;

import android.support.annotation.NonNull;

/**
 * A fund account with its balance. Sorted by order.
 */
public class FundAccountMoney implements Comparable<FundAccountMoney> {
    private String fundId;
    private String name;
    private String memo;
    private String icon;
    private String color;
    private double money;
    /**
     * This is a boxed Integer, so it can hold null. compareTo unboxes it, which means sorting
     * requires every account in the list to have a non-null order.
     */
    private Integer order;
    private String fundTypeId;
    private String startColor;
    private String endColor;

    public FundAccountMoney(String fundId, String name, String memo, String icon, String color, double money,
                            Integer order, String fundTypeId, String startColor, String endColor) {
        this.fundId = fundId;
        this.name = name;
        this.memo = memo;
        this.icon = icon;
        this.color = color;
        this.money = money;
        this.order = order;
        this.fundTypeId = fundTypeId;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public String getFundId() {
        return fundId;
    }

    public String getName() {
        return name;
    }

    public String getMemo() {
        return memo;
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

    /**
     * The only setter: the balance can be replaced after construction while the account fields
     * stay fixed.
     */
    public void setMoney(double money) {
        this.money = money;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * The parent (type) account id: "3" and "16" are credit cards.
     */
    public String getFundTypeId() {
        return fundTypeId;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    @Override
    public int compareTo(@NonNull FundAccountMoney o) {
        // Sorts ascending: accounts with order 3 and 1 come out as 1, then 3. Equal orders compare
        // as 0, so a stable sort such as Collections.sort keeps them in their input order.
        return order.compareTo(o.order);
    }
}
