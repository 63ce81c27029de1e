/*
 * Maps a scan result response carrying unpaid amount, id and number as strings, a no-password
 * payment boolean and an integer fault-dialog flag.
 */
package com.lansavex.phone.entity;

public class ScanResultHttpEntity extends BaseEntity {

    public ScanResultEntity data;

    public class ScanResultEntity {

        public String notPayMoney;

        public boolean appNoPwd;

        public String notPayId;

        public String notPayNum;

        // 故障弹窗标志
        public int dtype ;
    }

}
