/*
 * Wraps one Baidu LocationClient in a lazily built, process-wide singleton, so every caller shares
 * the same client and its listener list. The constructor fixes the options once. Callers register
 * listeners, then start and later stop the client, and each registered listener receives the fixes
 * it delivers.
 */
package com.lansavex.phone.util;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lansavex.phone.XmgApplication;

public class BDLocationUtils {

    private static volatile BDLocationUtils mBdLocation = null;
    private LocationClient mLocationClient = null;

    private BDLocationUtils() {
        mLocationClient = new LocationClient(XmgApplication.getApplication().mContext);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式
        option.setCoorType("gcj02"); //设置返回经纬度坐标类型
        option.setOpenGps(true); // 打开gps
        // While the client is started, it requests a new fix every 1000 ms until stopLocation is
        // called, rather than locating only once.
        option.setScanSpan(1000);//设置发起定位请求的间隔，int类型，单位ms
        option.setTimeOut(5000);
        option.setIsNeedAddress(true);//设置需要地址信息
        mLocationClient.setLocOption(option);
    }

    public static BDLocationUtils getInstance() {
        // Double-checked locking on a volatile field; the second null check inside the lock is
        // what prevents two instances.
        if (mBdLocation == null) {
            synchronized (BDLocationUtils.class) {
                if (mBdLocation == null) {
                    mBdLocation = new BDLocationUtils();
                }
            }
        }
        return mBdLocation;
    }

    public void registerListener(BDAbstractLocationListener listener) {
        // Null listeners are ignored rather than passed on to the client.
        if (listener != null) {
            mLocationClient.registerLocationListener(listener);
        }
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            mLocationClient.unRegisterLocationListener(listener);
        }
    }

    public void startLocation() {
        // Locking on the class object, the same monitor getInstance uses, makes the isStarted
        // check and the start or stop a single step, so concurrent calls cannot start or stop the
        // client twice.
        synchronized (BDLocationUtils.class) {
            if (mLocationClient != null && !mLocationClient.isStarted()) {
                mLocationClient.start();
            }
        }
    }

    public void stopLocation() {
        synchronized (BDLocationUtils.class) {
            if (mLocationClient != null && mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
        }
    }

}
