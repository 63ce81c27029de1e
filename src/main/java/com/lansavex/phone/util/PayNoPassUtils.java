/*
 * Asks the server whether password-free payment is enabled and how many unpaid orders exist, then
 * reduces the answer to one of the RESULT_ codes passed to a PayNoPassCallback. A network check
 * comes first. Then an OkHttp GET runs, tagged with the shared instance, so cancel can drop any
 * request still in flight.
 */
package com.lansavex.phone.util;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;

/**
 * 获取未支付订单数量工具类
 */
public class PayNoPassUtils {

    public static final int RESULT_OK = 0;  // 成功
    public static final int RESULT_NO_PAYNUM = 1;  // 有未支付订单
    public static final int RESULT_LOGIN_INVALID = -1; // 登录失效
    public static final int RESULT_FAIL = -2; // 失败
    public static final int RESULT_NOPWD_NOTOPEN = 17; // 未开启免密支付
    public static final int RESULT_ALI_SIGN = 18; // 未支付宝签约
    public static final int RESULT_WX_SIGN = 19; // 未微信签约
    public static final int RESULT_INSTALL_ALI = 20; // 未安装支付宝
    public static final int RESULT_INSTALL_WX = 21; // 未安装微信
    /**
     * Created on the first getInstance call and kept for the life of the process; it also serves
     * as the request tag.
     */
    private static PayNoPassUtils instance;
    private static final String TAG = PayNoPassUtils.class.getName();

    private PayNoPassUtils() {
    }

    public static PayNoPassUtils getInstance() {
        if (instance == null) {
            instance = new PayNoPassUtils();
        }
        return instance;
    }

    public void getNotPayOrder(Context context, final PayNoPassCallback callback) {
        if (!Utils.isNetworkAvailable(context)) {
            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, such as the main thread; the offline failure is reported
            // about three seconds later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.callback(RESULT_FAIL, "请检查您的网络是否开启");
                }
            }, 3000);
            return;
        }
        OkHttpUtils.getInstance().get(this, UrlManager.getNotPayOrder(), null, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                callback.callback(RESULT_FAIL, "请求超时");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LogUtils.d(response);
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                    int errCode = jsonObject.getIntValue("code");
                    String errMsg = jsonObject.getString("msg");
                    // Server code 0 with appNoPwd true maps to RESULT_OK when notPayNum is 0 and
                    // to RESULT_NO_PAYNUM when it is, say, 2; appNoPwd false gives
                    // RESULT_NOPWD_NOTOPEN whatever the count.
                    if (errCode == RESULT_OK) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        boolean appNoPwd = data.getBoolean("appNoPwd");
                        int notPayNum = data.getIntValue("notPayNum");
                        if (appNoPwd) {
                            if (notPayNum > 0) {
                                callback.callback(RESULT_NO_PAYNUM);
                            } else {
                                callback.callback(RESULT_OK);
                            }
                        } else {
                            callback.callback(RESULT_NOPWD_NOTOPEN);
                        }
                    } else {
                        // Server code -1 becomes RESULT_LOGIN_INVALID; any other nonzero code is
                        // RESULT_FAIL with the server's msg.
                        if (errCode == -1) {
                            callback.callback(RESULT_LOGIN_INVALID);
                        } else {
                            callback.callback(RESULT_FAIL, errMsg);
                        }
                    }
                } catch (Exception e) {
                    // A missing data object or appNoPwd field makes the dereference or unboxing
                    // throw, which lands here and is reported as RESULT_FAIL.
                    e.printStackTrace();
                    callback.callback(RESULT_FAIL, e.getMessage());
                    LogUtils.e(e.toString());
                }
            }
        });
    }

    public void cancel() {
        OkHttpUtils.getInstance().cancel(this);
    }

    public interface PayNoPassCallback {
        /**
         * The messages array is empty for success-type codes, while RESULT_FAIL calls pass one
         * message text.
         */
        void callback(int code, String... messages);
    }

}
