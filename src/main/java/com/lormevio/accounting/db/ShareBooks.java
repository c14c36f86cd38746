/*
 * Extends the book entity with the ids of a shared book's creator and admin, both stored as plain
 * strings. For parcelling, the superclass writes its fields first and these two are appended after
 * them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A book shared between several users; its members are {@link ShareBooksMember} rows.
 */
@DatabaseTable(tableName = "bk_share_books")
public class ShareBooks extends AccountBook {

    @DatabaseField
    private String ccreatorid;

    @DatabaseField
    private String cadminid;

    public ShareBooks() {
    }

    public ShareBooks(String booksId) {
        super(booksId);
    }

    /**
     * super(in) must run first because writeToParcel writes the superclass fields before these two
     * strings.
     */
    private ShareBooks(Parcel in) {
        super(in);
        ccreatorid = in.readString();
        cadminid = in.readString();
    }

    public String getCreatorId() {
        return ccreatorid;
    }

    public void setCreatorId(String ccreatorid) {
        this.ccreatorid = ccreatorid;
    }

    public String getAdminId() {
        return cadminid;
    }

    public void setAdminId(String cadminid) {
        this.cadminid = cadminid;
    }

    /**
     * Appending after the superclass fields keeps the order that the private constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ccreatorid);
        dest.writeString(cadminid);
    }

    /**
     * Unparcelling through this creator yields a ShareBooks with both extra ids filled.
     */
    public static final Creator<ShareBooks> CREATOR = new Creator<ShareBooks>() {
        @Override
        public ShareBooks createFromParcel(Parcel in) {
            return new ShareBooks(in);
        }

        @Override
        public ShareBooks[] newArray(int size) {
            return new ShareBooks[size];
        }
    };

}
