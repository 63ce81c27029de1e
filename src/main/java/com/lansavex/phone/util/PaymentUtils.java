/*
 * Posts payment parameters to a server URL and reads back a JSON reply with `code`, `msg` and
 * `data`, where `code` 0 means the server accepted the order. It then hands off to one of three
 * paths: Alipay through a background task, WeChat Pay through the WeChat SDK, or balance payment,
 * which needs no client step. Each request shows the activity's progress dialog first, and both
 * callbacks dismiss it. A confirmed payment is announced as a `PayResultEvent` on the default
 * EventBus, and every failure ends in a toast. Requests are tagged with this instance, which is
 * how `cancel()` finds them.
 */
package com.lansavex.phone.util;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.entity.PayResult;
import com.lansavex.phone.eventobj.PayResultEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.wxapi.WXPayEntryActivity;

import java.util.Map;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class PaymentUtils {

    /**
     * Every dialog, toast and SDK call below goes through this activity, so an instance should not
     * outlive it.
     */
    private BaseActivity activity;

    public PaymentUtils(BaseActivity activity) {
        this.activity = activity;
    }

    public void payByALi(String url, Map<String, String> map) {
        activity.showProgressDialog();
        // Passing `this` as the tag ties the request to this instance for `cancel()`.
        OkHttpUtils.getInstance().post(this, url, map, new BaseCallback<String>() {
            @Override
            public void onFailure(int errorNo, Exception e) {
                LogUtils.e(e.toString());
                activity.dismissProgressDialog();
                activity.toast("请求超时");
            }

            @Override
            public void onSuccess(String response) {
                LogUtils.d(response);
                activity.dismissProgressDialog();
                // Malformed JSON, or a missing nested object, throws here and is shown as a toast
                // with the exception message. fastjson's `getIntValue` yields 0 for an absent
                // `code`.
                try {
                    JSONObject respJSON = JSON.parseObject(response);
                    int code = respJSON.getIntValue("code");
                    String msg = respJSON.getString("msg");
                    if (code == 0) {
                        String payData = respJSON.getString("data");
                        // `payV2` blocks until the Alipay flow ends, so the signed order string in
                        // `data` is processed off the main thread.
                        new AliPayTask().executeOnExecutor(Executors.newCachedThreadPool(), payData);
                    } else {
                        activity.toast(msg);
                    }
                } catch (Exception e) {
                    activity.toast(e.getMessage());
                }
            }
        });
    }


    public void payByWX(String url, Map<String, String> map) {
        activity.showProgressDialog();
        OkHttpUtils.getInstance().post(this, url, map, new BaseCallback<String>() {
            @Override
            public void onFailure(int errorNo, Exception e) {
                LogUtils.e(e.toString());
                activity.dismissProgressDialog();
                activity.toast("请求超时");
            }

            @Override
            public void onSuccess(String response) {
                LogUtils.d(response);
                activity.dismissProgressDialog();
                try {
                    JSONObject respJSON = JSON.parseObject(response);
                    int code = respJSON.getIntValue("code");
                    String msg = respJSON.getString("msg");
                    if (code == 0) {
                        // The WeChat order fields sit two levels down, in `data.payParam`. If
                        // either level is absent, the next access throws and the catch below shows
                        // the error.
                        JSONObject dataJSON = respJSON.getJSONObject("data");
                        JSONObject payJSON = dataJSON.getJSONObject("payParam");

                        // Each `PayReq` field is copied under WeChat's lowercase key names, such
                        // as `partnerid` and `prepayid`.
                        PayReq req = new PayReq();
                        req.appId = payJSON.getString("appid");
                        req.partnerId = payJSON.getString("partnerid");
                        req.prepayId = payJSON.getString("prepayid");
                        req.nonceStr = payJSON.getString("noncestr");
                        req.timeStamp = payJSON.getString("timestamp");
                        req.packageValue = payJSON.getString("package");
                        req.sign = payJSON.getString("sign");
                        // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, req.appId);
                        msgApi.registerApp(req.appId);
                        WXPayEntryActivity.APP_ID = "YOUR_WECHAT_APP_ID";
                        // 微信支付所需的最低 SDK 版本
                        boolean flag = msgApi.getWXAppSupportAPI() >= 570425345;
                        if (flag) {
                            // `sendReq` only hands the request to WeChat; nothing in this class
                            // receives the payment outcome.
                            msgApi.sendReq(req);
                        } else {
                            activity.toast("微信版本过低");
                        }
                    } else {
                        activity.toast(msg);
                    }
                } catch (Exception e) {
                    activity.toast(e.getMessage());
                }
            }
        });
    }

    /**
     * The server completes balance payments itself, so `code` 0 alone counts as success and the
     * event is posted at once.
     */
    public void payByBalance(String url, Map<String, String> map) {
        activity.showProgressDialog();
        OkHttpUtils.getInstance().post(this, url, map, new BaseCallback<String>() {
            @Override
            public void onFailure(int errorNo, Exception e) {
                LogUtils.e(e.toString());
                activity.dismissProgressDialog();
                activity.toast("请求超时");
            }

            @Override
            public void onSuccess(String response) {
                LogUtils.d(response);
                activity.dismissProgressDialog();
                try {
                    JSONObject respJSON = JSON.parseObject(response);
                    int code = respJSON.getIntValue("code");
                    String msg = respJSON.getString("msg");
                    if (code == 0) {
                        EventBus.getDefault().post(new PayResultEvent());
                    } else {
                        activity.toast(msg);
                    }
                } catch (Exception e) {
                    activity.toast(e.getMessage());
                }
            }
        });
    }

    /**
     * As an inner class, the task uses the enclosing `activity` for both `PayTask` and the failure
     * toast.
     */
    private class AliPayTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(String... params) {
            String payInfo = params[0];
            LogUtils.d("payInfo = " + payInfo);
            PayTask alipay = new PayTask(activity);
            // `true` asks the Alipay SDK to show its own loading view while the payment runs.
            Map<String, String> result = alipay.payV2(payInfo, true);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            PayResult payResult = new PayResult(result);
            String resultInfo = payResult.getResult();
            LogUtils.d("resultInfo = " + resultInfo);
            String resultStatus = payResult.getResultStatus();
            // resultStatus 为“9000”则代表支付成功
            if (resultStatus.equals("9000")) {
                EventBus.getDefault().post(new PayResultEvent());
            } else {
                activity.toast("支付失败");
            }
        }
    }

    public void cancel() {
        // Cancels, through `OkHttpUtils`, the requests that the pay methods posted with this
        // instance as their tag.
        OkHttpUtils.getInstance().cancel(this);
    }
}
