/*
 * Holds an invite red-packet offer as five private string fields: count, validity, value, cut
 * amount and order ceiling, each exposed through a plain getter and setter. No value is parsed,
 * checked or converted here, so callers must handle numeric text and nulls themselves.
 */
package com.lansavex.phone.entity;

public class InviteHongbaoEntity {

    private String num;
    private String valid_day;
    private String value;
    private String cut_money;// 钱数
    private String max_money; // 订单上限

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getValid_day() {
        return valid_day;
    }

    public void setValid_day(String valid_day) {
        this.valid_day = valid_day;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCut_money() {
        return cut_money;
    }

    public void setCut_money(String cut_money) {
        this.cut_money = cut_money;
    }

    public String getMax_money() {
        return max_money;
    }

    public void setMax_money(String max_money) {
        this.max_money = max_money;
    }
}
