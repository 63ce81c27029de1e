/*
 * Exposes native functions to Weex pages. Simple calls answer through a JSCallback with the stored
 * session or device details, or open the logistics screen or the dialer. Payment calls fetch a
 * signed order from a URL the page supplies and pass it to the Alipay or WeChat SDK; results go
 * out as a global pay-result event through WXGlobalEvent, not through a callback. login keeps the
 * page's callback and shows a dialog. A broadcast receiver registered in onActivityCreate later
 * refreshes the cart count and invokes that callback, and onActivityDestroy unregisters it and
 * cancels HTTP requests tagged with this module.
 */
package com.lansavex.phone.shop.weex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.mob.MobSDK;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lansavex.phone.XmgApplication;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.entity.BDLocationEntity;
import com.lansavex.phone.entity.PayResult;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.shop.LogisticsDetailActivity;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.wxapi.WXPayEntryActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * @describe Weex JS调Native接口实现类
 */
public class WXBridgeModule extends WXModule {
    private static final String TAG = WXBridgeModule.class.getName();
    /**
     * Keys of the reply object sent to JS by getUserInfo and getAppConfig, where 0 means success
     * and 1 failure; createErrorMsg uses the same key strings for pay-result events.
     */
    public static final String RESP_CODE="errorCode";
    public static final String DATA="msg";

    /**
     * Set by login and read by the broadcast receiver; a later login call overwrites it, so only
     * the latest page callback is answered.
     */
    private JSCallback loginCallback;
    /**
     * Null until onActivityCreate and again after onActivityDestroy, which uses the null check to
     * avoid unregistering twice.
     */
    private BroadcastReceiver loginReceiver;

    /***************************************************************************
     * 以下是我们Native与JS交互的接口定义（命名统一遵循小驼峰法则）
     ***************************************************************************/
    /**
     * @describe 获取用户信息 原生判断是否需要登录
     */
    @JSMethod(uiThread = true)
    public void getUserInfo(JSCallback callback){
        // Being logged in is judged only by a non-empty stored skey. The same skey goes out under
        // both CODE and SKEY, and an empty skey gives {errorCode:1} with no msg.
        Log.d(TAG,"getUserInfo");
        JSONObject resp=new JSONObject();
        try {
            Context context=mWXSDKInstance.getContext();
            if(null==context){
                context= XmgApplication.getApplication();
            }
            JSONObject data=new JSONObject();
            SharedPreferencesUtils instance = SharedPreferencesUtils.getInstance();
            String skey = instance.getSkey();
            String phone = instance.getPhone();
            if(!TextUtils.isEmpty(skey)) {

                data.put("CODE",skey);
                data.put("PHONE", phone);
                data.put("SKEY",skey);
                resp.put(RESP_CODE, 0);
                resp.put(DATA, data);
            }else{
                resp.put(RESP_CODE, 1);
            }
            // If anything above throws, the exception is only printed and the callback is not
            // invoked.
            callback.invoke(resp);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * @describe 物流跟踪
     * @param param
     */
    @JSMethod(uiThread = true)
    public void getLogisticsInfo(String param){
        // param is a JSON string whose url, cname and cno are copied unchanged into extras of the
        // same names.
        LogUtils.d("checkLogistics");
        JSONObject object=JSON.parseObject(param);
        String url = object.getString("url");
        String cname = object.getString("cname");
        String cno = object.getString("cno");
        Context context=mWXSDKInstance.getContext();
        Intent intent=new Intent(context, LogisticsDetailActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("cname",cname);
        intent.putExtra("cno",cno);
        context.startActivity(intent);
    }

    /**
     * @describe 获取应用配置信息
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void getAppConfig(JSCallback callback){
        // On success the reply is {errorCode:0, msg:{...}} with version, device id and screen size
        // in pixels.
        Log.d(TAG,"getAppConfig");
        JSONObject resp=new JSONObject();
        try {
            Context context=mWXSDKInstance.getContext();
            if(null==context){
                context=XmgApplication.getApplication();
            }
            PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            DisplayMetrics dm=context.getResources().getDisplayMetrics();
            SharedPreferencesUtils instance=SharedPreferencesUtils.getInstance();
            BDLocationEntity locationInfo = instance.getDBLocation();
            int w_screen=dm.widthPixels;
            int h_screen=dm.heightPixels;
            String deviceId=Utils.getIMEI();
            JSONObject data = new JSONObject();
            data.put("versionCode", pi.versionCode);
            data.put("versionName", pi.versionName);
            data.put("deviceId", deviceId);
            data.put("screenwidth", w_screen);
            data.put("screenheight", h_screen);
            // Location fields appear only when a stored location exists, so pages must treat
            // latitude, longitude and cityName as optional.
            if(null!=locationInfo){
                data.put("latitude", locationInfo.mLatitude);
                data.put("longitude", locationInfo.mLongitude);
                data.put("cityName", locationInfo.mCity);
            }
            resp.put(RESP_CODE, 0);
            resp.put(DATA, data);
            callback.invoke(resp);
        }catch (Exception e) {
            Log.d(TAG,"getAppInfo fail");
            resp.put(RESP_CODE, 1);
            callback.invoke(resp);
        }
    }


    /**
     * @describe 收起软键盘
     */
    @JSMethod(uiThread = true)
    public void collapseSoftInputMethod(){
        // The cast requires the instance context to be an Activity.
        Context context=mWXSDKInstance.getContext();
        if(null!=context){
            Utils.hideSoftInput((Activity) context);
        }
    }




    /**
     * @describe 分享参数解析（解析后未使用）
     * @param param
     */
    @JSMethod(uiThread = true)
    public void shareSdkAction(String param){
        JSONObject object=JSON.parseObject(param);
        String title=object.getString("title");
        String image=object.getString("image");
        String url=object.getString("url");
        String description=object.getString("description");
    }

    /**
     * 打电话
     * @param param
     */
    @JSMethod(uiThread = true)
    public void call(String param){
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        JSONObject object=JSON.parseObject(param);
        String phone=object.getString("phone");
        Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
        // NEW_TASK is needed because the fallback below is the application context, which cannot
        // start an activity without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context=mWXSDKInstance.getContext();
        if(null==context){
            context=XmgApplication.getApplication();
        }
        context.startActivity(intent);
    }



    /**
     * @describe h5调支付客户端
     * @param param
    */
    @JSMethod(uiThread = false)
    public void payClient(String param){
        // Runs off the UI thread. Only "aliPay" and "wxPay" start a payment; any other payWay does
        // nothing and fires no event. url must return the signed order.
        JSONObject object=JSON.parseObject(param);
        String payWay = object.getString("payWay");         //获取支付方式
        String payUrl = object.getString("url");            //获取请求签名URL
        if(("aliPay").equals(payWay)){
            Log.d(TAG,"aliPay, data from web:"+ param);
            requestAliSign(payUrl);
        }else if(("wxPay").equals(payWay)){
            Log.d(TAG,"wxPay, data from web:"+ param);
            requestWeixinSign(payUrl);
        }
    }

    /**
     * @describe 请求支付宝签名
     * @param payUrl
     */
    private void requestAliSign(String payUrl){
        // The request is tagged with this module so onActivityDestroy can cancel it. Error codes
        // sent here: 1 when the request fails, 2 when the server code is non-zero or there is no
        // Activity.
        OkHttpUtils.getInstance().get(this, payUrl, null, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                //请求失败
                WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT,createErrorMsg(1,"请求签名接口超时"));
            }
            @Override
            public void onSuccess(String responseString) {
                LogUtils.d("responseString = " + responseString);
                JSONObject response = JSON.parseObject(responseString);
                // fastjson's getIntValue gives 0 for a missing key, so a reply without "code" is
                // treated as success.
                int code = response.getIntValue("code");
                if(0==code){
                    String payInfo = response.getString("data");
                    if(mWXSDKInstance.getContext() instanceof Activity){
                        // PayTask is built from an Activity, and payV2 runs in doInBackground so
                        // it stays off the main thread.
                        new AliPayTask((Activity) mWXSDKInstance.getContext()).executeOnExecutor(Executors.newCachedThreadPool(),payInfo);
                    }else{
                        WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT,createErrorMsg(2,"支付上下文异常"));
                    }
                }else{
                    WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT,createErrorMsg(2,"请求签名接口错误"));
                }
            }
        });
    }

    /**
     * @describe 保存登录回调，收到登录广播后回调
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void login(JSCallback callback){
        // The callback is stored before the dialog is shown. If the context is not an Activity, no
        // dialog appears, but the callback still waits for the login broadcast.
        Log.d(TAG,"login()");
        this.loginCallback=callback;
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            context = XmgApplication.getApplication();
        }
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Utils.showLoginDialog(mWXSDKInstance.getContext(), InputPwdDialog.FROM_HOME));
        }
    }

    @Override
    public void onActivityCreate() {
        // Each broadcast with action "com.lansavex.phone" refreshes the cart count, which fires
        // FIRE_EVENT_LOGIN, and then invokes the stored login callback with null.
        Log.d(TAG,"onActivityCreate()");
        super.onActivityCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lansavex.phone");
        loginReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getCartNum();
                if(null!=loginCallback) {
                    loginCallback.invoke(null);
                }
            }
        };
        mWXSDKInstance.getContext().registerReceiver(loginReceiver,intentFilter);
    }

    @Override
    public void onActivityDestroy() {
        // Unregisters only when a receiver exists and then clears it. cancel(this) drops pending
        // requests from requestAliSign, requestWeixinSign and getCartNum.
        super.onActivityDestroy();
        Log.d(TAG,"onActivityDestroy()");
        if(null!=loginReceiver){
            Context context=mWXSDKInstance.getContext();
            if(null==context){
                context=XmgApplication.getApplication();
            }
            context.unregisterReceiver(loginReceiver);
            loginReceiver=null;
        }
        OkHttpUtils.getInstance().cancel(this);
    }

    /**
     * @describe 请求微信签名
     * @param payUrl
     */
    private void requestWeixinSign(String payUrl){
        // When the client app is missing, only a Toast is shown and no pay-result event is fired.
        if (!Utils.isAppInstalled(mWXSDKInstance.getContext(), "com.tencent.mm")) {
            Toast.makeText(mWXSDKInstance.getContext(), "没有安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        OkHttpUtils.getInstance().get(this, payUrl, null, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                //请求失败
                WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT,createErrorMsg(1,"请求签名接口超时"));
            }
            @Override
            public void onSuccess(String responseString) {
                LogUtils.d("responseString = " + responseString);
                JSONObject object = JSON.parseObject(responseString);
                // A missing "code" reads as 0 here as well; a non-zero code forwards the server's
                // msg with error code 2.
                int code = object.getIntValue("code");
                String msg = object.getString("msg");
                if (0 == code) {
                    // The server's lowercase keys (appid, partnerid, prepayid, noncestr,
                    // timestamp, package, sign) map one-to-one onto PayReq fields.
                    JSONObject data = object.getJSONObject("data");
                    PayReq req = new PayReq();
                    req.appId = data.getString("appid");
                    req.partnerId = data.getString("partnerid");
                    req.prepayId = data.getString("prepayid");
                    req.nonceStr = data.getString("noncestr");
                    req.timeStamp = data.getString("timestamp");
                    req.packageValue = data.getString("package");
                    req.sign = data.getString("sign");
                    //在支付之前,如果应用没有注册到微信,应该先调用IWXMsg.registerApp将应用注册到微信
                    IWXAPI api= WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(),req.appId);
                    // The app id comes from the server reply, so registration happens again on
                    // each payment with whatever id the server returns.
                    api.registerApp(req.appId);
                    //给WXPayEntryActivity提供APP_ID
                    WXPayEntryActivity.APP_ID = req.appId;
                    // 微信支付所需的最低SDK版本
                    boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
                    // A too-old client gets error code 4 instead of a request.
                    if(isPaySupported){
                        api.sendReq(req);
                    }else{
                        WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT, createErrorMsg(4,"微信版本过低"));
                    }
                }else{
                    WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT, createErrorMsg(2,msg));
                }
            }
        });
    }

    /**
     * @describe 获取购物车数量
     */
    private void getCartNum(){
        // Posts the stored skey as "hash". This endpoint reports its status under "errorCode",
        // unlike the signing endpoints, which use "code"; failures are only logged.
        String code=SharedPreferencesUtils.getInstance().getSkey();
        Map<String,String> params=new HashMap<String,String>();
        params.put("hash",code);
        OkHttpUtils.getInstance().post(this, UrlManager.getCartNum(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                LogUtils.d(e.toString());
            }

            @Override
            public void onSuccess(String responseString) {
                LogUtils.d("responseString = " + responseString);
                JSONObject response= JSON.parseObject(responseString);
                int code=response.getIntValue("errorCode");
                String msg = response.getString("msg");
                // On success, data.totalNum (0 if absent) is broadcast to all Weex instances as
                // {cartNum: n} under FIRE_EVENT_LOGIN.
                if(code==0){
                    JSONObject data=response.getJSONObject("data");
                    HashMap<String,Object> params=new HashMap<String,Object>();
                    params.put("cartNum",data.getIntValue("totalNum"));
                    WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_LOGIN,params);
                }
            }
        });
    }

    /**
     * 分享
     * @param title
     * @param content
     * @param imgurl
     * @param imgpath
     * @param url
     */
    private void showShare(String title, String content, String imgurl, String imgpath, String url) {
        MobSDK.init(mWXSDKInstance.getContext());
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(title);
        oks.setTitleUrl(url); // 标题的超链接
        oks.setText(content);

        if (!TextUtils.isEmpty(imgpath)){
            oks.setImagePath(imgpath);
        }
        oks.setUrl(url);
        oks.setSite("智能冰箱");
        oks.setSiteUrl(url);
        imgurl = (!TextUtils.isEmpty(imgurl) && imgurl.contains("https")) ? imgurl.replaceFirst("https","http") : imgurl;
        oks.setImageUrl(imgurl);
        // 启动分享GUI
        oks.show(mWXSDKInstance.getContext());
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });


    }

    /**
     * 判断是否是generic版本
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void isDebug(JSCallback callback){
        // Replies with 0 unconditionally.
        callback.invoke(0);
    }


    /**
     * Builds the {errorCode, msg} payload for pay-result events. Codes used in this class: 0
     * success, 1 sign request failed, 2 sign or context error, 3 Alipay status other than 9000, 4
     * client too old.
     */
    private HashMap<String,Object> createErrorMsg(int errorCode,String msg) {
        HashMap<String,Object> object=new HashMap<String,Object>();
        object.put("errorCode",errorCode);
        object.put("msg",msg);
       return object;
    }

    /**
     * @describe 支付宝支付异步请求
     */
    private class AliPayTask extends AsyncTask<String,Void, Map<String,String>>{

        /**
         * Held only to construct PayTask in the background step.
         */
        private Activity activity;

        public AliPayTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            // Only the first argument is read; requestAliSign passes exactly one payInfo string.
            String payInfo = params[0];
            Log.d(TAG,"doInBackground, payInfo = " + payInfo);
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(payInfo, true);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // AsyncTask runs this on the main thread. Every status other than 9000, including
            // cancel, maps to code 3.
            PayResult payResult = new PayResult(result);
            // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            LogUtils.d("resultInfo = " + resultInfo);
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT, createErrorMsg(0,"支付成功"));
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                WXGlobalEvent.fireGlobalEventReceiver(WXGlobalEvent.FIRE_EVENT_PAYRESULT, createErrorMsg(3,"支付失败"));
            }
        }
    }
}
