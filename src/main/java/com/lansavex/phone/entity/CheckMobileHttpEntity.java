/*
 * Maps a mobile-check response whose data carries only the nextstep string.
 */
package com.lansavex.phone.entity;

public class CheckMobileHttpEntity extends BaseEntity {
    
    // data数据类型
    public CheckMobileEntity data;
    
    public class CheckMobileEntity{
        // 校验类型
        public String nextstep;
    }

}
