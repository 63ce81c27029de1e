/*
 * Backs the Weex storage module with the app's shared preferences helper. Each call runs
 * synchronously on the caller's thread and updates or reads the shared store. It then wraps the
 * outcome with StorageResultHandler and hands it to the listener, if one was given.
 */
package com.lansavex.phone.shop.weex;

import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.appfram.storage.StorageResultHandler;
import com.lansavex.phone.util.SharedPreferencesUtils;

import java.util.List;

public class WXStorageAdapterImpl implements IWXStorageAdapter {
    private SharedPreferencesUtils preferences = SharedPreferencesUtils
            .getInstance();

    @Override
    public void setItem(String key, String value,
                        OnResultReceivedListener callback) {
        // Set always reports success, because the result is built from a constant true rather than
        // from anything the helper returns.
        preferences.set(key, value);
        if (callback != null) {
            callback.onReceived(StorageResultHandler.setItemResult(true));
        }
    }

    @Override
    public void getItem(String key, OnResultReceivedListener callback) {
        String value = preferences.get(key);
        if (callback != null) {
            callback.onReceived(StorageResultHandler.getItemResult(value));
        }
    }

    @Override
    public void removeItem(String key, OnResultReceivedListener callback) {
        preferences.remove(key);
        if (null != callback) {
            callback.onReceived(StorageResultHandler.removeItemResult(true));
        }
    }

    @Override
    public void length(OnResultReceivedListener callback) {
        long length = preferences.getLength();
        if (callback != null) {
            callback.onReceived(StorageResultHandler.getLengthResult(length));
        }
    }

    @Override
    public void getAllKeys(OnResultReceivedListener callback) {
        List<String> allKeys = preferences.getAllKeys();
        if (callback != null) {
            callback.onReceived(StorageResultHandler.getAllkeysResult(allKeys));
        }
    }

    /**
     * Nothing is released here: the adapter owns no resources of its own, only a reference to the
     * shared helper.
     */
    @Override
    public void close() {
    }

    @Override
    public void setItemPersistent(String key, String value,
                                  OnResultReceivedListener callback) {
        // Persistent and ordinary writes go to the same store, so both calls behave identically.
        this.setItem(key, value, callback);
    }

}
