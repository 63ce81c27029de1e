/*
 * Plain holder of one order in the user's order list. Ids, the time and the three amounts are kept
 * as strings, next to three int flags and the order's goods lines as OrderGoodsEntity. There are
 * only getters and setters: nothing here checks or derives a value. How o_money relates to
 * skumoney and csmoney is not computed here and has to come from the server.
 */
package com.lansavex.phone.entity;

import java.util.List;

/**
 * One of the user's cabinet orders in the order list; amounts are strings as the server sends
 * them.
 */
public class OrderSummary {

    private String orderid;
    private String orderno;
    private String o_addtime;
    private String o_money;
    private String skumoney;
    private String csmoney;
    /**
     * These three flags are plain ints with no named values here, so code that reads them compares
     * the raw numbers.
     */
    private int ispay;
    private int gopay;
    private int share;
    /**
     * On a new instance this list is null until setGoods fills it, so code that loops over it must
     * allow for null.
     */
    private List<OrderGoodsEntity> goods;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getO_addtime() {
        return o_addtime;
    }

    public void setO_addtime(String o_addtime) {
        this.o_addtime = o_addtime;
    }

    public String getO_money() {
        return o_money;
    }

    public void setO_money(String o_money) {
        this.o_money = o_money;
    }

    public String getSkumoney() {
        return skumoney;
    }

    public void setSkumoney(String skumoney) {
        this.skumoney = skumoney;
    }

    public String getCsmoney() {
        return csmoney;
    }

    public void setCsmoney(String csmoney) {
        this.csmoney = csmoney;
    }

    public int getIspay() {
        return ispay;
    }

    public void setIspay(int ispay) {
        this.ispay = ispay;
    }

    public int getGopay() {
        return gopay;
    }

    public void setGopay(int gopay) {
        this.gopay = gopay;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public List<OrderGoodsEntity> getGoods() {
        return goods;
    }

    public void setGoods(List<OrderGoodsEntity> goods) {
        this.goods = goods;
    }
}
