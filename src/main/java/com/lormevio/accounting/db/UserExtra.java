package com.lormevio.accounting.db;

import android.content.Context;
import android.text.TextUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Logger;
import java.sql.SQLException;

/**
 * Per-user settings kept on this device only: the book in use (cbooksid, empty = the default book whose id is the
 * user id), the accounts summed on the fund page, the offline sync mark, the lock settings and the tree data.
 */
@DatabaseTable(tableName = "bk_user_extra")
public class UserExtra {

    @DatabaseField(id = true)
    private String cuserid;

    @DatabaseField
    private String cbooksid;

    @DatabaseField
    private String cfundids;

    @DatabaseField
    private long ioffsyncver;

    @DatabaseField
    private String clastemail;

    @DatabaseField
    private String cgesturepwd;

    @DatabaseField
    private int itreedays;

    @DatabaseField
    private String ctreetime;

    @DatabaseField
    private String ctreeurl;

    @DatabaseField
    private String ctreegifurl;

    private transient AccountBook accountBook;

    public UserExtra() {
    }

    public UserExtra(User user) {
        this.cuserid = user.getUserId();
    }

    public void setCurBooksType(String cbooksid) {
        this.cbooksid = cbooksid;
    }

    public String getFundIds() {
        return cfundids;
    }

    public void setFundIds(String cfundids) {
        this.cfundids = cfundids;
    }

    public long getOffLineSyncVer() {
        return ioffsyncver;
    }

    public void setOffLineSyncVer(long ioffsyncver) {
        this.ioffsyncver = ioffsyncver;
    }

    public void setLastEmail(String clastemail) {
        this.clastemail = clastemail;
    }

    public void setGesturePwd(String cgesturepwd) {
        this.cgesturepwd = cgesturepwd;
    }

    public int getTreeDays() {
        return itreedays;
    }

    public String getTreeTime() {
        return ctreetime;
    }

    public void setTreeDays(int itreedays) {
        this.itreedays = itreedays;
    }

    public void setTreeTime(String ctreetime) {
        this.ctreetime = ctreetime;
    }

    public void setTreeUrl(String ctreeurl) {
        this.ctreeurl = ctreeurl;
    }

    public void setTreeGifUrl(String ctreegifurl) {
        this.ctreegifurl = ctreegifurl;
    }

    /** The book in use: the user's own book or a shared book with that id, read once from the database. */
    public AccountBook getAccountBook() {
        String booksId = TextUtils.isEmpty(cbooksid) ? cuserid : cbooksid;
        if (accountBook == null || !booksId.equals(accountBook.getBooksId())) {
            try {
                DBHelper helper = DBHelper.getInstance(JZApp.getAppContext());
                accountBook = helper.getBooksTypeDao().queryForId(booksId);
                if (accountBook == null) {
                    accountBook = helper.getShareBooksDao().queryForId(booksId);
                }
            } catch (SQLException e) {
                new Logger().error("load current books failed!", e);
            }
            if (accountBook == null) {
                accountBook = new BooksType(booksId);
            }
        }
        return accountBook;
    }

    public boolean hasGesturePwd() {
        return !TextUtils.isEmpty(cgesturepwd);
    }

    /** The fingerprint lock belongs to the device, so it is kept in the preferences, per user. */
    public boolean hasFingerPwd(Context context) {
        return context.getSharedPreferences("user_extra", Context.MODE_PRIVATE).getBoolean("finger_" + cuserid, false);
    }

    public void setHasFingerPwd(Context context, boolean hasFingerPwd) {
        context.getSharedPreferences("user_extra", Context.MODE_PRIVATE).edit().putBoolean("finger_" + cuserid, hasFingerPwd).apply();
    }

}
