/*
 * Maps the home page response. data holds the device id, address and distance, banner slides, an
 * advert, activity and pre-sale lists with their counts, goods, and the most recently used device
 * with its own goods. Activity and pre-sale items share title, subtitle and image fields through a
 * common base class. Only the banner type is Parcelable. It writes its four fields to a Parcel and
 * reads them back in the same order. Every type overrides toString, so printing the root nests all
 * child lists and objects.
 */
package com.lansavex.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * @Description: 首页数据类
 */

public class HomeHttpEntity extends BaseEntity {

    // data数据类型
    public HomeEntity data;

    // 首页数据实体类
    public class HomeEntity {

        // 设备id
        public String deviceId ;

        // 商品列表
        public List<GoodsEntity> goods;

        // 活动数量
        public int act_count;

        // 设备地址
        public String deviceAddress;

        // 轮播图片列表
        public List<BannerEntity> slide;

        // 活动列表
        public List<ActEntity> act_list;
        
        // 设备距离
        public int deviceDistance ;

        // 广告栏
        public AdvertEntity advert;
        
        // 预售数量
        public int prearea_count ;
        
        // 预售区列表
        public List<PreSellEntity> prearea_list;
        
        // 最近购买的设备
        public NearBoughtCabinet nearConsumeDevice ;

        /**
         * Lists and nested objects are printed through their own toString, and null members appear
         * as "null".
         */
        @Override
        public String toString() {
            return "HomeEntity[deviceId= " + deviceId + ", deviceAddress = " + deviceAddress + ", deviceDistance = " + deviceDistance + ", banner = " + slide
                    + ", advert = " + advert + ", act_count = " + act_count + ", act_list = " + act_list + ", prearea_count = " + prearea_count + ", prearea_list = " + prearea_list
                    + ", goods = " + goods + ", nearConsumeDevice = " + nearConsumeDevice + "]";
        }
    }
    
    // 实体父类
    public static class ActBaseEntity {
        
        // 标题
        public String title;

        // 副标题
        public String subtitle;

        // 图片url
        public String img_url;
    }
    
    // 预售实体类
    public class PreSellEntity extends ActBaseEntity{
        
        // 预售类型
        public int p_type;

        @Override
        public String toString() {
            // title, subtitle and img_url come from the shared base class, so this one line prints
            // both the inherited and the own fields.
            return "PreSellEntity[p_type = " + p_type + ", title = " + title + ", subtitle = " + subtitle + ", img_url = " + img_url + "]";
        }
    }

    // 活动实体类
    public class ActEntity extends ActBaseEntity{

        // 活动类型
        public int a_type;

        // 活动id
        public String raid;
        
        /**
         * Besides a_type, it also prints raid and the three inherited base-class fields.
         */
        @Override
        public String toString() {
            return "ActEntity[raid = " + raid + ", a_type = " + a_type + ", title = " + title 
                    + ", subtitle = " + subtitle + ", img_url = " + img_url + "]";
        }
    }

    // 轮播图实体类
    public static class BannerEntity implements Parcelable{

        // 页面标签
        public String stitle;

        // 图片url
        public String imgurl;

        // 跳转url
        public String jurl;

        /**
         * Goes into the parcel with the three strings, so it survives being passed between
         * components.
         */
        public int position;
        
        /**
         * Reads stitle, imgurl, jurl and then position, exactly the order writeToParcel writes
         * them. If either side is reordered, or a field is added on one side only, the values
         * shift into the wrong fields.
         */
        protected BannerEntity(Parcel in) {
            stitle = in.readString();
            imgurl = in.readString();
            jurl = in.readString();
            position = in.readInt();
        }

        /**
         * Returns 0 because only strings and an int are written, with no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(stitle);
            dest.writeString(imgurl);
            dest.writeString(jurl);
            dest.writeInt(position);
        }
        
        /**
         * Android finds this public static field by the exact name CREATOR when it unparcels a
         * BannerEntity. Declaring it is possible because BannerEntity is a static nested class.
         */
        public static final Creator<BannerEntity> CREATOR = new Creator<BannerEntity>() {
            @Override
            public BannerEntity createFromParcel(Parcel in) {
                return new BannerEntity(in);
            }

            @Override
            public BannerEntity[] newArray(int size) {
                // The array comes back filled with nulls. The framework then fills each slot
                // through createFromParcel.
                return new BannerEntity[size];
            }
        };
        
        @Override
        public String toString() {
            return "BannerEntity[stitle= " + stitle + ", imgurl = " + imgurl + ", jurl = " + jurl + ", position = " + position + "]" ;
        }
    }

    // 广告实体类
    public class AdvertEntity {

        // 广告栏图片
        public String img;

        // 跳转的url
        public String jurl;
        
        @Override
        public String toString() {
            return "AdvertEntity[img = " + img + ", jurl = " + jurl + "]" ;
        }
    }
    
    // 最近购买的设备实体类
    public class NearBoughtCabinet{
        
        // 设备id
        public String deviceid ;
        
        // 设备名称
        public String d_name ;
        
        // 商品列表
        public List<GoodsEntity> goods ;
        
        /**
         * Prints goods through each GoodsEntity's own toString.
         */
        @Override
        public String toString() {
            return "NearBoughtCabinet[deviceid = " + deviceid + ", d_name = " + d_name + ", goods = " + goods + "]" ;
        }
    }

}
