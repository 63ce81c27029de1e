// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: the app's key-value store for the page's storage calls.
package com.taobao.weex.appfram.storage;

import java.util.Map;

public interface IWXStorageAdapter {

    interface OnResultReceivedListener {
        void onReceived(Map<String, Object> data);
    }

    void setItem(String key, String value, OnResultReceivedListener listener);

    void getItem(String key, OnResultReceivedListener listener);

    void removeItem(String key, OnResultReceivedListener listener);

    void length(OnResultReceivedListener listener);

    void getAllKeys(OnResultReceivedListener listener);

    void setItemPersistent(String key, String value, OnResultReceivedListener listener);

    void close();
}
