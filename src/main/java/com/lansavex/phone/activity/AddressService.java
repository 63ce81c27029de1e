/*
 * Runs location lookups for a bound client and reports the result through one callback. onCreate
 * registers a single listener with the shared BDLocationUtils helper. A client binds, takes the
 * instance from AddressBinder.getService, then calls startLocation with its IRequestCallback. The
 * listener either reports failure as (false, 0, 0) or saves the fix to SharedPreferencesUtils and
 * reports (true, longitude, latitude). endLocation, which unbinding also calls, drops the callback
 * and stops lookups, and onDestroy unregisters the listener.
 */
package com.lansavex.phone.activity;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.lansavex.phone.util.BDLocationUtils;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;

/**
 * 获取定位信息的服务，通过回调返回经纬度
 */
public class AddressService extends Service {

    /**
     * The same binder is handed to every client that binds.
     */
    private AddressBinder binder = new AddressBinder();
    private BDAbstractLocationListener mLocationListener;
    /**
     * Holds only one callback, so a later startLocation replaces the earlier one; null means
     * results are ignored.
     */
    private IRequestCallback callback;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationListener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
                //以下只列举部分获取经纬度相关（常用）的结果信息
                if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                    if (callback != null) {
                        // Failure carries 0,0 coordinates, so callers must check isSuccess rather
                        // than the numbers; stopLocation is not called on this path.
                        callback.callback(false,0,0);
                    }
                    return;
                }
                // Lookups stop after the first usable fix, even when no callback is waiting.
                BDLocationUtils.getInstance().stopLocation();
                LogUtils.v("定位成功=== 经度：" + location.getLongitude()
                        + "；纬度：" + location.getLatitude() + "；城市：" + location.getCity());
                if (null != callback) {
                    // The fix is saved to preferences only when a callback is set.
                    SharedPreferencesUtils.getInstance().setDBLocation(location);
                    callback.callback(true,location.getLongitude(),location.getLatitude());
                }
            }
        };
        // Registered once per service instance and paired with the unregister in onDestroy.
        BDLocationUtils.getInstance().registerListener(mLocationListener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        endLocation();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the callback when the last client leaves, so a departed client is not called
        // later.
        endLocation();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLocationUtils.getInstance().unregisterListener(mLocationListener);
    }

    public class AddressBinder extends Binder {
        public AddressService getService() {
            return AddressService.this;
        }
    }

    /**
     * Call only after binding.
     */
    public void startLocation(IRequestCallback callback) {
        this.callback = callback;
        BDLocationUtils.getInstance().startLocation();
    }

    public void endLocation() {
        callback = null;
        BDLocationUtils.getInstance().stopLocation();
    }

    public interface IRequestCallback {
        void callback(boolean isSuccess, double longitude, double latitude);
    }
}
