package com.lansavex.phone.entity;

/**
 * The envelope every server reply carries: code 0 is success, any other code comes with msg.
 */
public class BaseEntity {

    public int code;

    public String msg;

    public String getMsg() {
        return msg;
    }
}
