package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A charge written again on each period (itype) from cbilldate on while istate is 1; its charges have
 * ichargetype 1 and cid = iconfigid.
 */
@DatabaseTable(tableName = "bk_charge_period_config")
public class AutoConfig {

    @DatabaseField(id = true)
    private String iconfigid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField(columnName = "ibillid", foreign = true)
    private transient BillType billType;
    /** Id of billType, carried in JSON in place of the object. */
    private String ibillid;

    @DatabaseField(columnName = "ifunsid", foreign = true)
    private transient FundAccount fundAccount;
    /** Id of fundAccount, carried in JSON in place of the object. */
    private String ifunsid;

    @DatabaseField
    private String cbooksid;

    @DatabaseField
    private double imoney;

    @DatabaseField
    private String cmemo;

    @DatabaseField
    private int itype;

    @DatabaseField
    private String cmemberids;

    @DatabaseField
    private int istate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cbilldate;

    @DatabaseField
    private String cimgurl;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public AutoConfig() {
    }

    /** Takes over what the user edited on one of the config's charges. */
    public void setUserCharge(UserCharge charge) {
        this.billType = charge.getBillType();
        this.fundAccount = charge.getFundAccount();
        this.cbooksid = charge.getBooksId();
        this.imoney = charge.getMoney();
        this.cmemo = charge.getMemo();
        this.cimgurl = charge.getImgUrl();
    }

    public String getConfigId() {
        return iconfigid;
    }

    public void setConfigId(String iconfigid) {
        this.iconfigid = iconfigid;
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

    public double getMoney() {
        return imoney;
    }

    public int getType() {
        return itype;
    }

    public String getMemberIds() {
        return cmemberids;
    }

    public void setMemberIds(String cmemberids) {
        this.cmemberids = cmemberids;
    }

    public Date getDate() {
        return cbilldate;
    }

    public void setDate(Date cbilldate) {
        this.cbilldate = cbilldate;
    }

    public String getImageUrl() {
        return cimgurl;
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
        cuserid = user == null ? null : user.getUserId();
        ibillid = billType == null ? null : billType.getId();
        ifunsid = fundAccount == null ? null : fundAccount.getFundId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        user = cuserid == null ? null : new User(cuserid);
        billType = ibillid == null ? null : new BillType(ibillid);
        fundAccount = ifunsid == null ? null : FundAccount.withId(ifunsid);
    }

}
