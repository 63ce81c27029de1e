/*
 * Maps a scanned-goods response: data holds a list of goods, each with an image, title, price and
 * a list of coloured labels.
 */
package com.lansavex.phone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable together with its inner classes.
 */
public class ScanGoodsHttpEntity extends BaseEntity implements Serializable {

    public ScanGoodsEntity data;

    /**
     * As a non-static inner class, each instance holds a hidden reference to its enclosing
     * response. Serializing one therefore also serializes that outer object, which works because
     * the outer class is Serializable too.
     */
    public class ScanGoodsEntity implements Serializable {

        public List<ScanGoods> glist;

    }

    public class ScanGoods implements Serializable {

        // 商品图片
        public String img;

        // 商品名称
        public String gtitle;

        // 标签
        public List<Label> label;

        // 商品价格
        public String price;

    }

    /**
     * lcolor and lname are stored as received. Nothing here checks the colour format.
     */
    public class Label implements Serializable {

        // 标签背景颜色
        public String lcolor;

        // 标签名称
        public String lname;

    }

}
