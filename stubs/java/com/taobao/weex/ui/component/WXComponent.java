// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: a native view a page places; the page sets its attributes and hears its
// events.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class WXComponent<T extends View> {

    private final WXSDKInstance mInstance;
    private final WXDomObject mDomObject;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        mInstance = instance;
        mDomObject = dom;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public WXDomObject getDomObject() {
        return mDomObject;
    }

    /** Calls each setter marked @WXComponentProp whose name is among the attributes, with the value as text. */
    public void updateProperties(Map<String, Object> props) {
        for (Method m : getClass().getMethods()) {
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && props.containsKey(prop.name()) && m.getParameterTypes().length == 1) {
                Object value = props.get(prop.name());
                try {
                    m.invoke(this, value == null ? null : String.valueOf(value));
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Hands the event to the page's handler of it, if the page has one. */
    public void fireEvent(String type, Map<String, Object> params) {
        JSCallback handler = mDomObject == null ? null : mDomObject.getEventHandler(type);
        if (handler != null) {
            handler.invoke(params);
        }
    }

    public void onActivityStop() {
    }
}
