package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A transfer between two fund accounts, once (icycletype -1) or repeated; each run writes a pair of charges.
 */
@DatabaseTable(tableName = "bk_transfer_cycle")
public class TransferCycle {

    @DatabaseField(id = true)
    private String icycleid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int icycletype;

    @DatabaseField(columnName = "ctransferoutid", foreign = true)
    private transient FundAccount outAccount;
    /** Id of outAccount, carried in JSON in place of the object. */
    private String ctransferoutid;

    @DatabaseField(columnName = "ctransferinid", foreign = true)
    private transient FundAccount inAccount;
    /** Id of inAccount, carried in JSON in place of the object. */
    private String ctransferinid;

    @DatabaseField
    private double imoney;

    @DatabaseField
    private String cmemo;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cbegindate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cadddate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public TransferCycle() {
    }

    public String getCycleId() {
        return icycleid;
    }

    public User getUser() {
        return user;
    }

    public int getCycleType() {
        return icycletype;
    }

    public FundAccount getOutAccount() {
        return outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public double getMoney() {
        return imoney;
    }

    public String getMemo() {
        return cmemo;
    }

    public Date getStartDate() {
        return cbegindate;
    }

    public void setAddTime(Date cadddate) {
        this.cadddate = cadddate;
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
        ctransferoutid = outAccount == null ? null : outAccount.getFundId();
        ctransferinid = inAccount == null ? null : inAccount.getFundId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        user = cuserid == null ? null : new User(cuserid);
        outAccount = ctransferoutid == null ? null : FundAccount.withId(ctransferoutid);
        inAccount = ctransferinid == null ? null : FundAccount.withId(ctransferinid);
    }

}
