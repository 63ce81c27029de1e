// Stand-in for the API server's order endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

/**
 * Cabinet and drug orders in table "orders": orderid, orderno, uid, deviceId, address, kind
 * ("chest"/"drug"), addtime, goods [{skuid, sku_title, sku_img, sku_price, sku_num,
 * praise_status}], skumoney, csmoney, o_money, ispay, paytype, paytime, point, deleted.
 * Praises in table "praises" {uid, skuid, orderid}.
 */
final class OrderApi {

    private OrderApi() {
    }

    static void register() {
        // PayNoPassUtils (GET): data.appNoPwd, data.notPayNum; -1 without a session
        Backend.on("/Ordernew02/getNotPayOrder.html", req -> {
            JSONObject user = req.user();
            return Backend.ok(Data.obj("appNoPwd", !PayApi.defaultNoPwd(user).isEmpty(), "notPayNum", unpaid(user).size()));
        });
        // UserOrdersActivity: start, limit -> data.orderlist[] (OrderSummary), newest first
        Backend.on("/Appucenter/orderList.html", req -> {
            JSONObject user = req.user();
            JSONArray list = new JSONArray();
            List<JSONObject> orders = Data.mine("orders", user, "addtime");
            orders.removeIf(o -> o.getBooleanValue("deleted"));
            for (JSONObject order : Data.page(orders, req, 8)) {
                list.add(Data.obj("orderid", order.getString("orderid"), "orderno", order.getString("orderno"),
                        "o_addtime", order.getString("addtime"), "o_money", order.getString("o_money"), "skumoney", order.getString("skumoney"),
                        "csmoney", order.getString("csmoney"), "ispay", order.getIntValue("ispay"), "gopay", order.getIntValue("ispay") == 0 ? 1 : 0,
                        "share", share(order), "goods", goods(order)));
            }
            return Backend.ok(Data.obj("orderlist", list));
        });
        // OrderDtlActivity: orderno -> the order's figures and goods
        Backend.on("/Appucenter/orderDetail.html", req -> {
            JSONObject order = order(req.user(), req.str("orderno"));
            return Backend.ok(Data.obj("share", share(order), "o_addtime", order.getString("addtime"), "buyAddress", order.getString("address"),
                    "paytime", order.getString("paytime"), "paytype", order.getString("paytype"), "o_money", order.getString("o_money"),
                    "skumoney", order.getString("skumoney"), "csmoney", order.getString("csmoney"),
                    "point", String.valueOf(order.getIntValue("point")), "goods", goods(order)));
        });
        // UserOrdersActivity: orderno -> the paid order leaves the list
        Backend.on("/Ordernew02/orderDel.html", req -> {
            JSONObject order = order(req.user(), req.str("orderno"));
            if (order.getIntValue("ispay") == 0) {
                throw new Backend.Fail(-2, "未支付的订单不能删除");
            }
            order.put("deleted", true);
            return Backend.ok(Data.obj());
        });
        // UserOrdersActivity, OrderDtlActivity: orderno -> what the share sheet shows
        Backend.on("/Appucenter/orderShare.html", req -> {
            JSONObject user = req.user();
            JSONObject order = order(user, req.str("orderno"));
            if (order.getIntValue("ispay") == 0) {
                throw new Backend.Fail(-2, "订单支付后才能分享");
            }
            String key = PayApi.md5(order.getString("orderno") + "/" + user.getString("uid")).substring(0, 16);
            int count = 0;
            for (Object line : order.getJSONArray("goods")) {
                count += ((JSONObject) line).getIntValue("sku_num");
            }
            return Backend.ok(Data.obj("shareUrl", Data.HOST + "/share/order.html?key=" + key, "iconUrl", Data.img("share_icon"),
                    "successNotifyUrl", Data.HOST + "/Appucenter/shareNotify.html?key=" + key, "shareKey", key,
                    "title", "我在小卖柜买了" + count + "件好物，送你一个红包", "name", "小卖柜"));
        });
        // OrderGoodsItemAdapter: orderid, skuid -> the praise is recorded
        Backend.on("/Appucenter/praiseOrderSku.html", req -> {
            JSONObject user = req.user();
            JSONObject order = Store.find("orders", "orderid", req.str("orderid"));
            JSONObject line = null;
            for (Object l : order == null || !mine(order, user) ? new JSONArray() : order.getJSONArray("goods")) {
                line = ((JSONObject) l).getString("skuid").equals(req.str("skuid")) ? (JSONObject) l : line;
            }
            if (line == null) {
                throw new Backend.Fail(-2, "订单中没有该商品");
            }
            if ("1".equals(line.getString("praise_status"))) {
                throw new Backend.Fail(-2, "您已经赞过了");
            }
            line.put("praise_status", "1");
            Store.table("praises").add(Data.obj("uid", user.getString("uid"), "skuid", line.getString("skuid"),
                    "orderid", order.getString("orderid"), "time", Data.now()));
            return Backend.ok(Data.obj());
        });
    }

    /** A new unpaid order of the lines {skuid, sku_title, sku_img, sku_price, sku_num}; its number. */
    static String create(JSONObject user, String deviceId, String address, String kind, List<JSONObject> lines) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject line : lines) {
            sum = sum.add(Data.dec(line.get("sku_price")).multiply(BigDecimal.valueOf(line.getIntValue("sku_num"))));
            line.put("praise_status", "0");
        }
        String orderno = Data.number(kind.equals("drug") ? "D" : "C", "orders");
        Store.table("orders").add(Data.obj("orderid", Data.nextId("orders", "orderid"), "orderno", orderno, "uid", user.getString("uid"),
                "deviceId", deviceId, "address", address, "kind", kind, "addtime", Data.now(), "goods", Data.array(lines),
                "skumoney", Data.money(sum), "csmoney", "0.00", "o_money", Data.money(sum), "ispay", 0, "paytype", "", "paytime", "",
                "point", 0, "deleted", false));
        return orderno;
    }

    /** The user's order with that number; -2 when there is none. */
    static JSONObject order(JSONObject user, String orderno) {
        JSONObject order = Store.find("orders", "orderno", orderno);
        if (order == null || !mine(order, user) || order.getBooleanValue("deleted")) {
            throw new Backend.Fail(-2, "订单不存在");
        }
        return order;
    }

    /** The user's unpaid cabinet orders. */
    static List<JSONObject> unpaid(JSONObject user) {
        return Data.rows("orders", o -> mine(o, user) && o.getString("kind").equals("chest") && o.getIntValue("ispay") == 0);
    }

    /** The user's newest cabinet order, or null. */
    static JSONObject lastCabinetOrder(JSONObject user) {
        List<JSONObject> orders = Data.mine("orders", user, "addtime");
        orders.removeIf(o -> !o.getString("kind").equals("chest"));
        return orders.isEmpty() ? null : orders.get(0);
    }

    static boolean hasBought(JSONObject user, String deviceId, String skuid) {
        return !Data.rows("orders", o -> mine(o, user) && o.getString("deviceId").equals(deviceId)
                && o.getJSONArray("goods").stream().anyMatch(l -> ((JSONObject) l).getString("skuid").equals(skuid))).isEmpty();
    }

    static boolean praised(JSONObject user, String skuid) {
        return !Data.rows("praises", p -> mine(p, user) && p.getString("skuid").equals(skuid)).isEmpty();
    }

    static int praises(String skuid) {
        return Data.rows("praises", p -> p.getString("skuid").equals(skuid)).size();
    }

    /** 1 = can be shared (paid), 2 = not (unpaid). */
    private static int share(JSONObject order) {
        return order.getIntValue("ispay") == 1 ? 1 : 2;
    }

    private static JSONArray goods(JSONObject order) {
        JSONArray goods = new JSONArray();
        for (Object l : order.getJSONArray("goods")) {
            JSONObject line = (JSONObject) l;
            goods.add(Data.obj("skuid", line.getString("skuid"), "sku_title", line.getString("sku_title"), "sku_img", Data.img(line.getString("sku_img")),
                    "sku_price", line.getString("sku_price"), "sku_num", line.getString("sku_num"), "praise_status", line.getString("praise_status")));
        }
        return goods;
    }

    private static boolean mine(JSONObject row, JSONObject user) {
        return user.getString("uid").equals(row.getString("uid"));
    }
}
