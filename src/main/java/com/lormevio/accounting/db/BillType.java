/*
 * Maps one category row of bk_bill_type through ORMLite and passes it between Android components
 * as a Parcelable. Objects come from ORMLite through the empty constructor, from a bare id when
 * only a reference is needed, or from the full constructor. The full constructor leaves the write
 * date, version and operation type at their defaults. writeToParcel and the private Parcel
 * constructor handle the same thirteen values in the same order, and CREATOR connects that
 * constructor to Android's unparceling.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A category of income (itype 0) or expense (itype 1). istate 2 marks the system categories, icustom 1 the user
 * own; ibookstype lists the book parent types ("0,2") whose new books get the category.
 */
@DatabaseTable(tableName = "bk_bill_type")
public class BillType implements Parcelable {

    /**
     * A string primary key. Objects built from the same id stand for the same row.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String cname;

    @DatabaseField
    private int itype;

    @DatabaseField
    private int icustom;

    @DatabaseField
    private String cparent;

    @DatabaseField
    private int istate;

    @DatabaseField
    private int iorder;

    /**
     * A comma-separated list held as one string, such as "0,2". Nothing in this class splits or
     * checks it.
     */
    @DatabaseField
    private String ibookstype;

    @DatabaseField
    private String cicon;

    @DatabaseField
    private String ccolor;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public BillType() {
    }

    /**
     * Sets only the key and leaves every other field null or 0. AutoConfig.restoreForeignId uses
     * it this way to rebuild a reference from an id read from JSON.
     */
    public BillType(String id) {
        this.id = id;
    }

    /**
     * The arguments are not in column order: type comes before booksType, icon and state, and
     * custom comes after state. Swapping two int arguments compiles silently and stores the wrong
     * values.
     */
    public BillType(String id, String name, int type, String booksType, String icon, int state, int custom, int order,
                    String parentId, String color) {
        this.id = id;
        this.cname = name;
        this.itype = type;
        this.ibookstype = booksType;
        this.cicon = icon;
        this.istate = state;
        this.icustom = custom;
        this.iorder = order;
        this.cparent = parentId;
        this.ccolor = color;
    }

    /**
     * Private, so only CREATOR builds an object this way. It reads in exactly the order
     * writeToParcel writes.
     */
    private BillType(Parcel in) {
        id = in.readString();
        cname = in.readString();
        itype = in.readInt();
        icustom = in.readInt();
        cparent = in.readString();
        istate = in.readInt();
        iorder = in.readInt();
        ibookstype = in.readString();
        cicon = in.readString();
        ccolor = in.readString();
        // -1 is read back as a null write date, pairing with the -1 that writeToParcel writes for
        // null.
        long time = in.readLong();
        cwritedate = time == -1 ? null : new Date(time);
        iversion = in.readLong();
        operatortype = in.readInt();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this so the id can be set within a chained call.
     */
    public BillType setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return cname;
    }

    public int getType() {
        return itype;
    }

    public int getCustom() {
        return icustom;
    }

    public String getParentId() {
        return cparent;
    }

    public int getState() {
        return istate;
    }

    public void setState(int istate) {
        this.istate = istate;
    }

    public int getOrder() {
        return iorder;
    }

    public void setOrder(int iorder) {
        this.iorder = iorder;
    }

    public String getBooksType() {
        return ibookstype;
    }

    public String getIcon() {
        return cicon;
    }

    public String getColor() {
        return ccolor;
    }

    public Date getUpdateTime() {
        return cwritedate;
    }

    public void setUpdateTime(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

    /**
     * There is no matching getter. The version is still stored in the database and parcelled.
     */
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
        dest.writeString(id);
        dest.writeString(cname);
        dest.writeInt(itype);
        dest.writeInt(icustom);
        dest.writeString(cparent);
        dest.writeInt(istate);
        dest.writeInt(iorder);
        dest.writeString(ibookstype);
        dest.writeString(cicon);
        dest.writeString(ccolor);
        // A Parcel long cannot be null, so a missing write date goes out as -1.
        dest.writeLong(cwritedate == null ? -1 : cwritedate.getTime());
        dest.writeLong(iversion);
        dest.writeInt(operatortype);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild a BillType from what writeToParcel wrote, and
     * calls newArray to get a typed array of the given size.
     */
    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

}
