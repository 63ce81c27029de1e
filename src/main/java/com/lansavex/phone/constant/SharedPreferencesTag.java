/*
 * String key names grouped into first-install, location and user-info sections. Each constant is
 * only a name; the stored value and its type depend on the code that reads or writes it.
 */
package com.lansavex.phone.constant;

public class SharedPreferencesTag {
    /**
     * 首次安装
     */
    public final static String TAG_FIRST = "tag_first";

    //----------------- 地理位置 -------------------------
    public final static String TAG_SIM_NUMBER = "tag_sim_number";
    /**
     * 城市定位
     */
    public final static String TAG_LOCATION_CITY = "tag_location_city";
    /**
     * 城市code定位
     */
    public final static String TAG_LOCATION_CITYCODE = "tag_location_citycode";

    public final static String TAG_LOCATION_LONGITUDE = "tag_location_longitude";

    /**
     * The constant name ends in "LATITUD", but its value ends in "latitude".
     */
    public final static String TAG_LOCATION_LATITUD = "tag_location_latitude";

    /**
     * Its value differs from PHONE's value "PHONE", so the two address separate entries.
     */
    public final static String TAG_PHONE = "tag_phone";

    public final static String TAG_OPEN_DATE = "tag_open_date";

    //--------------- 用户信息 -------------------
    public final static String PHONE = "PHONE";

    public final static String CODE = "CODE";

    public final static String SKEY = "SKEY";

    /**
     * Its value differs from SKEY's value "SKEY", so the two constants never read or overwrite the
     * same entry.
     */
    public final static String TAG_SKEY = "tag_skey";

    public final static String TAG_UIMG = "tag_uimg";
}
