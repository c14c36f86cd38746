package com.lormevio.accounting.db;

import android.os.Parcel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A book of the user's own. The default book's id is the user id.
 */
@DatabaseTable(tableName = "bk_books_type")
public class BooksType extends AccountBook {

    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private String cicon;

    public BooksType() {
    }

    public BooksType(String booksId) {
        super(booksId);
    }

    public BooksType(String booksId, String name, String color, int order, User user, Date updateTime,
                     long version, int operationType, String icon, int parentType) {
        super(booksId);
        this.cbooksname = name;
        this.cbookscolor = color;
        this.iorder = order;
        this.user = user;
        this.cwritedate = updateTime;
        this.iversion = version;
        this.operatortype = operationType;
        this.cicon = icon;
        this.iparenttype = parentType;
    }

    private BooksType(Parcel in) {
        super(in);
        String userId = in.readString();
        user = userId == null ? null : new User(userId);
        cicon = in.readString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        user = cuserid == null ? null : new User(cuserid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(user == null ? null : user.getUserId());
        dest.writeString(cicon);
    }

    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

}
