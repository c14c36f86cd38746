package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * The share of one member in one charge. The id is ichargeid + "/" + cmemberid.
 */
@DatabaseTable(tableName = "bk_member_charge")
public class MemberCharge {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "ichargeid", foreign = true)
    private transient UserCharge userCharge;
    /** Id of userCharge, carried in JSON in place of the object. */
    private String ichargeid;

    @DatabaseField(columnName = "cmemberid", foreign = true, foreignAutoRefresh = true)
    private transient Member member;
    /** Id of member, carried in JSON in place of the object. */
    private String cmemberid;

    @DatabaseField
    private double imoney;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public MemberCharge() {
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version,
                        int operationType) {
        this.userCharge = userCharge;
        this.member = member;
        this.imoney = money;
        this.cwritedate = updateTime;
        this.iversion = version;
        this.operatortype = operationType;
        this.id = getId();
    }

    /** The key follows the charge and the member: after either changes, setId(getId()) re-keys the row. */
    public String getId() {
        return userCharge == null || member == null ? id : userCharge.getChargeId() + "/" + member.getMemberId();
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public Member getMember() {
        return member;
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

    public void setOperationType(int operatortype) {
        this.operatortype = operatortype;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        ichargeid = userCharge == null ? null : userCharge.getChargeId();
        cmemberid = member == null ? null : member.getMemberId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        userCharge = ichargeid == null ? null : new UserCharge(ichargeid);
        member = cmemberid == null ? null : new Member(cmemberid);
    }

}
