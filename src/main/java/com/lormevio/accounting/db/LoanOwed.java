package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A loan: money lent (itype 0) or borrowed (itype 1) between thisFund (the loan account) and targetFund; iend 1 once
 * settled, eTargetFund being the account of the settlement.
 */
@DatabaseTable(tableName = "bk_loan")
public class LoanOwed {

    @DatabaseField(id = true)
    private String loanid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int itype;

    @DatabaseField
    private String lender;

    @DatabaseField
    private double jmoney;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cborrowdate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cenddate;

    @DatabaseField
    private int iend;

    @DatabaseField(columnName = "cthefundid", foreign = true)
    private transient FundAccount thisFund;
    /** Id of thisFund, carried in JSON in place of the object. */
    private String cthefundid;

    @DatabaseField(columnName = "ctargetfundid", foreign = true)
    private transient FundAccount targetFund;
    /** Id of targetFund, carried in JSON in place of the object. */
    private String ctargetfundid;

    @DatabaseField(columnName = "cetarget", foreign = true)
    private transient FundAccount eTargetFund;
    /** Id of eTargetFund, carried in JSON in place of the object. */
    private String cetarget;

    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;
    /** Id of remind, carried in JSON in place of the object. */
    private String cremindid;

    @DatabaseField
    private String cmemo;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public LoanOwed() {
    }

    public String getLoanId() {
        return loanid;
    }

    public void setLoanId(String loanid) {
        this.loanid = loanid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getType() {
        return itype;
    }

    public void setType(int itype) {
        this.itype = itype;
    }

    public String getLenderOrBorrower() {
        return lender;
    }

    public void setLenderOrBorrower(String lender) {
        this.lender = lender;
    }

    public double getLoanOwedMoney() {
        return jmoney;
    }

    public void setLoanOwedMoney(double jmoney) {
        this.jmoney = jmoney;
    }

    public Date getLoanOwedDate() {
        return cborrowdate;
    }

    public void setLoanOwedDate(Date cborrowdate) {
        this.cborrowdate = cborrowdate;
    }

    public Date getEndDate() {
        return cenddate;
    }

    public void setEndDate(Date cenddate) {
        this.cenddate = cenddate;
    }

    public int getIsEnd() {
        return iend;
    }

    public void setIsEnd(int iend) {
        this.iend = iend;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public FundAccount geteTargetFund() {
        return eTargetFund;
    }

    public void seteTargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
    }

    public String getMemo() {
        return cmemo;
    }

    public void setMemo(String cmemo) {
        this.cmemo = cmemo;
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

    public int getOperationType() {
        return operatortype;
    }

    public void setOperationType(int operatortype) {
        this.operatortype = operatortype;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        cuserid = user == null ? null : user.getUserId();
        cthefundid = thisFund == null ? null : thisFund.getFundId();
        ctargetfundid = targetFund == null ? null : targetFund.getFundId();
        cetarget = eTargetFund == null ? null : eTargetFund.getFundId();
        cremindid = remind == null ? null : remind.getRemindId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        user = cuserid == null ? null : new User(cuserid);
        thisFund = cthefundid == null ? null : FundAccount.withId(cthefundid);
        targetFund = ctargetfundid == null ? null : FundAccount.withId(ctargetfundid);
        eTargetFund = cetarget == null ? null : FundAccount.withId(cetarget);
        remind = cremindid == null ? null : new Remind(cremindid);
    }

}
