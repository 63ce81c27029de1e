// Stand-in for the Baidu location SDK's BDLocation (a location fix): only the getters SharedPreferencesUtils reads.
package com.baidu.location;

public class BDLocation {

    private String mCity;
    private String mCityCode;
    private double mLatitude;
    private double mLongitude;

    public String getCity() {
        return mCity;
    }

    public String getCityCode() {
        return mCityCode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
