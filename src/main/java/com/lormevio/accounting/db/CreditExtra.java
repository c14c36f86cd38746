package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * The card data of a credit fund account. Its id ccardid is the fund id of that account (kept in cfundid too);
 * ibilldate and irepaymentdate are days of the month.
 */
@DatabaseTable(tableName = "bk_user_credit")
public class CreditExtra {

    @DatabaseField(id = true)
    private String ccardid;

    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;
    /** Id of fundAccount, carried in JSON in place of the object. */
    private String cfundid;

    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;
    /** Id of remind, carried in JSON in place of the object. */
    private String cremindid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int itype;

    @DatabaseField
    private int ibilldate;

    @DatabaseField
    private int irepaymentdate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public CreditExtra() {
    }

    static CreditExtra withId(String creditId) {
        CreditExtra creditExtra = new CreditExtra();
        creditExtra.ccardid = creditId;
        creditExtra.fundAccount = FundAccount.withId(creditId);
        return creditExtra;
    }

    public String getCreditId() {
        return ccardid;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public Remind getRemind() {
        return remind;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setType(int itype) {
        this.itype = itype;
    }

    public int getBillDate() {
        return ibilldate;
    }

    public int getPaymentDueDate() {
        return irepaymentdate;
    }

    public Date getUpdateTime() {
        return cwritedate;
    }

    public void setUpdateTime(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

    public void setVersion(long iversion) {
        this.iversion = iversion;
    }

    public int getOperationType() {
        return operatortype;
    }

    public void setOperationType(int operatortype) {
        this.operatortype = operatortype;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        cfundid = fundAccount == null ? null : fundAccount.getFundId();
        cremindid = remind == null ? null : remind.getRemindId();
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        fundAccount = cfundid == null ? null : FundAccount.withId(cfundid);
        remind = cremindid == null ? null : new Remind(cremindid);
        user = cuserid == null ? null : new User(cuserid);
    }

}
