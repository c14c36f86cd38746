/*
 * Maps one row of bk_sync, a log entry of the version a user reached in one sync step, the step
 * type and the time. Entries are built once through the full constructor and only read afterwards.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A sync of one user: the version it reached (itype 0 downloaded and merged, 1 upload started) and when.
 */
@DatabaseTable(tableName = "bk_sync")
public class SyncRecord {

    /**
     * A primitive long is 0 before insert, and ORMLite assigns the key when the row is created.
     */
    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Only the user's id is stored, in column cuserid.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private User user;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int itype;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date time;

    public SyncRecord() {
    }

    public SyncRecord(User user, long version, int type, Date time) {
        this.user = user;
        this.iversion = version;
        this.itype = type;
        this.time = time;
    }

    public User getUser() {
        return user;
    }

    public long getVersion() {
        return iversion;
    }

    public int getType() {
        return itype;
    }

    public Date getTime() {
        return time;
    }

}
