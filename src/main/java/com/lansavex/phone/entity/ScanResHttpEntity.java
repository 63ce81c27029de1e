/*
 * Maps a door-scan status response: open and close status flags, door-closed and timeout flags,
 * and an integer order status.
 */
package com.lansavex.phone.entity;

public class ScanResHttpEntity extends BaseEntity {

    public ScanResEntity data ;
    
    public class ScanResEntity {
        
        /**
         * openstatus and closestatus have no comment of their own, unlike closedoor and overtime.
         * Both default to false if absent.
         */
        public boolean openstatus ;
        
        public boolean closestatus ;
        
        // closedoor — 关门标志，true为关门
        public boolean closedoor ;
        
        // overtime — 超时标志，true为超时 
        public boolean overtime ;
        
        // orderstatus — 订单状态
        public int orderstatus ;
        
    }
}
