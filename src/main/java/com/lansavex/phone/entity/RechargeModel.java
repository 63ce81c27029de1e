/*
 * Holds one recharge package: its id as a string, the coins granted as an int and the amount to
 * pay as a float. Plain getters and setters expose all three, with no validation.
 */
package com.lansavex.phone.entity;

public class RechargeModel {

    // 充值套餐id
    private String cardid;

    // 充值的柜币
    private int cardmoney;

    // 支付的金额
    private float paymoney;

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public int getCardmoney() {
        return cardmoney;
    }

    public void setCardmoney(int cardmoney) {
        this.cardmoney = cardmoney;
    }

    public float getPaymoney() {
        return paymoney;
    }

    public void setPaymoney(float paymoney) {
        this.paymoney = paymoney;
    }

}
