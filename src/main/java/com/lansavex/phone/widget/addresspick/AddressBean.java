package com.lansavex.phone.widget.addresspick;

/**
 * One entry of the address data: a code ("cid") and a display name ("c_name").
 */
public class AddressBean {
    private String cid;
    private String c_name;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getC_name() {
        return c_name;
    }

    public void setC_name(String c_name) {
        this.c_name = c_name;
    }
}
