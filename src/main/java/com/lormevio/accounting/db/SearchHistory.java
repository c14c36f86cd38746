/*
 * Maps one row of bk_search_history: a searched text, its user and the time of the search.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A text the user searched charges for.
 */
@DatabaseTable(tableName = "bk_search_history")
public class SearchHistory {

    /**
     * ORMLite assigns the key on insert, so it stays null until the row is stored.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * The user is stored as its id in column cuserid.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private User user;

    @DatabaseField
    private String csearchstr;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date ctime;

    public SearchHistory() {
    }

    public User getUser() {
        return user;
    }

    public String getSearchStr() {
        return csearchstr;
    }

    public Date getDate() {
        return ctime;
    }

    public void setDate(Date ctime) {
        this.ctime = ctime;
    }

}
