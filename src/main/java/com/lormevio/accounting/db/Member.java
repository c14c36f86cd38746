/*
 * Maps one row of table bk_member through ORMLite and lets a Member be passed between Android
 * components as a Parcelable. The owning user is stored only as its id: the transient `user`
 * object is the database link, and the String `cuserid` is its copy for JSON. Call updateForeignId
 * before writing JSON and restoreForeignId after reading it, because JSON never sees the transient
 * field. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A member that charges are split between (istate 1 in use, 0 removed). The defaults have ids userId-0/-1/-2.
 */
@DatabaseTable(tableName = "bk_member")
public class Member implements Parcelable {

    @DatabaseField(id = true)
    private String cmemberid;

    @DatabaseField
    private String cname;

    /**
     * Because the link is foreign and not auto-refreshed, ORMLite stores only the user's id in
     * column cuserid, and a loaded Member holds a User whose id alone is filled.
     */
    @DatabaseField(columnName = "cuserid", foreign = true)
    private transient User user;
    /** Id of user, carried in JSON in place of the object. */
    private String cuserid;

    @DatabaseField
    private String ccolor;

    @DatabaseField
    private int istate;

    @DatabaseField
    private int iorder;

    /**
     * Stored as text with millisecond precision, so the time survives a round trip down to the
     * millisecond.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    @DatabaseField
    private long iversion;

    @DatabaseField
    private int operatortype;

    public Member() {
    }

    public Member(String memberId) {
        this.cmemberid = memberId;
    }

    /**
     * New members start in use (istate 1), and iorder stays 0 until setOrder is called.
     */
    public Member(String memberId, String name, User user, String color, Date updateTime, long version,
                  int operationType) {
        this.cmemberid = memberId;
        this.cname = name;
        this.user = user;
        this.ccolor = color;
        this.cwritedate = updateTime;
        this.iversion = version;
        this.operatortype = operationType;
        this.istate = 1;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field in
     * one method without the other shifts every later value.
     */
    private Member(Parcel in) {
        cmemberid = in.readString();
        cname = in.readString();
        String userId = in.readString();
        // Only the id crossed the parcel, so the rebuilt User carries nothing but that id.
        user = userId == null ? null : new User(userId);
        ccolor = in.readString();
        istate = in.readInt();
        iorder = in.readInt();
        long time = in.readLong();
        // A -1 here is the marker writeToParcel writes for a null date, so it comes back as null.
        cwritedate = time == -1 ? null : new Date(time);
        iversion = in.readLong();
        operatortype = in.readInt();
    }

    public String getMemberId() {
        return cmemberid;
    }

    public void setMemberId(String cmemberid) {
        this.cmemberid = cmemberid;
    }

    public String getName() {
        return cname;
    }

    public void setName(String cname) {
        this.cname = cname;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getColor() {
        return ccolor;
    }

    public void setColor(String ccolor) {
        this.ccolor = ccolor;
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

    /** Copies the ids of the linked objects into the String fields that JSON carries. */
    public void updateForeignId() {
        // The transient user is skipped by JSON, so without this call the JSON would carry no
        // owner id.
        cuserid = user == null ? null : user.getUserId();
    }

    /** Rebuilds the linked objects from the ids read from JSON. */
    public void restoreForeignId() {
        // The rebuilt User holds only its id, as it does after a database load.
        user = cuserid == null ? null : new User(cuserid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cmemberid);
        dest.writeString(cname);
        dest.writeString(user == null ? null : user.getUserId());
        dest.writeString(ccolor);
        dest.writeInt(istate);
        dest.writeInt(iorder);
        // A Parcel cannot hold a null long, so a missing date is written as -1 and mapped back in
        // the Parcel constructor.
        dest.writeLong(cwritedate == null ? -1 : cwritedate.getTime());
        dest.writeLong(iversion);
        dest.writeInt(operatortype);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no flags are reported.
        return 0;
    }

    /**
     * Android finds this field by name to unparcel a Member; the constructor it calls must mirror
     * writeToParcel.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

}
