// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: set-up and the registries of modules, components and the navigator
// bar setter.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> sModules = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new ConcurrentHashMap<>();
    private static volatile IActivityNavBarSetter sNavBarSetter;
    private static volatile boolean sInitialized;

    public static void initialize(Application application, InitConfig config) {
        WXSDKManager manager = WXSDKManager.getInstance();
        manager.application = application;
        manager.imgAdapter = config.imgAdapter;
        manager.storageAdapter = config.storageAdapter;
        // Here this is set at once; in Weex it turns true only after the script framework has
        // loaded in the background.
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) {
        // Here registering always succeeds; in Weex, a null name or class gives false.
        sModules.put(name, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) {
        sComponents.put(type, componentClass);
        return true;
    }

    public static Class<? extends WXModule> getModule(String name) {
        return sModules.get(name);
    }

    public static Class<? extends WXComponent> getComponent(String type) {
        return sComponents.get(type);
    }

    public static IActivityNavBarSetter getActivityNavBarSetter() {
        return sNavBarSetter;
    }

    public static void setActivityNavBarSetter(IActivityNavBarSetter setter) {
        sNavBarSetter = setter;
    }
}
