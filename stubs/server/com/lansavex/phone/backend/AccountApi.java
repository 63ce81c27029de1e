// Stand-in for the API server's account endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Accounts in table "users": uid, mobile, pwd (the hash the app sends; "" when none was set),
 * skey (session), money, points, img, nopwd {ALI, WX: signed}, nopwdDefault, firstLogin, inviter.
 * Their balance records in "moneyLog", points records in "pointLog"; family cards in
 * "familyCards" {cardid, pwd (as the app sends it), uid ("" while unbound)}.
 */
final class AccountApi {

    private AccountApi() {
    }

    static void register() {
        // InputPhoneNumDialog: mobile -> data.nextstep; "incode" and "setpwd" send a code first
        Backend.on("/App/checkMobile.html", req -> {
            String mobile = mobile(req);
            JSONObject user = Store.find("users", "mobile", mobile);
            String next = user == null ? "incode" : user.getString("pwd").isEmpty() ? "setpwd" : "inpwd";
            if (!next.equals("inpwd")) {
                Sms.send(mobile);
            }
            return Backend.ok(Data.obj("nextstep", next));
        });
        // InputVerificationDialog (resend button): mobile
        Backend.on("/App/sendMobileCode.html", req -> {
            Sms.send(mobile(req));
            return Backend.ok(Data.obj());
        });
        // InputVerificationDialog: mobile, pcode; -2 when wrong or stale (the code stays usable)
        Backend.on("/App/checkPhoneCode.html", req -> {
            Sms.verify(mobile(req), req.str("pcode"));
            return Backend.ok(Data.obj());
        });
        // InputPwdDialog "forgot password": mobile of an account -> a code is sent
        Backend.on("/App/checkRegMobile.html", req -> {
            if (Store.find("users", "mobile", mobile(req)) == null) {
                throw new Backend.Fail(-2, "该手机号未注册");
            }
            Sms.send(mobile(req));
            return Backend.ok(Data.obj());
        });
        // SetPwdDialog.setNewPwd (forgotten password): mobile, pcode, pwd
        Backend.on("/App/changePwd.html", req -> {
            JSONObject user = Store.find("users", "mobile", mobile(req));
            if (user == null) {
                throw new Backend.Fail(-2, "该手机号未注册");
            }
            Sms.use(user.getString("mobile"), req.str("pcode"));
            user.put("pwd", password(req.str("pwd")));
            return Backend.ok(Data.obj());
        });
        // InputPwdDialog, SetPwdDialog: mobile, pwd, nextstep ("inpwd"; "incode" registers and
        // "setpwd" sets the first password, both with pcode) -> data.skey, firstLoginFlag, activity_id
        Backend.on("/App/login.html", req -> {
            JSONObject user = Store.find("users", "mobile", req.str("mobile"));
            String next = req.str("nextstep");
            if (next.equals("incode") || next.equals("setpwd")) {
                String mobile = mobile(req);
                if (next.equals("incode") ? user != null && !user.getString("pwd").isEmpty() : user == null) {
                    throw new Backend.Fail(-2, user == null ? "该手机号未注册" : "该手机号已注册");
                }
                Sms.use(mobile, req.str("pcode"));
                if (user == null) {
                    user = Data.obj("uid", Data.nextId("users", "uid"), "mobile", mobile, "pwd", "", "skey", "",
                            "firstLogin", true, "money", "0.00", "points", 0, "img", "", "nopwd", Data.obj(),
                            "nopwdDefault", "", "regtime", Data.now());
                    Store.table("users").add(user);
                }
                user.put("pwd", password(req.str("pwd")));
            } else if (user == null) {
                throw new Backend.Fail(-2, "该手机号未注册");
            } else if (user.getString("pwd").isEmpty() || !user.getString("pwd").equals(req.str("pwd"))) {
                throw new Backend.Fail(-2, "密码错误");
            }
            user.put("skey", UUID.randomUUID().toString().replace("-", ""));
            boolean first = user.getBooleanValue("firstLogin");
            String activity = first ? Store.setting("firstLoginActivity") : "";
            if (first && activity != null) {
                CampaignApi.grant(user, Store.find("campaigns", "rid", activity));
            }
            user.put("firstLogin", false);
            return Backend.ok(Data.obj("skey", user.getString("skey"), "firstLoginFlag", first, "activity_id", activity));
        });
        // UserModifyPwdActivity: UCODE, oldpwd, newpwd -> msg shown on success
        Backend.on("/App/resetPwd.html", req -> {
            JSONObject user = req.user();
            if (!user.getString("pwd").equals(req.str("oldpwd"))) {
                throw new Backend.Fail(-2, "原密码错误");
            }
            user.put("pwd", password(req.str("newpwd")));
            JSONObject reply = Backend.ok(Data.obj());
            reply.put("msg", "密码修改成功");
            return reply;
        });
        // PaymentFragment, DrugDtlActivity (GET, no params): data.u_money
        Backend.on("/Appucenter/getUserMoney.html", req -> Backend.ok(Data.obj("u_money", Data.money(Data.dec(req.user().get("money"))))));
        // MyFragment (no params): the user centre's figures
        Backend.on("/Appucenter/index.html", req -> {
            JSONObject user = req.user();
            String uid = user.getString("uid");
            return Backend.ok(Data.obj(
                    "u_img", Data.img(user.getString("img")),
                    "u_money", Data.money(Data.dec(user.get("money"))),
                    "fcard_count", String.valueOf(Data.rows("familyCards", c -> uid.equals(c.getString("uid"))).size()),
                    "u_redpacket_count", String.valueOf(CampaignApi.packets(user, "notuse").size()),
                    "u_score", String.valueOf(user.getIntValue("points")),
                    "u_payinfo", PayApi.defaultNoPwd(user),
                    "service_phone", Store.setting("servicePhone")));
        });
        // UserBalanceWaterActivity: start, limit (12) -> data.u_money, lists[] newest first
        Backend.on("/Appucenter/financeSummary.html", req -> {
            JSONObject user = req.user();
            JSONArray lists = new JSONArray();
            for (JSONObject row : Data.page(Data.mine("moneyLog", user, "add_time"), req, 12)) {
                lists.add(Data.obj("title", row.get("title"), "balance_money", row.get("balance_money"), "add_time", row.get("add_time"), "money", row.get("money")));
            }
            return Backend.ok(Data.obj("u_money", Data.money(Data.dec(user.get("money"))), "lists", lists));
        });
        // UserPointsActivity: start, limit (12) -> data.upoint, plist[] newest first
        Backend.on("/Ucenternew02/pointLog.html", req -> {
            JSONObject user = req.user();
            JSONArray plist = new JSONArray();
            for (JSONObject row : Data.page(Data.mine("pointLog", user, "paddtime"), req, 12)) {
                plist.add(Data.obj("title", row.get("title"), "pendpoint", row.get("pendpoint"), "ppoint", row.get("ppoint"), "paddtime", row.get("paddtime")));
            }
            return Backend.ok(Data.obj("upoint", String.valueOf(user.getIntValue("points")), "plist", plist));
        });
        // CardMainActivity: start, limit (3) -> data.card_list[]{cardid}
        Backend.on("/Appucenter/getFamilyCardList.html", req -> {
            String uid = req.user().getString("uid");
            JSONArray cards = new JSONArray();
            for (JSONObject card : Data.page(Data.rows("familyCards", c -> uid.equals(c.getString("uid"))), req, 3)) {
                cards.add(Data.obj("cardid", card.getString("cardid")));
            }
            return Backend.ok(Data.obj("card_list", cards));
        });
        // InputCardDialog, after the SMS code step: cardid, cardpwd (md5 of the upper-cased password)
        Backend.on("/Appucenter/bindFamilyCard.html", req -> {
            JSONObject user = req.user();
            JSONObject card = Store.find("familyCards", "cardid", req.str("cardid"));
            if (card == null || !card.getString("pwd").equals(req.str("cardpwd"))) {
                throw new Backend.Fail(-2, "卡号或密码错误");
            }
            if (!card.getString("uid").isEmpty()) {
                throw new Backend.Fail(-2, "该卡已被绑定");
            }
            if (Data.rows("familyCards", c -> user.getString("uid").equals(c.getString("uid"))).size() >= 3) {
                throw new Backend.Fail(-2, "最多只能绑定3张亲情卡");
            }
            Sms.spendCheck(user.getString("mobile"));
            card.put("uid", user.getString("uid"));
            return Backend.ok(Data.obj());
        });
        // CardMainActivity, after the SMS code step: cardid
        Backend.on("/Appucenter/unbindFamilyCard.html", req -> {
            JSONObject user = req.user();
            JSONObject card = Store.find("familyCards", "cardid", req.str("cardid"));
            if (card == null || !card.getString("uid").equals(user.getString("uid"))) {
                throw new Backend.Fail(-2, "未绑定该卡");
            }
            Sms.spendCheck(user.getString("mobile"));
            card.put("uid", "");
            return Backend.ok(Data.obj());
        });
    }

    /** The mobile param: 11 digits starting with 1, else -2. */
    private static String mobile(Backend.Req req) {
        if (!req.str("mobile").matches("1\\d{10}")) {
            throw new Backend.Fail(-2, "请输入正确的手机号");
        }
        return req.str("mobile");
    }

    /** A password hash as the app sends it (MD5 hex); -2 for anything else. */
    private static String password(String hash) {
        if (!hash.matches("[0-9a-f]{32}")) {
            throw new Backend.Fail(-2, "密码格式错误");
        }
        return hash;
    }

    /** Moves money on the user's balance and logs it (table "moneyLog"); -2 when too little. */
    static void moveMoney(JSONObject user, BigDecimal amount, String title) {
        BigDecimal balance = Data.dec(user.get("money")).add(amount);
        if (balance.signum() < 0) {
            throw new Backend.Fail(-2, "余额不足，请选择其他支付方式");
        }
        user.put("money", Data.money(balance));
        Store.table("moneyLog").add(Data.obj("uid", user.getString("uid"), "title", title,
                "money", (amount.signum() > 0 ? "+" : "") + Data.money(amount), "balance_money", Data.money(balance),
                "add_time", Data.now()));
    }

    /** Adds points and logs them (table "pointLog"). */
    static void addPoints(JSONObject user, int points, String title) {
        user.put("points", user.getIntValue("points") + points);
        Store.table("pointLog").add(Data.obj("uid", user.getString("uid"), "title", title, "ppoint", "+" + points,
                "pendpoint", String.valueOf(user.getIntValue("points")), "paddtime", Data.now()));
    }
}
