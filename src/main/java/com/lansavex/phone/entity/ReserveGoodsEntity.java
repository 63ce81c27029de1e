/*
 * Carries a product chosen for pre-sale reservation. Five string fields hold id, title, image,
 * price and pre-sale price, and two ints hold the pre-sale count and the chosen count. Parcelable
 * lets it pass between Android components. writeToParcel writes the five strings and then the two
 * ints, and the Parcel constructor reads them back in that exact order. Getters and setters give
 * unchecked access to every field.
 */
package com.lansavex.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReserveGoodsEntity implements Parcelable {

    private String skuid ;
    private String sku_title;
    private String sku_img;
    private String sku_price;
    private String presell_price;
    /**
     * Starts at 0 when the no-argument constructor is used, since Java zeroes int fields.
     */
    private int presell_count;
    private int count;

    /**
     * Leaves the strings null and both counts 0.
     */
    protected ReserveGoodsEntity() {
    }

    /**
     * Assigns every field as given. Nothing here checks counts against each other or rejects
     * negative values.
     */
    public ReserveGoodsEntity(String skuid, String sku_title, String sku_img, String sku_price, String presell_price,
                              int presell_count, int count) {
        this.skuid = skuid;
        this.sku_title = sku_title;
        this.sku_img = sku_img;
        this.sku_price = sku_price;
        this.presell_price = presell_price;
        this.presell_count = presell_count;
        this.count = count;
    }


    /**
     * The strings must be read before the two ints, matching writeToParcel. Reading an int where a
     * string was written desynchronizes every later field.
     */
    protected ReserveGoodsEntity(Parcel in) {
        skuid = in.readString();
        sku_title = in.readString();
        sku_img = in.readString();
        sku_price = in.readString();
        presell_price = in.readString();
        presell_count = in.readInt();
        count = in.readInt();
    }

    /**
     * Android needs this public static field named CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<ReserveGoodsEntity> CREATOR = new Creator<ReserveGoodsEntity>() {
        @Override
        public ReserveGoodsEntity createFromParcel(Parcel in) {
            return new ReserveGoodsEntity(in);
        }

        @Override
        public ReserveGoodsEntity[] newArray(int size) {
            // Returns an array of null references sized for the framework to fill.
            return new ReserveGoodsEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuid);
        dest.writeString(sku_title);
        dest.writeString(sku_img);
        dest.writeString(sku_price);
        dest.writeString(presell_price);
        // presell_count is written before count, and the Parcel constructor reads them in that
        // order.
        dest.writeInt(presell_count);
        dest.writeInt(count);
    }

    public String getSkuid() {
        return skuid;
    }

    public void setSkuid(String skuid) {
        this.skuid = skuid;
    }

    public String getSku_title() {
        return sku_title;
    }

    public void setSku_title(String sku_title) {
        this.sku_title = sku_title;
    }

    public String getSku_img() {
        return sku_img;
    }

    public void setSku_img(String sku_img) {
        this.sku_img = sku_img;
    }

    public String getSku_price() {
        return sku_price;
    }

    public void setSku_price(String sku_price) {
        this.sku_price = sku_price;
    }

    public String getPresell_price() {
        return presell_price;
    }

    public void setPresell_price(String presell_price) {
        this.presell_price = presell_price;
    }

    public int getPresell_count() {
        return presell_count;
    }

    public void setPresell_count(int presell_count) {
        this.presell_count = presell_count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
