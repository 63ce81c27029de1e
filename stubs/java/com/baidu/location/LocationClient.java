// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location; not served), a location device. The fix it
// reports comes from system properties that a run sets (read at each fix): location.lat and location.lng (degrees, in
// the coordinate type asked for), location.type ("gps", the default, or "network"), and the address part, reported
// only when the option asks for it: location.addr, location.city, location.citycode. Without location.lat/location.lng
// each fix is TypeServerError. Fixes reach the listeners on the main thread: the first right after start(), then every
// scan span (when it is 1000 ms or more) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final Runnable mFix = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = currentFix(mOption);
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandler.post(mFix);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mFix);
    }

    private static BDLocation currentFix(LocationClientOption option) {
        String lat = System.getProperty("location.lat");
        String lng = System.getProperty("location.lng");
        if (lat == null || lng == null) {
            return new BDLocation(BDLocation.TypeServerError, Double.MIN_VALUE, Double.MIN_VALUE, null, null, null);
        }
        int type = "network".equals(System.getProperty("location.type"))
                ? BDLocation.TypeNetWorkLocation : BDLocation.TypeGpsLocation;
        boolean addr = option.isNeedAddress;
        return new BDLocation(type, Double.parseDouble(lat), Double.parseDouble(lng),
                addr ? System.getProperty("location.addr") : null,
                addr ? System.getProperty("location.city") : null,
                addr ? System.getProperty("location.citycode") : null);
    }
}
