/*
 * Holds one listed charge together with its category and fund account fields. The constructor sets
 * every value once, and the getters only read them back, so nothing here checks, converts or
 * changes a value after construction.
 */
package com.lormevio.accounting.data;

/**
 * One charge as the report lists show it: the charge, its category and its account.
 */
public class ChargeItemData {
    private String chargeId;
    private double money;
    /**
     * Kept as text, not a Date. Because the "yyyy-MM-dd" form is zero-padded, comparing two of
     * these strings orders them by day.
     */
    private String date;
    private String memo;
    private String billId;
    private String billName;
    private String billIcon;
    private String billColor;
    /**
     * The getter's comment says 0 is income and every other value is expense. Code that splits
     * totals should therefore test for 0 and not for one particular expense code.
     */
    private int billType;
    private String fundId;
    private String fundName;
    private String booksId;
    private String thumbUrl;

    /**
     * The arguments are stored exactly as given, in field order. Null strings stay null, and money
     * may be zero or negative.
     */
    public ChargeItemData(String chargeId, double money, String date, String memo, String billId, String billName,
                          String billIcon, String billColor, int billType, String fundId, String fundName,
                          String booksId, String thumbUrl) {
        this.chargeId = chargeId;
        this.money = money;
        this.date = date;
        this.memo = memo;
        this.billId = billId;
        this.billName = billName;
        this.billIcon = billIcon;
        this.billColor = billColor;
        this.billType = billType;
        this.fundId = fundId;
        this.fundName = fundName;
        this.booksId = booksId;
        this.thumbUrl = thumbUrl;
    }

    public String getChargeId() {
        return chargeId;
    }

    /**
     * The charge amount, or the member's share of it in the member queries.
     */
    public double getMoney() {
        return money;
    }

    /**
     * Bill date, "yyyy-MM-dd".
     */
    public String getDate() {
        return date;
    }

    public String getMemo() {
        return memo;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillName() {
        return billName;
    }

    public String getBillIcon() {
        return billIcon;
    }

    public String getBillColor() {
        return billColor;
    }

    /**
     * 0 income, otherwise expense.
     */
    public int getBillType() {
        return billType;
    }

    public String getFundId() {
        return fundId;
    }

    public String getFundName() {
        return fundName;
    }

    public String getBooksId() {
        return booksId;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
