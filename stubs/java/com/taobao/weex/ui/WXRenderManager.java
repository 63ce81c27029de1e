// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: the instances rendered and not yet destroyed.
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXRenderManager {

    private final List<WXSDKInstance> mInstances = new CopyOnWriteArrayList<>();

    public List<WXSDKInstance> getAllInstances() {
        return new ArrayList<>(mInstances);
    }

    public void registerInstance(WXSDKInstance instance) {
        if (!mInstances.contains(instance)) {
            mInstances.add(instance);
        }
    }

    public void removeInstance(WXSDKInstance instance) {
        mInstances.remove(instance);
    }
}
