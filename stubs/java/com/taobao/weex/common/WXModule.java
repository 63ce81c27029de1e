// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: a native module a page's script calls; one object per page.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
