/*
 * Shared base for the two book tables: it declares the ORMLite columns both carry, their
 * accessors, and the Parcelable form of those columns. Subclasses call the package-private
 * constructors: the empty one for ORMLite, the id one for a bare reference, and the Parcel one to
 * read back what writeToParcel wrote. The read and the write must keep the same fields in the same
 * order with the same types. Otherwise every later field is read from the wrong place.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import java.util.Date;

/**
 * An account book: the user's own ({@link BooksType}, bk_books_type) or a shared one ({@link ShareBooks},
 * bk_share_books). Both tables carry these columns.
 */
public abstract class AccountBook implements Parcelable {

    /**
     * Primary key. ORMLite uses it for lookups by id and for updates.
     */
    @DatabaseField(id = true)
    protected String cbooksid;

    @DatabaseField
    protected String cbooksname;

    @DatabaseField
    protected String cbookscolor;

    @DatabaseField
    protected int iparenttype;

    @DatabaseField
    protected int iorder;

    /**
     * Stored as text with milliseconds, so a Date round-trips through the column to the
     * millisecond.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    protected Date cwritedate;

    /**
     * No getter exists. Only setVersion touches this field here, yet it still goes to the database
     * and into the Parcel.
     */
    @DatabaseField
    protected long iversion;

    @DatabaseField
    protected int operatortype;

    /**
     * ORMLite needs this no-argument constructor to build an object before it sets the columns.
     */
    AccountBook() {
    }

    AccountBook(String booksId) {
        this.cbooksid = booksId;
    }

    AccountBook(Parcel in) {
        cbooksid = in.readString();
        cbooksname = in.readString();
        cbookscolor = in.readString();
        iparenttype = in.readInt();
        iorder = in.readInt();
        // A stored -1 means the write date was null, matching what writeToParcel writes. A real
        // Date at exactly -1 ms would also come back as null.
        long time = in.readLong();
        cwritedate = time == -1 ? null : new Date(time);
        iversion = in.readLong();
        operatortype = in.readInt();
    }

    public String getBooksId() {
        return cbooksid;
    }

    public void setBooksId(String cbooksid) {
        this.cbooksid = cbooksid;
    }

    public String getName() {
        return cbooksname;
    }

    public void setName(String cbooksname) {
        this.cbooksname = cbooksname;
    }

    public String getColor() {
        return cbookscolor;
    }

    public void setColor(String cbookscolor) {
        this.cbookscolor = cbookscolor;
    }

    public int getParentType() {
        return iparenttype;
    }

    public void setParentType(int iparenttype) {
        this.iparenttype = iparenttype;
    }

    public int getOrder() {
        return iorder;
    }

    public void setOrder(int iorder) {
        this.iorder = iorder;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cbooksid);
        dest.writeString(cbooksname);
        dest.writeString(cbookscolor);
        dest.writeInt(iparenttype);
        dest.writeInt(iorder);
        // A Parcel long cannot hold null, so a missing write date goes out as -1.
        dest.writeLong(cwritedate == null ? -1 : cwritedate.getTime());
        dest.writeLong(iversion);
        dest.writeInt(operatortype);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

}
