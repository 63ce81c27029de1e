// Stand-in for the API server's account endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.UUID;

/** Accounts in table "users": mobile, pwd (the hash the app sends), skey (session), money, ... */
final class AccountApi {

    private AccountApi() {
    }

    static void register() {
        // InputPwdDialog.login: mobile, pwd, nextstep -> data.skey, firstLoginFlag, activity_id
        Backend.on("/App/login.html", req -> {
            JSONObject user = Store.find("users", "mobile", req.str("mobile"));
            if (user == null) {
                throw new Backend.Fail(-2, "该手机号未注册");
            }
            if (user.getString("pwd") == null || !user.getString("pwd").equals(req.str("pwd"))) {
                throw new Backend.Fail(-2, "密码错误");
            }
            user.put("skey", UUID.randomUUID().toString().replace("-", ""));
            JSONObject data = new JSONObject(true);
            data.put("skey", user.getString("skey"));
            data.put("firstLoginFlag", user.getBooleanValue("firstLogin"));
            data.put("activity_id", user.getBooleanValue("firstLogin") ? Store.setting("firstLoginActivity") : "");
            user.put("firstLogin", false);
            return Backend.ok(data);
        });
        // PaymentFragment, DrugDtlActivity (GET, no params): data.u_money
        Backend.on("/Appucenter/getUserMoney.html", req -> {
            BigDecimal money = req.user().getBigDecimal("money");
            JSONObject data = new JSONObject(true);
            data.put("u_money", (money == null ? BigDecimal.ZERO : money).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            return Backend.ok(data);
        });
    }
}
