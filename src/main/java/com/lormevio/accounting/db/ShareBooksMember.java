package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A user in a shared book (istate 0 = member now). The id is cbooksid + "/" + cmemberid.
 */
@DatabaseTable(tableName = "bk_share_books_member")
public class ShareBooksMember {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "cbooksid", foreign = true)
    private transient ShareBooks shareBooks;
    /** Id of shareBooks, carried in JSON in place of the object. */
    private String cbooksid;

    @DatabaseField
    private String cmemberid;

    @DatabaseField
    private int istate;

    @DatabaseField
    private String cicon;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cjoindate;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cleavedate;

    public ShareBooksMember() {
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public String getMemberId() {
        return cmemberid;
    }

    public int getState() {
        return istate;
    }

    public void setIcon(String cicon) {
        this.cicon = cicon;
    }

    public Date getLeaveDate() {
        return cleavedate;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        cbooksid = shareBooks == null ? null : shareBooks.getBooksId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        shareBooks = cbooksid == null ? null : new ShareBooks(cbooksid);
        id = cbooksid + "/" + cmemberid;
    }

}
