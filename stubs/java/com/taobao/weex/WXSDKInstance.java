// Stand-in for the Weex SDK's WXSDKInstance (com.taobao.weex; not served), one page of a renderer with no script engine.
// render() reads no script: it hands the listener an empty root view and reports success, or reports an exception when
// the bundle text is missing. A page's script is played by calling the instance: callModuleMethod runs a registered
// module's @JSMethod (on the UI thread, or on the instance's script thread when uiThread = false), createComponent builds
// a registered component into the page, and addGlobalEventListener hears what fireGlobalEventCallback sends.
// With no script, a page's first calls can't come before its render succeeds (as the script's first run does in the
// SDK); so a module first called after onActivityCreate is handed onActivityCreate as it is made. From onActivityCreate
// on, the page also hears the global events sent by broadcast (WXGlobalEvent's "wx_global_action").
package com.taobao.weex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WXSDKInstance {

    public static final String ERR_EMPTY_BUNDLE = "wx_render_err_empty_bundle";

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final List<WXComponent> mComponents = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSCallback>> mGlobalEventListeners = new HashMap<>();
    private ExecutorService mScriptThread;
    private IWXRenderListener mRenderListener;
    private FrameLayout mRootView;
    private boolean mDestroyed;
    private boolean mActivityCreated;
    private BroadcastReceiver mGlobalEventReceiver;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void render(String pageName, final String template, Map<String, Object> options, String jsonInitData,
                       WXRenderStrategy flag) {
        WXSDKManager.getInstance().getWXRenderManager().registerInstance(this);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                IWXRenderListener listener = mRenderListener;
                if (mDestroyed || listener == null) {
                    return;
                }
                if (template == null || template.isEmpty()) {
                    listener.onException(WXSDKInstance.this, ERR_EMPTY_BUNDLE, "bundle is empty or could not be read");
                    return;
                }
                mRootView = new FrameLayout(mContext);
                for (WXComponent component : mComponents) {
                    addToRoot(component);
                }
                listener.onViewCreated(WXSDKInstance.this, mRootView);
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                listener.onRenderSuccess(WXSDKInstance.this, dm.widthPixels, dm.heightPixels);
            }
        });
    }

    // ---- the page's script ----

    /** Runs method `methodName` of the module registered as `moduleName`, as a page's script call would. */
    public void callModuleMethod(String moduleName, String methodName, final Object... args) {
        final WXModule module = module(moduleName);
        Method found = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(JSMethod.class)
                    && m.getParameterTypes().length == args.length) {
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("module " + moduleName + " has no @JSMethod " + methodName);
        }
        final Method method = found;
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        if (method.getAnnotation(JSMethod.class).uiThread()) {
            mUiHandler.post(call);
        } else {
            scriptThread().execute(call);
        }
    }

    /** Builds the component registered as `type` into the page, with its attributes and the handlers of its events. */
    public WXComponent createComponent(String type, Map<String, Object> attrs, Map<String, JSCallback> events) {
        Class<? extends WXComponent> c = WXSDKEngine.getComponent(type);
        if (c == null) {
            throw new IllegalArgumentException("no component registered as " + type);
        }
        WXComponent component;
        try {
            component = c.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                    .newInstance(this, new WXDomObject(type, events), null);
        } catch (Exception e) {
            throw new RuntimeException("creating component " + type + " failed", e);
        }
        component.createView();
        if (attrs != null) {
            component.updateProperties(attrs);
        }
        mComponents.add(component);
        if (mRootView != null) {
            addToRoot(component);
        }
        return component;
    }

    public void addGlobalEventListener(String eventName, JSCallback callback) {
        synchronized (mGlobalEventListeners) {
            List<JSCallback> list = mGlobalEventListeners.get(eventName);
            if (list == null) {
                mGlobalEventListeners.put(eventName, list = new ArrayList<>());
            }
            list.add(callback);
        }
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<JSCallback> list;
        synchronized (mGlobalEventListeners) {
            list = mGlobalEventListeners.get(eventName);
            list = list == null ? new ArrayList<JSCallback>() : new ArrayList<>(list);
        }
        for (JSCallback callback : list) {
            callback.invoke(params);
        }
    }

    // ---- activity lifecycle, handed on to the page's modules and components ----

    public void onActivityCreate() {
        mActivityCreated = true;
        for (WXModule module : modules()) {
            module.onActivityCreate();
        }
        // global events sent by broadcast (action wx_global_action, extras eventName and eventParams) reach the page
        if (mGlobalEventReceiver == null) {
            mGlobalEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fireGlobalEventCallback(intent.getStringExtra("eventName"), JSON.parseObject(intent.getStringExtra("eventParams")));
                }
            };
            mContext.registerReceiver(mGlobalEventReceiver, new IntentFilter("wx_global_action"));
        }
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
        for (WXComponent component : mComponents) {
            component.onActivityStop();
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : modules()) {
            module.onActivityDestroy();
        }
        if (mGlobalEventReceiver != null) {
            mContext.unregisterReceiver(mGlobalEventReceiver);
            mGlobalEventReceiver = null;
        }
    }

    public void destroy() {
        mDestroyed = true;
        WXSDKManager.getInstance().getWXRenderManager().removeInstance(this);
        synchronized (mModules) {
            mModules.clear();
        }
        mComponents.clear();
        if (mScriptThread != null) {
            mScriptThread.shutdown();
        }
        mRenderListener = null;
    }

    private WXModule module(String name) {
        synchronized (mModules) {
            WXModule module = mModules.get(name);
            if (module == null) {
                Class<? extends WXModule> c = WXSDKEngine.getModule(name);
                if (c == null) {
                    throw new IllegalArgumentException("no module registered as " + name);
                }
                try {
                    module = c.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("creating module " + name + " failed", e);
                }
                module.mWXSDKInstance = this;
                mModules.put(name, module);
                if (mActivityCreated) {
                    module.onActivityCreate();
                }
            }
            return module;
        }
    }

    private List<WXModule> modules() {
        synchronized (mModules) {
            return new ArrayList<>(mModules.values());
        }
    }

    private synchronized ExecutorService scriptThread() {
        if (mScriptThread == null) {
            // the script thread has a Looper, as the SDK's does (modules may show a toast there)
            mScriptThread = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
                Looper.prepare();
                r.run();
            }));
        }
        return mScriptThread;
    }

    private void addToRoot(WXComponent component) {
        View host = component.getHostView();
        if (host != null && host.getParent() == null) {
            mRootView.addView(host);
        }
    }
}
