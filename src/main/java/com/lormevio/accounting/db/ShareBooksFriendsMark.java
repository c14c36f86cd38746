package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * The name a user (cuserid) gives another member (cfriendid) of a shared book. The id is
 * cbooksid + "/" + cuserid + "/" + cfriendid.
 */
@DatabaseTable(tableName = "bk_share_books_friends_mark")
public class ShareBooksFriendsMark {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "cbooksid", foreign = true)
    private transient ShareBooks shareBooks;
    /** Id of shareBooks, carried in JSON in place of the object. */
    private String cbooksid;

    @DatabaseField
    private String cuserid;

    @DatabaseField
    private String cfriendid;

    @DatabaseField
    private String cmark;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public ShareBooksFriendsMark() {
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public String getUserId() {
        return cuserid;
    }

    public String getFriendId() {
        return cfriendid;
    }

    public String getMark() {
        return cmark;
    }

    public void setMark(String cmark) {
        this.cmark = cmark;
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
        cbooksid = shareBooks == null ? null : shareBooks.getBooksId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        shareBooks = cbooksid == null ? null : new ShareBooks(cbooksid);
        id = cbooksid + "/" + cuserid + "/" + cfriendid;
    }

}
