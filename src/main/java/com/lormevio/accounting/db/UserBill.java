/*
 * Maps one row of bk_user_bill through ORMLite and can travel in a Parcel. The key is derived from
 * the linked BillType's id and the books id, so getId recomputes it whenever both are present. The
 * links to the category and the user are transient objects with String id twins for JSON, kept in
 * step by updateForeignId and restoreForeignId. In the Parcel the BillType is written whole, while
 * the user is reduced to its id.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A category as one book of one user shows it (istate 1 shown, 0 hidden). The id is cbillid + "/" + cbooksid.
 */
@DatabaseTable(tableName = "bk_user_bill")
public class UserBill implements Parcelable {

    @DatabaseField(id = true)
    private String id;

    /**
     * With auto-refresh, loading a UserBill also loads the full BillType row, so the category's
     * own fields are available and getId can read its id.
     */
    @DatabaseField(columnName = "cbillid", foreign = true, foreignAutoRefresh = true)
    private transient BillType billType;
    /** Id of billType, carried in JSON in place of the object. */
    private String cbillid;

    /**
     * Only the user's id is stored in column cuserid, and it is not auto-refreshed.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private String cbooksid;

    @DatabaseField
    private int istate;

    @DatabaseField
    private int iorder;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public UserBill() {
    }

    /**
     * The id is derived last, after billType and cbooksid are set; for example bill id "b1" and
     * book "k2" give "b1/k2". If either is null, getId returns the id field, which is still null
     * here.
     */
    public UserBill(BillType billType, User user, String booksId, int state, Date updateTime, long version,
                    int operationType) {
        this.billType = billType;
        this.user = user;
        this.cbooksid = booksId;
        this.istate = state;
        this.cwritedate = updateTime;
        this.iversion = version;
        this.operatortype = operationType;
        this.id = getId();
    }

    /**
     * Delegates first, so iorder is the only field this overload adds; the other constructor
     * leaves it 0.
     */
    public UserBill(BillType billType, User user, String booksId, int state, Date updateTime, long version,
                    int operationType, int order) {
        this(billType, user, booksId, state, updateTime, version, operationType);
        this.iorder = order;
    }

    /**
     * Reads in the same order writeToParcel writes; the BillType needs its own class loader to be
     * rebuilt from the parcel.
     */
    private UserBill(Parcel in) {
        id = in.readString();
        billType = in.readParcelable(BillType.class.getClassLoader());
        String userId = in.readString();
        // Only the user id was parcelled, so the User here has nothing but its id.
        user = userId == null ? null : new User(userId);
        cbooksid = in.readString();
        istate = in.readInt();
        iorder = in.readInt();
        long time = in.readLong();
        // -1 is the marker for a null date written by writeToParcel.
        cwritedate = time == -1 ? null : new Date(time);
        iversion = in.readLong();
        operatortype = in.readInt();
    }

    /** The key follows the category and the book: after either changes, setId(getId()) re-keys the row. */
    public String getId() {
        // Falls back to the stored id when either part is missing, for example on a row made by
        // the no-argument constructor before ORMLite fills it.
        return billType == null || cbooksid == null ? id : billType.getId() + "/" + cbooksid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BillType getBillType() {
        return billType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getBooksId() {
        return cbooksid;
    }

    public void setBooksId(String cbooksid) {
        this.cbooksid = cbooksid;
    }

    public void setState(int istate) {
        this.istate = istate;
    }

    public void setOrder(int iorder) {
        this.iorder = iorder;
    }

    public void setUpdateTime(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

    public long getVersion() {
        return iversion;
    }

    public void setVersion(long iversion) {
        this.iversion = iversion;
    }

    public void setOperationType(int operatortype) {
        this.operatortype = operatortype;
    }

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        // Call before JSON serialisation, since billType and user are transient and JSON would
        // otherwise carry no link ids.
        cbillid = billType == null ? null : billType.getId();
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // The BillType rebuilt here carries only its id; getId still works because it needs only
        // that id and cbooksid.
        billType = cbillid == null ? null : new BillType(cbillid);
        user = cuserid == null ? null : new User(cuserid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Writes the whole nested BillType, including its class name, so readParcelable can
        // rebuild it in the constructor.
        dest.writeParcelable(billType, flags);
        dest.writeString(user == null ? null : user.getUserId());
        dest.writeString(cbooksid);
        dest.writeInt(istate);
        dest.writeInt(iorder);
        // Null dates become -1 because a Parcel has no null long.
        dest.writeLong(cwritedate == null ? -1 : cwritedate.getTime());
        dest.writeLong(iversion);
        dest.writeInt(operatortype);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no flags are reported.
        return 0;
    }

    /**
     * Android uses this field to unparcel a UserBill through the private constructor.
     */
    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel in) {
            return new UserBill(in);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };

}
