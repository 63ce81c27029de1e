package com.lansavex.phone.shop.weex;

import android.content.Context;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.lansavex.phone.XmgApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * js端eventPlugin.js订阅通知处理类：<br/><br/>
 *      eventId：    订阅事件id<br/>
 *      callback：  事件触发时,对应H5方法回调js<br/>
 *
 * @Example:
 *      var eventPlugin = require('@weex-module/eventPlugin')... 获取eventPlugin模块对象    <br/>
 *      eventPlugin.whenWxevent("aidl", eventId, function(result) {                         <br/>
 *
 *      });   <br/>
 */
public class WXJSNotifyModule extends WXModule{

    /**
     * @describe 主动通知js端
     * @param param
     */
    @JSMethod(uiThread = true)
    public void send(String key,String param){
        try {
            EventBus.getDefault().post(new WXEventObj(key,param));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @describe H5上报数据到原生层进行全局事件监听
     * @param eventName
     * @param params
     */
    @JSMethod(uiThread = true)
    public void fireEvent(String eventName,String params){
        Context context=mWXSDKInstance.getContext();
        if(null==context){
            context=XmgApplication.getApplication();
        }
        WXGlobalEvent.fireGlobalEventReceiver(context,eventName, params);
    }


}
