package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user of the app (table bk_user). cuserid must stay the first column: raw queries read it as column 0.
 * The book in use and the settings that are not synced live in {@link UserExtra}.
 */
@DatabaseTable(tableName = "bk_user")
public class User {

    @DatabaseField(id = true)
    private String cuserid;

    @DatabaseField
    private String booksType;

    @DatabaseField
    private String cfpwd;

    @DatabaseField
    private int operatortype;

    @DatabaseField
    private String cmobileno;

    @DatabaseField
    private String cnickname;

    @DatabaseField
    private String crealname;

    @DatabaseField
    private String cicon;

    @DatabaseField
    private int iregister;

    private transient UserExtra userExtra;

    public User() {
    }

    public User(String userId) {
        this.cuserid = userId;
    }

    public String getUserId() {
        return cuserid;
    }

    public String getOldBooksType() {
        return booksType;
    }

    public String getFundPwd() {
        return cfpwd;
    }

    public String getMobileNo() {
        return cmobileno;
    }

    public void setMobileNo(String cmobileno) {
        this.cmobileno = cmobileno;
    }

    public String getNickName() {
        return cnickname;
    }

    public String getRealName() {
        return crealname;
    }

    public String getIcon() {
        return cicon;
    }

    public UserExtra getUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }

    /** The book in use, as a BooksType (only its id is filled when it is a shared book). */
    public BooksType getBooksType() {
        AccountBook book = userExtra.getAccountBook();
        return book instanceof BooksType ? (BooksType) book : new BooksType(book.getBooksId());
    }

    /** A user who signed up on the server (1); the local no-login user has 0. */
    public boolean isUserRegistered() {
        return iregister == 1;
    }

    @Override
    public String toString() {
        return "User{cuserid='" + cuserid + "', iregister=" + iregister + "}";
    }

}
