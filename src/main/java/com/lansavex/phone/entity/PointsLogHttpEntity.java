/*
 * Maps a points-history response: data holds the current point total as a string and a list of log
 * rows. Each row has a title, balance, points and time, all strings. The row type is a static
 * nested class, so it can be created without an enclosing response.
 */
package com.lansavex.phone.entity;

import java.util.List;

public class PointsLogHttpEntity extends BaseEntity {
    
    public Points data ;
    
    public class Points {
        
        public String upoint ;
        
        public List<PointsLog> plist ;
    }
    
    public static class PointsLog {
        
        // 标题
        public String title ;
        
        // 结余
        public String pendpoint ;
        
        // 积分
        public String ppoint ;
        
        // 时间
        public String paddtime ;
    }

}
