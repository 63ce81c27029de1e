/*
 * Maps a bonus-list response: data holds a valid_day string and a list of bonus entries, each
 * carrying an id, value, minimum amount and name as strings, plus an integer status.
 */
package com.lansavex.phone.entity;

import java.util.List;

public class BonusHttpEntity extends BaseEntity {
    
    public BonusData data ;
    
    public class BonusData {
        public String valid_day ;
        
        public List<BonusEntity> lists ;
    }
    
    public class BonusEntity {
        public String c_id ;
        
        public String value ;
        
        public String min_amount ;
        
        public String c_name ;
        
        public int status ;
    }

}
