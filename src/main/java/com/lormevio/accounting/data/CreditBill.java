/*
 * Describes a credit card's current bill around the CreditExtra given at construction. Every other
 * field starts at 0 or false and is filled in afterwards through its setter, so readers see
 * defaults until the caller has set them.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;

/**
 * The current bill of a credit card: its month, days to the bill and to the due day, and the
 * income and expense of the bill period.
 */
public class CreditBill {
    private CreditExtra creditExtra;
    private int billMonth;
    private int daysToPaymentDue;
    private int daysToBill;
    /**
     * Stays false until setNeedRepay is called. Nothing in this class derives it from the days or
     * the amounts.
     */
    private boolean needRepay;
    private double income;
    private double expense;

    /**
     * Only the card's extra settings are required here. The month, the day counts, the repay flag
     * and the totals are added later through the setters.
     */
    public CreditBill(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public int getBillMonth() {
        return billMonth;
    }

    public void setBillMonth(int billMonth) {
        this.billMonth = billMonth;
    }

    public int getDaysToPaymentDue() {
        return daysToPaymentDue;
    }

    public void setDaysToPaymentDue(int daysToPaymentDue) {
        this.daysToPaymentDue = daysToPaymentDue;
    }

    public int getDaysToBill() {
        return daysToBill;
    }

    public void setDaysToBill(int daysToBill) {
        this.daysToBill = daysToBill;
    }

    public boolean isNeedRepay() {
        return needRepay;
    }

    public void setNeedRepay(boolean needRepay) {
        this.needRepay = needRepay;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }
}
