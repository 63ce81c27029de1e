/*
 * Maps a login response: data carries the skey string, an activity id and a first-login boolean.
 */
package com.lansavex.phone.entity;

public class LoginHttpEntity extends BaseEntity {

    public LoginEntity data;

    public class LoginEntity {

        // 登录标识
        public String skey;

        public String activity_id;
        
        public boolean firstLoginFlag ;
    }
}
