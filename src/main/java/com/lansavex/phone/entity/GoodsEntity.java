/*
 * Carries one goods item of a cabinet and its tags, and turns it into a Parcel and back. The
 * Parcel constructor, reached through CREATOR, must read the same types in the same order that
 * writeToParcel writes them: four strings, two ints, then the label list. Each label goes through
 * GoodsLabel's own writeToParcel and CREATOR in the same way. A new field must be added at the
 * same position in both methods, or every later field is read wrong.
 */
package com.lansavex.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Goods of a cabinet as the server lists them; Parcelable so the home page can hand its lists to
 * the recommend fragment in a Bundle.
 */
public class GoodsEntity implements Parcelable {

    // 商品图片
    private String img;
    // 商品名称
    private String gtitle;
    // 商品价格
    private String price;
    // 库存
    private String gnum;
    // 0：未赞，其他：已赞
    private int islike;
    // 点赞数
    private int likenum;
    // 标签
    private ArrayList<GoodsLabel> label;

    /**
     * A new empty instance has null strings, 0 for both ints and a null label list until the
     * setters fill them.
     */
    public GoodsEntity() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected GoodsEntity(Parcel in) {
        img = in.readString();
        gtitle = in.readString();
        price = in.readString();
        gnum = in.readString();
        islike = in.readInt();
        likenum = in.readInt();
        // Each element is rebuilt with GoodsLabel.CREATOR. A list written as null by
        // writeTypedList reads back as null, not as an empty list.
        label = in.createTypedArrayList(GoodsLabel.CREATOR);
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels the type, so
     * neither the field nor its name may change.
     */
    public static final Creator<GoodsEntity> CREATOR = new Creator<GoodsEntity>() {
        @Override
        public GoodsEntity createFromParcel(Parcel in) {
            return new GoodsEntity(in);
        }

        @Override
        public GoodsEntity[] newArray(int size) {
            return new GoodsEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(gtitle);
        dest.writeString(price);
        dest.writeString(gnum);
        // Written as ints, after the four strings, to match the readInt calls in the Parcel
        // constructor.
        dest.writeInt(islike);
        dest.writeInt(likenum);
        // writeTypedList writes the count and then each label's fields, or a marker for null.
        dest.writeTypedList(label);
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getGtitle() {
        return gtitle;
    }

    public void setGtitle(String gtitle) {
        this.gtitle = gtitle;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getGnum() {
        return gnum;
    }

    public void setGnum(String gnum) {
        this.gnum = gnum;
    }

    public int getIslike() {
        return islike;
    }

    public void setIslike(int islike) {
        this.islike = islike;
    }

    public int getLikenum() {
        return likenum;
    }

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public ArrayList<GoodsLabel> getLabel() {
        return label;
    }

    public void setLabel(ArrayList<GoodsLabel> label) {
        this.label = label;
    }

    /**
     * A tag shown on the goods; lcolor is a colour string such as "#ff6600".
     */
    public static class GoodsLabel implements Parcelable {

        // 标签名称
        private String lname;
        // 标签颜色
        private String lcolor;

        public GoodsLabel() {
        }

        /**
         * Reads lname, then lcolor, in the order writeToParcel writes them.
         */
        protected GoodsLabel(Parcel in) {
            lname = in.readString();
            lcolor = in.readString();
        }

        /**
         * The outer class's Parcel constructor uses this CREATOR to rebuild each tag of the label
         * list.
         */
        public static final Creator<GoodsLabel> CREATOR = new Creator<GoodsLabel>() {
            @Override
            public GoodsLabel createFromParcel(Parcel in) {
                return new GoodsLabel(in);
            }

            @Override
            public GoodsLabel[] newArray(int size) {
                return new GoodsLabel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(lname);
            dest.writeString(lcolor);
        }

        public String getLname() {
            return lname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public String getLcolor() {
            return lcolor;
        }

        public void setLcolor(String lcolor) {
            this.lcolor = lcolor;
        }
    }
}
