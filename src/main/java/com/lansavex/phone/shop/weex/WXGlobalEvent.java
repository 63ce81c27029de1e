/*
 * Sends named events to Weex pages in two ways: straight to every live Weex instance through its
 * global event callback, or as an Android broadcast that carries the event name and a string
 * payload. The FIRE_EVENT constants name the login/cart and pay-result events that the native
 * modules send.
 */
package com.lansavex.phone.shop.weex;

import android.content.Context;
import android.content.Intent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;

import java.util.List;
import java.util.Map;

/**
 * @describe 全局事件
 */
public class WXGlobalEvent {

    public static final String EVENT_NAME = "eventName";

    public static final String EVENT_CART = "event_add_cart_animation";
    public static final String EVENT_CART_CHANGE = "event_update_cart";
    /**
     * @describe 向weex发送登录成功事件
     */
    public static final String FIRE_EVENT_LOGIN="fire_event_login";
    public static final String FIRE_EVENT_SELFPICK="fire_event_selfpick";
    public static final String FIRE_EVENT_PAYRESULT="fire_event_payresult";

    /**
     * 向所有weex实例发送全局事件
     * @param eventName
     * @param params
     */
    public static void fireGlobalEventReceiver(String eventName,Map<String,Object> params){
        // Every instance known to the render manager gets the same map; with no instances nothing
        // happens.
        List<WXSDKInstance> list = WXSDKManager.getInstance().getWXRenderManager().getAllInstances();
        for (WXSDKInstance instance : list) {
            instance.fireGlobalEventCallback(eventName, params);
        }
    }

    /**
     * 通过广播发送全局事件
     * @param context
     * @param eventName
     * @param params
     */
    public static void fireGlobalEventReceiver(Context context ,String eventName, String params) {
        // Receivers must filter on "wx_global_action" and read the EVENT_NAME and "eventParams"
        // string extras.
        Intent intent = new Intent("wx_global_action");
        intent.putExtra(EVENT_NAME, eventName);
        intent.putExtra("eventParams",params);
        context.sendBroadcast(intent);
    }
}
