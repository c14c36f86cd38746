/*
 * Maps one row of bk_fund_info through ORMLite and carries it as JSON. Accounts form a tree
 * through the self-referencing parent column and link to their owner through the user column. Both
 * links are transient object fields stored by id, so updateForeignId must run before writing JSON
 * and restoreForeignId after reading it. The overloaded constructors chain onto one another, each
 * adding fields to the seven-argument base.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A fund account. The parent kinds (ids 1..16) have no user and no parent; the user's accounts point at one
 * of them through cparent. itype 1 marks the credit kinds.
 */
@DatabaseTable(tableName = "bk_fund_info")
public class FundAccount {

    @DatabaseField(id = true)
    private String cfundid;

    @DatabaseField
    private String cacctname;

    @DatabaseField
    private String cmemo;

    @DatabaseField
    private String cicoin;

    @DatabaseField
    private String ccolor;

    @DatabaseField
    private String cstartcolor;

    @DatabaseField
    private String cendcolor;

    /**
     * Self-reference: the column holds another row's cfundid, and because no foreignAutoRefresh is
     * set, a loaded parent has only its id filled in.
     */
    @DatabaseField(columnName = "cparent", foreign = true)
    private transient FundAccount parent;
    /** Id of parent, carried in JSON in place of the object. */
    private String cparent;

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private int iorder;

    @DatabaseField
    private int idisplay;

    /**
     * Kept as a String even though it holds a kind code.
     */
    @DatabaseField
    private String itype;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public FundAccount() {
    }

    /**
     * Fields not passed here keep their defaults: 0 for order and display, and null for type, the
     * start and end colours and the update time.
     */
    public FundAccount(String fundId, String name, String memo, String icon, FundAccount parent, User user,
                       String color) {
        this.cfundid = fundId;
        this.cacctname = name;
        this.cmemo = memo;
        this.cicoin = icon;
        this.parent = parent;
        this.user = user;
        this.ccolor = color;
    }

    public FundAccount(String fundId, String name, String memo, String icon, FundAccount parent, User user,
                       String color, int isDisplay) {
        // Chains to the base constructor, then adds the display flag.
        this(fundId, name, memo, icon, parent, user, color);
        this.idisplay = isDisplay;
    }

    public FundAccount(String fundId, String name, String memo, String icon, FundAccount parent, User user,
                       String color, int isDisplay, String startColor, String endColor) {
        this(fundId, name, memo, icon, parent, user, color, isDisplay);
        this.cstartcolor = startColor;
        this.cendcolor = endColor;
    }

    /**
     * The order arrives as text and is parsed, so "3" gives 3; null or non-numeric text throws
     * NumberFormatException and no object is returned.
     */
    public FundAccount(String fundId, String name, String memo, String icon, FundAccount parent, User user,
                       String color, String type, String order) {
        this(fundId, name, memo, icon, parent, user, color);
        this.itype = type;
        this.iorder = Integer.parseInt(order);
    }

    /**
     * Package-level factory for an object holding only the id. restoreForeignId here and in
     * CreditExtra uses it to stand for a linked account.
     */
    static FundAccount withId(String fundId) {
        FundAccount fundAccount = new FundAccount();
        fundAccount.cfundid = fundId;
        return fundAccount;
    }

    public String getFundId() {
        return cfundid;
    }

    public void setFundId(String cfundid) {
        this.cfundid = cfundid;
    }

    public String getAccountName() {
        return cacctname;
    }

    public void setAccountMemo(String cmemo) {
        this.cmemo = cmemo;
    }

    public void setIcon(String cicoin) {
        this.cicoin = cicoin;
    }

    public void setColor(String ccolor) {
        this.ccolor = ccolor;
    }

    public void setStartColor(String cstartcolor) {
        this.cstartcolor = cstartcolor;
    }

    public void setEndColor(String cendcolor) {
        this.cendcolor = cendcolor;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getOrder() {
        return iorder;
    }

    public void setOrder(int iorder) {
        this.iorder = iorder;
    }

    public void setIsDisplay(int idisplay) {
        this.idisplay = idisplay;
    }

    public void setType(String itype) {
        this.itype = itype;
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
        // A missing link gives a null id, so a top-level kind with neither parent nor user
        // serializes with both ids null.
        cparent = parent == null ? null : parent.getFundId();
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // Rebuilt links hold only ids; their names, colours and other fields stay unset until the
        // rows are read from the database.
        parent = cparent == null ? null : FundAccount.withId(cparent);
        user = cuserid == null ? null : new User(cuserid);
    }

}
