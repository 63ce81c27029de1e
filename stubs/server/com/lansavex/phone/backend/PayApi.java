// Stand-in for the API server's payment endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Balance payments are made here for real. Alipay and WeChat are outside billing services: the
 * stand-in only computes the sign data their SDKs take and records each request (tables
 * "payRequests", "signRequests"); nothing it does turns an order paid or a password-free
 * agreement signed. Users' password-free state: nopwd {ALI, WX: signed}, nopwdDefault.
 */
final class PayApi {

    private static final String[] NOPWD_TYPES = {"ALI", "WX"};

    private PayApi() {
    }

    static void register() {
        // PaymentFragment via PaymentUtils: orderno, paytype (1 Alipay, 2 WeChat, 3 balance), ordertype (1 cabinet or drug, 2 presale)
        Backend.on("/Appucenter/chestOrderPay.html", req -> {
            JSONObject user = req.user();
            if (req.str("ordertype").equals("2")) {
                JSONObject order = PresellApi.order(user, req.str("orderno"));
                if (!order.getString("status").equals("unpaid")) {
                    throw new Backend.Fail(-2, order.getString("status").equals("cancelled") ? "订单已取消" : "订单已支付");
                }
                return charge(user, req.str("paytype"), order.getString("orderno"), Data.dec(order.get("o_money")), "预售订单",
                        () -> paid(user, order, "预订消费"));
            }
            JSONObject order = OrderApi.order(user, req.str("orderno"));
            if (order.getIntValue("ispay") == 1) {
                throw new Backend.Fail(-2, "订单已支付");
            }
            boolean drug = order.getString("kind").equals("drug");
            if (drug) {
                DrugApi.dispensable(order);
            }
            return charge(user, req.str("paytype"), order.getString("orderno"), Data.dec(order.get("o_money")), drug ? "药品购买" : "小卖柜购物", () -> {
                paid(user, order, drug ? "药品消费" : "购物消费");
                if (drug) {
                    DrugApi.dispense(order);
                }
            });
        });
        // PayTypeFragment (GET): data.is_default, ALI_flag, WX_flag
        Backend.on("/Appucenter/appNoPwdPayCheck.html", req -> {
            JSONObject user = req.user();
            JSONObject nopwd = nopwd(user);
            return Backend.ok(Data.obj("is_default", defaultNoPwd(user), "ALI_flag", nopwd.getBooleanValue("ALI"), "WX_flag", nopwd.getBooleanValue("WX")));
        });
        // PayTypeFragment: type (ALI/WX) -> top-level signData: the agreement page the SDK opens
        Backend.on("/Appucenter/appWithHoldApply.html", req -> {
            JSONObject user = req.user();
            String type = type(req);
            String no = Data.number("W", "signRequests");
            Map<String, String> q = new TreeMap<>();
            String page;
            if (type.equals("ALI")) {
                q.put("app_id", Store.setting("aliAppId"));
                q.put("method", "alipay.user.agreement.page.sign");
                q.put("biz_content", Data.obj("personal_product_code", "CYCLE_PAY_AUTH_P", "sign_scene", "INDUSTRY|RETAIL",
                        "external_agreement_no", no, "external_logon_id", user.getString("mobile")).toJSONString());
                q.put("timestamp", Data.now());
                page = "https://openapi.alipay.example/gateway.do?";
            } else {
                q.put("appid", Store.setting("wxAppId"));
                q.put("mch_id", Store.setting("wxPartnerId"));
                q.put("plan_id", Store.setting("wxPlanId"));
                q.put("contract_code", no);
                q.put("contract_display_account", user.getString("mobile"));
                q.put("request_serial", String.valueOf(Store.table("signRequests").size() + 1));
                q.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                page = "https://api.mch.weixin.example/papay/entrustweb?";
            }
            q.put("notify_url", Data.HOST + "/notify/withhold.html");
            Store.table("signRequests").add(Data.obj("no", no, "uid", user.getString("uid"), "type", type, "state", "WAIT", "time", Data.now()));
            JSONObject reply = Backend.ok(Data.obj());
            reply.put("signData", page + signedQuery(q));
            return reply;
        });
        // PaymentSettingActivity: type -> the agreement is ended; the default moves to the other signed type
        Backend.on("/Appucenter/appUnsignApply.html", req -> {
            JSONObject user = req.user();
            String type = signedType(user, req);
            String wasDefault = defaultNoPwd(user);
            nopwd(user).put(type, false);
            if (wasDefault.equals(type)) {
                user.put("nopwdDefault", defaultNoPwd(user));
            }
            return Backend.ok(Data.obj());
        });
        // PaymentSettingActivity: type -> the default password-free type
        Backend.on("/Appucenter/appSetDefaultNoPwdPay.html", req -> {
            JSONObject user = req.user();
            user.put("nopwdDefault", signedType(user, req));
            return Backend.ok(Data.obj());
        });
        // UserRechargeActivity (GET): data[]{cardid, cardmoney, paymoney}
        Backend.on("/Ucenternew02/rechargeCard.html", req -> {
            JSONArray cards = new JSONArray();
            for (JSONObject card : Data.rows("rechargeCards", c -> true)) {
                cards.add(Data.obj("cardid", card.getString("cardid"), "cardmoney", card.getIntValue("cardmoney"), "paymoney", card.getFloatValue("paymoney")));
            }
            return Backend.ok(cards);
        });
        // UserRechargeActivity via PaymentUtils: cardid, paytype (1/2) -> sign data for paymoney
        Backend.on("/Appucenter/rechargeCardCheck.html", req -> {
            JSONObject user = req.user();
            JSONObject card = Store.find("rechargeCards", "cardid", req.str("cardid"));
            if (card == null) {
                throw new Backend.Fail(-2, "充值卡不存在");
            }
            if (req.str("paytype").equals("3")) {
                throw new Backend.Fail(-2, "请选择支付宝或微信支付");
            }
            return charge(user, req.str("paytype"), Data.number("R", "payRequests"), Data.dec(card.get("paymoney")),
                    "充值" + card.getIntValue("cardmoney") + "元", null);
        });
    }

    /**
     * Pays the amount the paytype way: "3" from the balance (then onPaid runs), "1"/"2" answer the
     * Alipay order string / WeChat payParam and record the request, unpaid.
     */
    static JSONObject charge(JSONObject user, String paytype, String tradeNo, BigDecimal amount, String subject, Runnable onPaid) {
        if (paytype.equals("3") && onPaid != null) {
            AccountApi.moveMoney(user, amount.negate(), subject);
            onPaid.run();
            return Backend.ok(Data.obj());
        }
        if (!paytype.equals("1") && !paytype.equals("2")) {
            throw new Backend.Fail(-2, "请选择支付方式");
        }
        Store.table("payRequests").add(Data.obj("no", tradeNo, "uid", user.getString("uid"), "channel", paytype.equals("1") ? "ALI" : "WX",
                "amount", Data.money(amount), "subject", subject, "state", "WAIT_BUYER_PAY", "time", Data.now()));
        return Backend.ok(paytype.equals("1") ? aliOrder(tradeNo, amount, subject) : Data.obj("payParam", wxPayParam(tradeNo)));
    }

    /** Marks an order paid from the balance (a cabinet or drug order's ispay, a presale order's status) and gives its points. */
    static void paid(JSONObject user, JSONObject order, String title) {
        int points = Data.dec(order.get("o_money")).setScale(0, RoundingMode.DOWN).intValue();
        if (order.containsKey("status")) {
            order.put("status", "paid");
        } else {
            order.put("ispay", 1);
        }
        order.put("paytype", "余额支付");
        order.put("paytime", Data.now());
        order.put("point", points);
        if (points > 0) {
            AccountApi.addPoints(user, points, title + "奖励");
        }
    }

    /** The Alipay app-pay order string for the trade. */
    static String aliOrder(String tradeNo, BigDecimal amount, String subject) {
        Map<String, String> q = new TreeMap<>();
        q.put("app_id", Store.setting("aliAppId"));
        q.put("method", "alipay.trade.app.pay");
        q.put("charset", "utf-8");
        // Alipay signs app-pay order strings with an RSA-type signature made from the merchant's
        // private key, but this stub signs them with an HMAC-SHA256 under the shared payKey
        // setting.
        q.put("sign_type", "HMAC-SHA256");
        q.put("version", "1.0");
        q.put("timestamp", Data.now());
        q.put("notify_url", Data.HOST + "/notify/alipay.html");
        q.put("biz_content", Data.obj("out_trade_no", tradeNo, "total_amount", Data.money(amount), "subject", subject,
                "product_code", "QUICK_MSECURITY_PAY").toJSONString());
        return signedQuery(q);
    }

    /** The WeChat app-pay request fields for a prepay of the trade, signed as WeChat checks them. */
    static JSONObject wxPayParam(String tradeNo) {
        Map<String, String> p = new TreeMap<>();
        p.put("appid", Store.setting("wxAppId"));
        p.put("partnerid", Store.setting("wxPartnerId"));
        // WeChat issues a prepay id only in answer to a unified-order request. This stub makes one
        // up locally instead: "wx" followed by the first 30 hex digits of an MD5 of the trade
        // number and the current nanoTime. WeChat therefore holds no prepay under that id.
        p.put("prepayid", "wx" + md5(tradeNo + System.nanoTime()).substring(0, 30));
        p.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        p.put("package", "Sign=WXPay");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            plain.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        JSONObject param = new JSONObject(true);
        param.putAll(p);
        param.put("sign", md5(plain + "key=" + Store.setting("payKey")).toUpperCase());
        return param;
    }

    /** "k=v&..." (values URL-encoded) with "sign", an HMAC-SHA256 of the plain sorted pairs under "payKey". */
    private static String signedQuery(Map<String, String> sorted) {
        StringBuilder plain = new StringBuilder(), query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : sorted.entrySet()) {
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                query.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Store.setting("payKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)));
            return query.append("sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's default password-free type: the chosen one while signed, else the first signed, else "". */
    static String defaultNoPwd(JSONObject user) {
        JSONObject nopwd = nopwd(user);
        if (nopwd.getBooleanValue(user.getString("nopwdDefault"))) {
            return user.getString("nopwdDefault");
        }
        for (String type : NOPWD_TYPES) {
            if (nopwd.getBooleanValue(type)) {
                return type;
            }
        }
        return "";
    }

    private static JSONObject nopwd(JSONObject user) {
        if (user.getJSONObject("nopwd") == null) {
            user.put("nopwd", Data.obj());
        }
        return user.getJSONObject("nopwd");
    }

    private static String type(Backend.Req req) {
        if (!req.str("type").equals("ALI") && !req.str("type").equals("WX")) {
            throw new Backend.Fail(-2, "免密支付类型错误");
        }
        return req.str("type");
    }

    private static String signedType(JSONObject user, Backend.Req req) {
        String type = type(req);
        if (!nopwd(user).getBooleanValue(type)) {
            throw new Backend.Fail(-2, "尚未开通该免密支付");
        }
        return type;
    }
}
