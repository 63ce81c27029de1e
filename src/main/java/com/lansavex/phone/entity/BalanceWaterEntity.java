/*
 * Plain holder of one wallet record, with getters and setters named after the server's fields. All
 * four values are kept as the strings sent. Nothing here parses or checks money against
 * balance_money, so any arithmetic needs its own parsing.
 */
package com.lansavex.phone.entity;

/**
 * One record of the wallet: money is the signed change, balance_money the balance after it.
 */
public class BalanceWaterEntity {

    private String title;
    private String money;
    private String balance_money;
    private String add_time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getBalance_money() {
        return balance_money;
    }

    public void setBalance_money(String balance_money) {
        this.balance_money = balance_money;
    }

    public String getAdd_time() {
        return add_time;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }
}
