/*
 * Wraps one private preferences file as a lazily created singleton, so app state survives
 * restarts. That state includes the login key, phone, avatar, last location, first-launch flag,
 * SIM number and open date. Named setters and getters fix their own keys, while generic
 * `set`/`get` overloads take any key. Every write goes through a single shared Editor and commits
 * synchronously before returning. Missing string values read back as an empty string.
 */
package com.lansavex.phone.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.lansavex.phone.XmgApplication;
import com.lansavex.phone.entity.BDLocationEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 配置帮助类
 */

public class SharedPreferencesUtils {

    /**
     * A process-wide singleton over the "com.lansavex.phone" preferences file. It uses the
     * application context, so no activity is held.
     */
    private static SharedPreferencesUtils mSharedPreferencesUtils = null;

    /**
     * Both objects are created once in the constructor and shared by every method.
     */
    private SharedPreferences mPreferences = null;
    /**
     * Reusing one Editor means each setter's `commit` also writes any edits left pending on it.
     */
    private SharedPreferences.Editor mEditor = null;

    /**
     * `XmgApplication.getApplication()` must already return the application when the first
     * `getInstance` call runs.
     */
    protected SharedPreferencesUtils() {
        mPreferences = XmgApplication.getApplication().getSharedPreferences("com.lansavex.phone", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public static SharedPreferencesUtils getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // racing first callers from both constructing one.
        if (mSharedPreferencesUtils == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (mSharedPreferencesUtils == null) {
                    mSharedPreferencesUtils = new SharedPreferencesUtils();
                }
            }
        }
        return mSharedPreferencesUtils;
    }

    public void setSkey(String skey) {
        mEditor.putString("tag_skey", skey);
        mEditor.commit();
    }

    public String getSkey() {
        // An absent key reads as "", not null.
        return mPreferences.getString("tag_skey", "");
    }

    public void clearSkey() {
        mEditor.remove("tag_skey");
        mEditor.commit();
    }

    public void setPhone(String phone) {
        mEditor.putString("tag_phone", phone);
        mEditor.commit();
    }

    public String getPhone() {
        return mPreferences.getString("tag_phone", "");
    }

    public void clearPhone() {
        mEditor.remove("tag_phone");
        mEditor.commit();
    }

    public void setUImage(String uImage) {
        mEditor.putString("tag_uimg", uImage);
        mEditor.commit();
    }

    public String getUImage() {
        return mPreferences.getString("tag_uimg", "");
    }

    public void clearUImage() {
        mEditor.remove("tag_uimg");
        mEditor.commit();
    }

    /**
     * Coordinates are stored as strings by concatenating with "", so a longitude of 116.4 is saved
     * as "116.4". All four values land in one commit.
     */
    public void setDBLocation(BDLocation bdLocation) {
        mEditor.putString("tag_location_city", bdLocation.getCity());
        mEditor.putString("tag_location_citycode", bdLocation.getCityCode());
        // 经度
        mEditor.putString("tag_location_longitude", bdLocation.getLongitude() + "");
        // 纬度
        mEditor.putString("tag_location_latitude", bdLocation.getLatitude() + "");
        mEditor.commit();
    }

    /**
     * A new entity is always returned; any field never saved comes back as "".
     */
    public BDLocationEntity getDBLocation() {
        BDLocationEntity bdLocationEntity = new BDLocationEntity();
        // 城市名称
        bdLocationEntity.mCity = mPreferences.getString("tag_location_city", "");
        // 城市代码
        bdLocationEntity.mCityCode = mPreferences.getString("tag_location_citycode", "");
        // 经度
        bdLocationEntity.mLongitude = mPreferences.getString("tag_location_longitude", "");
        // 纬度
        bdLocationEntity.mLatitude = mPreferences.getString("tag_location_latitude", "");

        return bdLocationEntity;
    }

    public void clearDBLocation() {
        // 城市名称
        mEditor.remove("tag_location_city");
        // 城市代码
        mEditor.remove("tag_location_citycode");
        // 经度
        mEditor.remove("tag_location_longitude");
        // 纬度
        mEditor.remove("tag_location_latitude");
        mEditor.commit();
    }

    /**
     * 是否第一次进入应用，客户端
     */
    public boolean getFirstEnter() {
        // This reads true until `setFirstEnter(false)` has been stored.
        return mPreferences.getBoolean("tag_first", true);
    }

    public void setFirstEnter(boolean isFirstEnter) {
        mEditor.putBoolean("tag_first", isFirstEnter);
        mEditor.commit();
    }

    public String getSimNumber() {
        return mPreferences.getString("tag_sim_number", "");
    }

    public void setSimNumber(String simNumber) {
        mEditor.putString("tag_sim_number", simNumber);
        mEditor.commit();
    }

    public void setOpenDate(String openDate) {
        mEditor.putString("tag_open_date", openDate);
        mEditor.commit();
    }

    public String getOpenDate() {
        return mPreferences.getString("tag_open_date", "");
    }

    /**
     * The overload chosen fixes the stored type. Reading a key back with a getter of another type
     * makes `SharedPreferences` throw `ClassCastException`.
     */
    public void set(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public void set(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.commit();
    }

    public String get(String key) {
        return mPreferences.getString(key, "");
    }

    public void set(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public void set(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    /**
     * The caller's default is returned only when the key is absent.
     */
    public int get(String key, int defaultvalue) {
        return mPreferences.getInt(key, defaultvalue);
    }

    public long get(String key, long defaultvalue) {
        return mPreferences.getLong(key, defaultvalue);
    }

    public boolean get(String key, boolean defaultvalue) {
        return mPreferences.getBoolean(key, defaultvalue);
    }

    public long getLength() {
        // Keys written by the named setters are counted too; after only `setSkey` and `setPhone`,
        // this returns 2.
        long length = 0;
        Map<String, ?> all = mPreferences.getAll();
        if (all != null) {
            length = all.keySet().size();
        }
        return length;
    }

    public List<String> getAllKeys() {
        // Keys are copied into a new list, in the map's key-set order, which is unspecified.
        List<String> keyList = new ArrayList<String>();
        Map<String, ?> all = mPreferences.getAll();
        if (all != null) {
            Iterator<String> it = all.keySet().iterator();
            while (it.hasNext()) {
                keyList.add(it.next());
            }
        }
        return keyList;
    }

    public void remove(String key) {
        // Removing an absent key is harmless; the commit still runs.
        mEditor.remove(key);
        mEditor.commit();
    }
}
