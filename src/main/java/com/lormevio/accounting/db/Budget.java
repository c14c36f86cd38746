/*
 * Maps one row of the bk_user_budget table through ORMLite and carries the same record as JSON.
 * The user and book links are stored as foreign columns that hold only their ids. Because those
 * object fields are transient, updateForeignId must run before a Budget is written to JSON so that
 * the ids travel in the String fields. restoreForeignId must run after reading JSON, rebuilding
 * User and BooksType objects that hold only an id.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A budget of one book for a period from csdate to cedate; cbilltype is all or one category id.
 */
@DatabaseTable(tableName = "bk_user_budget")
public class Budget {

    /**
     * Primary key; ORMLite fills it by reflection when it reads a row, as no setter for it exists
     * here.
     */
    @DatabaseField(id = true)
    private String ibid;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField(columnName = "cbooksid", foreign = true)
    private transient BooksType booksType;
    /** Id of booksType, carried in JSON in place of the object. */
    private String cbooksid;

    @DatabaseField
    private Integer itype;

    @DatabaseField
    private String cbilltype;

    /**
     * Stored as text with day precision, so any time of day on the Date is dropped when written;
     * the end date below uses the same format.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date csdate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date cedate;

    /**
     * Wrapper types let these columns hold null, whereas the primitive int and long fields of this
     * class fall back to 0 when never set.
     */
    @DatabaseField
    private Double imoney;

    @DatabaseField
    private Double iremindmoney;

    @DatabaseField
    private Integer istate;

    @DatabaseField
    private Integer islastday;

    @DatabaseField
    private int ihasremind;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cadddate;

    /**
     * Kept as text to the millisecond, unlike the day-only period dates, so two writes on the same
     * day still compare in order.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public Budget() {
    }

    public String getBudgetId() {
        return ibid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public Integer getType() {
        return itype;
    }

    public void setType(Integer itype) {
        this.itype = itype;
    }

    public void setBillType(String cbilltype) {
        this.cbilltype = cbilltype;
    }

    public void setStartdate(Date csdate) {
        this.csdate = csdate;
    }

    public void setEndDate(Date cedate) {
        this.cedate = cedate;
    }

    public void setBudgetMoney(Double imoney) {
        this.imoney = imoney;
    }

    public void setRemindMoney(Double iremindmoney) {
        this.iremindmoney = iremindmoney;
    }

    public void setState(Integer istate) {
        this.istate = istate;
    }

    public void setIsLastDay(Integer islastday) {
        this.islastday = islastday;
    }

    public void setHasRemind(int ihasremind) {
        this.ihasremind = ihasremind;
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
        // A missing link yields a null id, so the JSON carries no value for it instead of the call
        // failing.
        cuserid = user == null ? null : user.getUserId();
        cbooksid = booksType == null ? null : booksType.getBooksId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // The rebuilt objects hold only their ids; every other field stays unset until the row is
        // read from the database.
        user = cuserid == null ? null : new User(cuserid);
        booksType = cbooksid == null ? null : new BooksType(cbooksid);
    }

}
