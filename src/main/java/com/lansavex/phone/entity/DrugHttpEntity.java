/*
 * Maps a product listing response in which data carries a list of categories and a list of
 * products. The toString methods chain: the outer one delegates to data, and data prints both
 * lists. Printing a list calls each element's own toString, so logging the outer object writes the
 * whole tree in one string.
 */
package com.lansavex.phone.entity;

import java.util.List;

public class DrugHttpEntity extends BaseEntity {

    public DrugEntityData data ;

    public class DrugEntityData {

        public List<DrugCategoryEntity> catalog_list ;

        public List<DrugEntity> sku_list ;
        
        @Override
        public String toString() {
            // A null list prints as "null" here rather than throwing.
            return "DrugEntityData[catalog_list = " + catalog_list + ", sku_list= " + sku_list + "]" ;
        }
    }

    public class DrugCategoryEntity {

        public String c_id ;

        public String c_name ;
        
        @Override
        public String toString() {
            return "DrugCategoryEntity[c_id = " + c_id + ", c_name= " + c_name + "]" ;
        }

    }

    public class DrugEntity {

        // SKUID
        public String skuid ;

        // 数量
        public int sku_num ;

        // 商品名称
        public String sku_title ;

        // 商品图片
        public String sku_img ;

        // 规格说明
        public String g_spec ;

        // 商品价格
        public String t_price;
        
        @Override
        public String toString() {
            return "DrugEntity[skuid = " + skuid + ", sku_num= " + sku_num + ", sku_title = " + sku_title 
                    + ", sku_img = " + sku_img + ", g_spec = " + g_spec + ", t_price = " + t_price + "]" ;
        }
    }
    
    @Override
    public String toString() {
        // Calls data.toString() directly, so it throws NullPointerException whenever data is null.
        return data.toString() ;
    }

}
