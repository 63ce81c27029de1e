/*
 * Carries a chosen cabinet, with its id, name, address, distance and province, city and area ids,
 * all as strings. Parcelable lets it travel between Android components. writeToParcel writes the
 * seven fields in one fixed order, and the Parcel constructor reads them back in that same order.
 * CREATOR rebuilds instances from that Parcel constructor. Plain getters and setters give access
 * to each field.
 */
package com.lansavex.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReserveCabinetEntity implements Parcelable {

    private String deviceid;
    private String d_name;
    private String d_address;
    /**
     * Kept as text, so any numeric use requires parsing by the caller.
     */
    private String distance ;
    private String d_provid;
    private String d_cityid;
    private String d_areaid;


    /**
     * Leaves every field null. It is visible only within the package and to subclasses.
     */
    protected ReserveCabinetEntity() {
    }

    /**
     * Sets all seven fields directly, in the same order the parcel uses, and does not check any of
     * them.
     */
    public ReserveCabinetEntity(String deviceid, String d_name, String d_address, String distance, String d_provid,
                                String d_cityid, String d_areaid) {
        this.deviceid = deviceid;
        this.d_name = d_name;
        this.d_address = d_address;
        this.distance = distance;
        this.d_provid = d_provid;
        this.d_cityid = d_cityid;
        this.d_areaid = d_areaid;
    }

    /**
     * Must read deviceid, d_name, d_address, distance, d_provid, d_cityid, d_areaid in that
     * sequence to mirror writeToParcel. Swapping two reads silently puts values into the wrong
     * fields.
     */
    protected ReserveCabinetEntity(Parcel in) {
        deviceid = in.readString();
        d_name = in.readString();
        d_address = in.readString();
        distance = in.readString();
        d_provid = in.readString();
        d_cityid = in.readString();
        d_areaid = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to unparcel the class. Both
     * methods delegate to the Parcel constructor or a plain array allocation.
     */
    public static final Creator<ReserveCabinetEntity> CREATOR = new Creator<ReserveCabinetEntity>() {
        @Override
        public ReserveCabinetEntity createFromParcel(Parcel in) {
            return new ReserveCabinetEntity(in);
        }

        @Override
        public ReserveCabinetEntity[] newArray(int size) {
            // The array starts with all-null slots, which createFromParcel fills one by one.
            return new ReserveCabinetEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 since only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, and readString gives null back, so unset fields survive
        // the round trip.
        dest.writeString(deviceid);
        dest.writeString(d_name);
        dest.writeString(d_address);
        dest.writeString(distance);
        dest.writeString(d_provid);
        dest.writeString(d_cityid);
        dest.writeString(d_areaid);
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getD_name() {
        return d_name;
    }

    public void setD_name(String d_name) {
        this.d_name = d_name;
    }

    public String getD_address() {
        return d_address;
    }

    public void setD_address(String d_address) {
        this.d_address = d_address;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getD_provid() {
        return d_provid;
    }

    public void setD_provid(String d_provid) {
        this.d_provid = d_provid;
    }

    public String getD_cityid() {
        return d_cityid;
    }

    public void setD_cityid(String d_cityid) {
        this.d_cityid = d_cityid;
    }

    public String getD_areaid() {
        return d_areaid;
    }

    public void setD_areaid(String d_areaid) {
        this.d_areaid = d_areaid;
    }
}
