/*
 * Holds one position as latitude and longitude text, plus the matching city name and city code,
 * all as plain strings with no parsing or checks.
 */
package com.lansavex.phone.entity;

public class BDLocationEntity {

    // 纬度
    public String mLatitude;

    // 经度
    public String mLongitude;

    // 城市名
    public String mCity;

    // 城市代码
    public String mCityCode;
}
