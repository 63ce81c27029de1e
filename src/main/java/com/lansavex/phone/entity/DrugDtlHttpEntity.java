/*
 * Maps a single product detail response: data holds one item's id, title, description, image,
 * count, spec and price, with only the count typed as an int.
 */
package com.lansavex.phone.entity;

public class DrugDtlHttpEntity extends BaseEntity {

    public DrugDtlEntity data;

    public class DrugDtlEntity {
        // SKUID
        public String skuid;

        // 商品名称
        public String sku_title;

        // 商品说明
        public String sku_contents;

        // 商品图片
        public String sku_img;

        // 数量
        public int sku_num;

        // 规格说明
        public String g_spec;

        // 商品价格
        public String t_price;

    }
}
