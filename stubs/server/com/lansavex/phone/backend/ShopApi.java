// Stand-in for the mall server the Weex pages and their bridge talk to (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * One path, /Mobile/index.html, with the action in the query. The user is the one whose session
 * key is the "hash" param (or UCODE). Carts are the users' "cart" {goods_id: count}; mall orders
 * in table "shopOrders" {order_sn, uid, amount, subject, status}. Paying through Alipay or WeChat
 * only yields the sign data (recorded in "payRequests"); the order stays unpaid.
 */
final class ShopApi {

    private ShopApi() {
    }

    static void register() {
        Backend.on("/Mobile/index.html", req -> {
            String hash = req.str("hash").isEmpty() ? req.str("UCODE") : req.str("hash");
            JSONObject user = hash.isEmpty() ? null : Store.find("users", "skey", hash);
            switch (req.str("action")) {
                // WXBridgeModule.getCartNum: hash -> errorCode (not code), data.totalNum
                case "get_cartnum": {
                    if (user == null) {
                        return Data.obj("errorCode", 1, "msg", "请先登录");
                    }
                    int total = 0;
                    JSONObject cart = user.getJSONObject("cart");
                    for (Map.Entry<String, Object> line : (cart == null ? Data.obj() : cart).entrySet()) {
                        total += ((Number) line.getValue()).intValue();
                    }
                    return Data.obj("errorCode", 0, "msg", "ok", "data", Data.obj("totalNum", total));
                }
                // WXBridgeModule.payClient's url (GET): order_sn -> data = the Alipay order string (alipay_sign)
                // or data{appid, partnerid, prepayid, noncestr, timestamp, package, sign} (wxpay_sign)
                case "alipay_sign":
                case "wxpay_sign": {
                    JSONObject order = order(user, req);
                    boolean ali = req.str("action").equals("alipay_sign");
                    JSONObject reply = PayApi.charge(user, ali ? "1" : "2", order.getString("order_sn"), Data.dec(order.get("amount")),
                            order.getString("subject"), null);
                    if (!ali) {
                        reply.put("data", reply.getJSONObject("data").getJSONObject("payParam"));
                    }
                    return reply;
                }
                default:
                    throw new Backend.Fail(-2, "unknown action " + req.str("action"));
            }
        });
    }

    /** The user's unpaid mall order the order_sn param names; -2 otherwise. */
    private static JSONObject order(JSONObject user, Backend.Req req) {
        JSONObject order = Store.find("shopOrders", "order_sn", req.str("order_sn"));
        if (user == null) {
            throw new Backend.Fail(-1, "请先登录");
        }
        if (order == null || !order.getString("uid").equals(user.getString("uid"))) {
            throw new Backend.Fail(-2, "订单不存在");
        }
        if (!order.getString("status").equals("unpaid")) {
            throw new Backend.Fail(-2, "订单已支付");
        }
        return order;
    }
}
