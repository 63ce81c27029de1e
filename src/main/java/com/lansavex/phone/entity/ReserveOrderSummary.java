/*
 * Holds one presale order parsed from the server's JSON; OkHttpUtils.bind fills these fields by
 * reflection, matching each JSON key to a field name exactly, so renaming a field leaves it unset.
 */
package com.lansavex.phone.entity;

import java.util.List;

/**
 * One presale order in the presale order list; type is the order state (1 all, 2 waiting for
 * payment, 3 waiting for delivery, 4 waiting for pickup, 5 complete) and o_status its text.
 */
public class ReserveOrderSummary {

    private String transaction_id;
    /**
     * Stays 0 when the key is missing or its value is null, since bind skips null for primitive
     * fields; 0 is none of the listed states.
     */
    private int type;
    private String o_status;
    /**
     * Kept as the text the server sent; nothing here parses it as a number.
     */
    private String o_money;
    private String addtime;
    private String d_name;
    private String sim;
    /**
     * bind builds each element as a ReserveGoodsEntity from the list's type argument; stays null
     * when the key is absent.
     */
    private List<ReserveGoodsEntity> skus;

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getO_status() {
        return o_status;
    }

    public void setO_status(String o_status) {
        this.o_status = o_status;
    }

    public String getO_money() {
        return o_money;
    }

    public void setO_money(String o_money) {
        this.o_money = o_money;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getD_name() {
        return d_name;
    }

    public void setD_name(String d_name) {
        this.d_name = d_name;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public List<ReserveGoodsEntity> getSkus() {
        return skus;
    }

    public void setSkus(List<ReserveGoodsEntity> skus) {
        this.skus = skus;
    }
}
