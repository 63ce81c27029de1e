// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: keeps the adapters set up at start, the live instances, and posts
// work to the UI thread.
package com.taobao.weex;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.ui.WXRenderManager;

public class WXSDKManager {

    private static final WXSDKManager sInstance = new WXSDKManager();

    private final WXRenderManager mRenderManager = new WXRenderManager();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    volatile Application application;
    volatile IWXImgLoaderAdapter imgAdapter;
    volatile IWXStorageAdapter storageAdapter;

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXRenderManager getWXRenderManager() {
        return mRenderManager;
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return imgAdapter;
    }

    public IWXStorageAdapter getIWXStorageAdapter() {
        return storageAdapter;
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        mUiHandler.postDelayed(runnable, delayMillis);
    }
}
