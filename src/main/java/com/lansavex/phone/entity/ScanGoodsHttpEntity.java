package com.lansavex.phone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Declared Serializable, but its inner classes do not implement Serializable, so serializing a
 * filled instance throws NotSerializableException.
 */
public class ScanGoodsHttpEntity extends BaseEntity implements Serializable {

    public ScanGoodsEntity data;

    public class ScanGoodsEntity {

        public List<ScanGoods> glist;

    }

    public class ScanGoods {

        // 商品图片
        public String img;

        // 商品名称
        public String gtitle;

        // 标签
        public List<Label> label;

        // 商品价格
        public String price;

    }

    public class Label {

        // 标签背景颜色
        public String lcolor;

        // 标签名称
        public String lname;

    }

}
