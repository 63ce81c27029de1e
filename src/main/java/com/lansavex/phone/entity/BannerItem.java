/*
 * Holds one banner's three strings (stitle, imgurl, jurl) and an int position, written to and read
 * back from a Parcel so it can be passed between Android components.
 */
package com.lansavex.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerItem implements Parcelable {
    private String stitle;

    private String imgurl;

    private String jurl;

    private int position;

    public BannerItem() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and changing one order
     * without the other swaps values between fields.
     */
    protected BannerItem(Parcel in) {
        stitle = in.readString();
        imgurl = in.readString();
        jurl = in.readString();
        position = in.readInt();
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays of them when unparcelling.
     */
    public static final Creator<BannerItem> CREATOR = new Creator<BannerItem>() {
        @Override
        public BannerItem createFromParcel(Parcel in) {
            return new BannerItem(in);
        }

        @Override
        public BannerItem[] newArray(int size) {
            return new BannerItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 marks no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stitle);
        dest.writeString(imgurl);
        dest.writeString(jurl);
        dest.writeInt(position);
    }

    public String getStitle() {
        return stitle;
    }

    public void setStitle(String stitle) {
        this.stitle = stitle;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getJurl() {
        return jurl;
    }

    public void setJurl(String jurl) {
        this.jurl = jurl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
