/*
 * Maps one reminder row of bk_user_remind through ORMLite. The owning user is kept twice: as the
 * transient foreign `user` for the database, and as the String `cuserid` for JSON. updateForeignId
 * copies the id into the string before serialising, and restoreForeignId rebuilds a User holding
 * only that id after parsing. The three dates are stored as millisecond text, and cwritedate,
 * iversion and operatortype are set by callers.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A reminder (istate 1 on, 0 off). The defaults have ids userId-0/-1/-2.
 */
@DatabaseTable(tableName = "bk_user_remind")
public class Remind {

    @DatabaseField(id = true)
    private String cremindid;

    @DatabaseField
    private String cremindname;

    @DatabaseField
    private int itype;

    /**
     * Only the user's id goes into column cuserid; a loaded Remind holds a User with only that id
     * set.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int icycle;

    @DatabaseField
    private int istate;

    /**
     * The start date keeps its time of day down to the millisecond, unlike date-only columns such
     * as the charge date.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cstartdate;

    /**
     * Null until a reminder has fired and a caller records the time here.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date clastreminddate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public Remind() {
    }

    /**
     * Gives a Remind that carries only its key.
     */
    public Remind(String remindId) {
        this.cremindid = remindId;
    }

    public String getRemindId() {
        return cremindid;
    }

    public void setRemindId(String cremindid) {
        this.cremindid = cremindid;
    }

    public String getName() {
        return cremindname;
    }

    public void setName(String cremindname) {
        this.cremindname = cremindname;
    }

    public int getType() {
        return itype;
    }

    public void setType(int itype) {
        this.itype = itype;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCycle(int icycle) {
        this.icycle = icycle;
    }

    public void setState(int istate) {
        this.istate = istate;
    }

    public void setStartDate(Date cstartdate) {
        this.cstartdate = cstartdate;
    }

    public Date getLastRemindDate() {
        return clastreminddate;
    }

    public void setLastRemindDate(Date clastreminddate) {
        this.clastreminddate = clastreminddate;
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
        // Must run before JSON serialisation, since `user` is transient and would otherwise leave
        // no owner id.
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // Run after JSON parsing; the User it builds has only its id, so the other user fields
        // must be loaded separately if they are needed.
        user = cuserid == null ? null : new User(cuserid);
    }

}
