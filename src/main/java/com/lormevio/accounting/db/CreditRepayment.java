package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A repayment of a credit card, paid at once (iinstalmentcount 0) or in instalments. crepaymentmonth is the month
 * of the bill it pays.
 */
@DatabaseTable(tableName = "bk_credit_repayment")
public class CreditRepayment {

    @DatabaseField(id = true)
    private String crepaymentid;

    @DatabaseField(columnName = "ccardid", foreign = true, foreignAutoRefresh = true)
    private transient CreditExtra creditExtra;
    /** Id of creditExtra, carried in JSON in place of the object. */
    private String ccardid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int iinstalmentcount;

    @DatabaseField
    private double repaymentmoney;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date capplydate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM")
    private Date crepaymentmonth;

    @DatabaseField
    private double ipoundagerate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public CreditRepayment() {
    }

    public String getRepaymentId() {
        return crepaymentid;
    }

    public void setRepaymentId(String crepaymentid) {
        this.crepaymentid = crepaymentid;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getInstalmentCount() {
        return iinstalmentcount;
    }

    public double getRepaymentMoney() {
        return repaymentmoney;
    }

    public Date getApplyDate() {
        return capplydate;
    }

    public Date getRepaymentMonth() {
        return crepaymentmonth;
    }

    public double getPoundageRate() {
        return ipoundagerate;
    }

    public Date getWriteDate() {
        return cwritedate;
    }

    public void setWriteDate(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

    public void setVersion(long iversion) {
        this.iversion = iversion;
    }

    public int getOperatorType() {
        return operatortype;
    }

    public void setOperatorType(int operatortype) {
        this.operatortype = operatortype;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        ccardid = creditExtra == null ? null : creditExtra.getCreditId();
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        creditExtra = ccardid == null ? null : CreditExtra.withId(ccardid);
        user = cuserid == null ? null : new User(cuserid);
    }

}
