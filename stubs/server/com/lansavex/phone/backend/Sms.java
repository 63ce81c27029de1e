// Stand-in for the SMS gateway the API server sends verification codes through (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;

/**
 * Nothing is sent: a code is generated, recorded in table "sms" (one row per phone: the last code,
 * when it was sent, whether it was used, when it was last checked) and printed, and a run reads it
 * with {@link #lastCode(String)}. Only the last code of a phone counts, for "smsValidMinutes".
 */
public final class Sms {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Sms() {
    }

    /** The last code sent to the phone (used or not), or null when none was sent. */
    public static String lastCode(String mobile) {
        synchronized (Store.class) {
            JSONObject row = Store.find("sms", "mobile", mobile);
            return row == null ? null : row.getString("code");
        }
    }

    /** Sends a fresh code ("smsCodeDigits" digits) to the phone; earlier codes stop counting. */
    static String send(String mobile) {
        StringBuilder code = new StringBuilder();
        for (int i = Data.setting("smsCodeDigits", 4); i > 0; i--) {
            code.append(RANDOM.nextInt(10));
        }
        JSONObject row = Store.find("sms", "mobile", mobile);
        if (row == null) {
            row = Data.obj("mobile", mobile);
            Store.table("sms").add(row);
        }
        row.put("code", code.toString());
        row.put("sent", System.currentTimeMillis());
        row.put("used", false);
        row.put("checked", 0L);
        System.out.println("[SMS stand-in] to " + mobile + ": verification code " + code);
        return code.toString();
    }

    /** Refuses (-2) a code that is not the phone's last one, was used, or is older than allowed. */
    static JSONObject check(String mobile, String code) {
        JSONObject row = Store.find("sms", "mobile", mobile);
        if (row == null || code.isEmpty() || !code.equals(row.getString("code")) || row.getBooleanValue("used")) {
            throw new Backend.Fail(-2, "验证码错误");
        }
        if (System.currentTimeMillis() - row.getLongValue("sent") > Data.setting("smsValidMinutes", 5) * 60_000L) {
            throw new Backend.Fail(-2, "验证码已过期，请重新获取");
        }
        return row;
    }

    /** Checks the code and spends it. */
    static void use(String mobile, String code) {
        check(mobile, code).put("used", true);
    }

    /** Checks the code and notes the check: a later card bind/unbind of that phone relies on it. */
    static void verify(String mobile, String code) {
        check(mobile, code).put("checked", System.currentTimeMillis());
    }

    /** Refuses (-2) unless the phone's code was checked within the validity; spends that check. */
    static void spendCheck(String mobile) {
        JSONObject row = Store.find("sms", "mobile", mobile);
        if (row == null || System.currentTimeMillis() - row.getLongValue("checked") > Data.setting("smsValidMinutes", 5) * 60_000L) {
            throw new Backend.Fail(-2, "请先完成短信验证");
        }
        row.put("checked", 0L);
        row.put("used", true);
    }
}
