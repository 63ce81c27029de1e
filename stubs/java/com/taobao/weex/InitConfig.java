// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: the adapters the app hands WXSDKEngine.initialize.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;

public class InitConfig {
    IWXImgLoaderAdapter imgAdapter;
    IWXStorageAdapter storageAdapter;

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            config.imgAdapter = adapter;
            return this;
        }

        public Builder setStorageAdapter(IWXStorageAdapter adapter) {
            config.storageAdapter = adapter;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
