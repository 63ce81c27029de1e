/*
 * Plain holder of one goods line of an order, with getters and setters named after the server's
 * fields. All six values stay strings as sent. sku_price and sku_num need parsing before any
 * arithmetic, and praise_status has to be compared as the text "1" or "0", not as a number.
 */
package com.lansavex.phone.entity;

/**
 * A goods line of a cabinet order; praise_status "1" means already praised, "0" praisable.
 */
public class OrderGoodsEntity {

    private String skuid;
    private String sku_title;
    private String sku_img;
    private String sku_price;
    private String sku_num;
    private String praise_status;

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

    public String getSku_num() {
        return sku_num;
    }

    public void setSku_num(String sku_num) {
        this.sku_num = sku_num;
    }

    public String getPraise_status() {
        return praise_status;
    }

    public void setPraise_status(String praise_status) {
        this.praise_status = praise_status;
    }
}
