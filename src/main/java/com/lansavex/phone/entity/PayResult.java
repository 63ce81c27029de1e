package com.lansavex.phone.entity;

import java.util.Map;

/**
 * Wraps the result map the Alipay SDK's payV2 returns: resultStatus ("9000" means paid) and result
 * (the signed answer, to be checked on the server).
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
