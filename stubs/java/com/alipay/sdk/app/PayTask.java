// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app; not served), a billing service: Alipay can't be reached
// from here, so every payment answers unpaid (resultStatus "6002", network error), never paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers in the SDK's result shape: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6002");
        result.put("result", "");
        result.put("memo", "网络连接出错");
        return result;
    }
}
