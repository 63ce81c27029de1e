/*
 * Plain data holder for an order: every value is a public string, plus a list of goods lines
 * carrying sku fields.
 */
package com.lansavex.phone.entity;

import java.util.List;

public class OrderEntity {

    public String orderid;
    public String transaction_id;
    public String o_money;
    public String o_addtime;
    public String o_sku_num;
    public String payid;
    public String status;
    public String paystatus;
    public String handle;
    public List<GoodsItem> goods;

    /**
     * This is a non-static inner class, so creating one needs an enclosing OrderEntity instance.
     */
    public class GoodsItem {
        public String sku_num;
        public String sku_title;
        public String sku_img;
        public String sku_price;
        public String skuid;
    }
}
