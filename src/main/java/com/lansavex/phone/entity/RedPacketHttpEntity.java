/*
 * Maps a red-packet list response whose data wraps one list of packets. Each packet has a name,
 * start and end time, id and image as strings, plus an integer uflag.
 */
package com.lansavex.phone.entity;

import java.util.List;

public class RedPacketHttpEntity extends BaseEntity {
    
    public RedPacketData data ;

    public class RedPacketData {
        
        public List<RedPacketEntity> redbag ;
    }
    
    public class RedPacketEntity {
        
        public String aname ;
        
        public String stime ;
        
        public String etime ;
        
        public String rid ;
        
        public int uflag ;
        
        public String rimg ;
    }
}
