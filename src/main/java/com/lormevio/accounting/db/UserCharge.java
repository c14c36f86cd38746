/*
 * Maps one charge row of bk_user_charge through ORMLite. Three links (user, category, fund
 * account) are transient objects stored as foreign ids, each with a String twin that JSON carries,
 * kept in step by updateForeignId before serialising and restoreForeignId after parsing. Loading a
 * charge also loads its category and fund account rows, but not its user. ichargetype and cid
 * together say where a charge came from. The member shares are held in a list that is neither a
 * column nor part of JSON, so callers set and read it themselves.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import java.util.List;

/**
 * One charge (a row of the account). ichargetype: 0 normal, 1 from an auto config, 2 loan, 3 repayment, 4 transfer pair,
 * 5 transfer cycle, 6 shared book; cid is the id of that config/loan/repayment/pair/cycle/book. loanid and iconfigid
 * are the links of the old versions that upgradeV9 moves into cid.
 */
@DatabaseTable(tableName = "bk_user_charge")
public class UserCharge {

    /**
     * MemberCharge builds its key from this id, so changing it means re-keying the member shares.
     */
    @DatabaseField(id = true)
    private String ichargeid;

    /**
     * Not auto-refreshed, so a loaded charge holds a User with only its id.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    /**
     * Auto-refresh runs an extra query per loaded charge, for the category and likewise for the
     * fund account below.
     */
    @DatabaseField(columnName = "ibillid", foreign = true, foreignAutoRefresh = true)
    private transient BillType billType;
    /** Id of billType, carried in JSON in place of the object. */
    private String ibillid;

    @DatabaseField(columnName = "ifunsid", foreign = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;
    /** Id of fundAccount, carried in JSON in place of the object. */
    private String ifunsid;

    @DatabaseField
    private double imoney;

    /**
     * Stored as date only, so any time of day is dropped when written; the time lives in
     * cdetaildate.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cbilldate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date clientadddate;

    /**
     * Kept as free text, separate from cbilldate, so the time of day is not parsed or checked
     * here.
     */
    @DatabaseField
    private String cdetaildate;

    @DatabaseField
    private String cmemo;

    @DatabaseField
    private String cimgurl;

    @DatabaseField
    private String thumburl;

    @DatabaseField
    private String cbooksid;

    @DatabaseField
    private int ichargetype;

    /**
     * Read together with ichargetype; for a normal charge (type 0) there is no config, loan, pair,
     * cycle or book for it to name.
     */
    @DatabaseField
    private String cid;

    @DatabaseField
    private String loanid;

    @DatabaseField
    private String iconfigid;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    /**
     * Not a database field and transient, so it is neither stored in this row nor carried in JSON;
     * it stays null until setMemberCharges is called.
     */
    private transient List<MemberCharge> memberCharges;

    public UserCharge() {
    }

    /**
     * Gives a charge that carries only its key, as MemberCharge.restoreForeignId builds it.
     */
    public UserCharge(String chargeId) {
        this.ichargeid = chargeId;
    }

    public String getChargeId() {
        return ichargeid;
    }

    public void setChargeId(String ichargeid) {
        this.ichargeid = ichargeid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public double getMoney() {
        return imoney;
    }

    public void setMoney(double imoney) {
        this.imoney = imoney;
    }

    public Date getDate() {
        return cbilldate;
    }

    public void setDate(Date cbilldate) {
        this.cbilldate = cbilldate;
    }

    public Date getUpdateTime() {
        return cwritedate;
    }

    public void setUpdateTime(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

    public void setClientAddDate(Date clientadddate) {
        this.clientadddate = clientadddate;
    }

    public String getDetailTime() {
        return cdetaildate;
    }

    public void setDetailTime(String cdetaildate) {
        this.cdetaildate = cdetaildate;
    }

    public String getMemo() {
        return cmemo;
    }

    public void setMemo(String cmemo) {
        this.cmemo = cmemo;
    }

    public String getImgUrl() {
        return cimgurl;
    }

    public void setImgUrl(String cimgurl) {
        this.cimgurl = cimgurl;
    }

    public String getImgThumbUrl() {
        return thumburl;
    }

    public void setImgThumbUrl(String thumburl) {
        this.thumburl = thumburl;
    }

    public String getBooksId() {
        return cbooksid;
    }

    public void setBooksId(String cbooksid) {
        this.cbooksid = cbooksid;
    }

    public int getType() {
        return ichargetype;
    }

    public void setType(int ichargetype) {
        this.ichargetype = ichargetype;
    }

    public String getTypeId() {
        return cid;
    }

    public void setTypeId(String cid) {
        this.cid = cid;
    }

    public String getLoanId() {
        return loanid;
    }

    public String getAutoConfigId() {
        return iconfigid;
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

    public List<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    public void setMemberCharges(List<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        // Call before JSON serialisation, or the three link ids stay unset.
        cuserid = user == null ? null : user.getUserId();
        ibillid = billType == null ? null : billType.getId();
        ifunsid = fundAccount == null ? null : fundAccount.getFundId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // Each rebuilt link holds only its id; the auto-refresh of a database load does not happen
        // here.
        user = cuserid == null ? null : new User(cuserid);
        billType = ibillid == null ? null : new BillType(ibillid);
        // Fund accounts are rebuilt through FundAccount.withId, not through a constructor.
        fundAccount = ifunsid == null ? null : FundAccount.withId(ifunsid);
    }

}
