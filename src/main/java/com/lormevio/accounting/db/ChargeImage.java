/*
 * Maps one row of bk_charge_image through ORMLite: an image record with a full file name, a
 * thumbnail file name, a kind and a status, plus the time it was last written.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * The image of a charge (itype 0) or of an auto config (itype 1), keyed by that id; istatus tells whether it is uploaded.
 */
@DatabaseTable(tableName = "bk_charge_image")
public class ChargeImage {

    @DatabaseField(id = true)
    private String cimageid;

    @DatabaseField
    private String cimagename;

    @DatabaseField
    private String cthumbimagename;

    /**
     * Primitive ints default to 0 when never set, so a new record starts as kind 0 with status 0.
     */
    @DatabaseField
    private int itype;

    @DatabaseField
    private int istatus;

    /**
     * Stored as text to the millisecond; ORMLite both formats and parses it with this pattern.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date cwritedate;

    public ChargeImage() {
    }

    public String getImageId() {
        return cimageid;
    }

    public void setImageId(String cimageid) {
        this.cimageid = cimageid;
    }

    public String getImageName() {
        return cimagename;
    }

    public void setImageName(String cimagename) {
        this.cimagename = cimagename;
    }

    public String getThumbImageName() {
        return cthumbimagename;
    }

    public void setThumbImageName(String cthumbimagename) {
        this.cthumbimagename = cthumbimagename;
    }

    public void setImageType(int itype) {
        this.itype = itype;
    }

    public int getStatus() {
        return istatus;
    }

    public void setStatus(int istatus) {
        this.istatus = istatus;
    }

    public void setUpdateTime(Date cwritedate) {
        this.cwritedate = cwritedate;
    }

}
