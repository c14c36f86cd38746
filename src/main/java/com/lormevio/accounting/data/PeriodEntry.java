package com.lormevio.accounting.data;

import java.util.Date;

/**
 * The amount of one time slot (a day or a month) of a chart, from begin to end inclusive.
 */
public class PeriodEntry {
    private Date begin;
    private Date end;
    private double money;

    public PeriodEntry(Date begin, Date end, double money) {
        this.begin = begin;
        this.end = end;
        this.money = money;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public double getMoney() {
        return money;
    }
}
