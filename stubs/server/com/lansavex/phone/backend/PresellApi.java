// Stand-in for the API server's presale endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presale cabinets are the cabinets with a "presell" object: stime, etime (daily ordering
 * cut-off: later orders are delivered the next day), gtime ("HH:mm-HH:mm" delivery window) and
 * goods {skuid: stock}. Areas in table "regions" [{cid, c_name, city [{cid, c_name, area [...]}]}]
 * matched by a cabinet's provid/cityid/areaid. Presale goods in table "presellGoods" {skuid,
 * sku_title, sku_img, sku_price, presell_price}. Orders in table "presellOrders": orderno, uid,
 * deviceId, addtime, skus, o_money, status (unpaid, paid, cancelled, finished), pickdate.
 */
final class PresellApi {

    private PresellApi() {
    }

    static void register() {
        // ReserveActivity: sim (or ""), lnt, lat (or "") -> data.area (that or the nearest presale cabinet), data.list[]
        Backend.on("/Presell/indexPage.html", req -> {
            JSONObject cabinet = Store.find("cabinets", "deviceId", req.str("sim"));
            if (cabinet == null || cabinet.getJSONObject("presell") == null) {
                cabinet = CabinetApi.closest(devices(req.str("lat"), req.str("lnt")));
            }
            if (cabinet == null) {
                return Backend.ok(Data.obj("area", Data.obj(), "list", new JSONArray()));
            }
            JSONObject p = cabinet.getJSONObject("presell");
            JSONObject area = device(cabinet, cabinet.containsKey("distance") ? cabinet.getString("distance") : "");
            area.put("ptips", "每日" + p.getString("etime") + "截单，截单前预订当日" + p.getString("gtime") + "到柜取货");
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Object> stock : p.getJSONObject("goods").entrySet()) {
                if (((Number) stock.getValue()).intValue() > 0) {
                    list.add(line(stock.getKey(), 0, ((Number) stock.getValue()).intValue()));
                }
            }
            return Backend.ok(Data.obj("area", area, "list", shown(list)));
        });
        // Cabinet pickers: type 1 (lnt, lat, areaid "prov-city-area-0" optional) -> data.area, devices[] of that area;
        // type 2 (lnt, lat) -> data.devices[], the presale cabinets the user ordered from
        Backend.on("/Presell/getDevices", req -> {
            List<JSONObject> near = devices(req.str("lat"), req.str("lnt"));
            JSONArray devices = new JSONArray();
            if (req.str("type").equals("2")) {
                JSONObject user = req.user();
                for (JSONObject cabinet : near) {
                    if (!Data.rows("presellOrders", o -> o.getString("uid").equals(user.getString("uid"))
                            && o.getString("deviceId").equals(cabinet.getString("deviceId"))).isEmpty()) {
                        devices.add(device(cabinet, cabinet.getString("distance")));
                    }
                }
                return Backend.ok(Data.obj("devices", devices));
            }
            String[] ids = req.str("areaid").split("-");
            String areaid = ids.length >= 3 ? ids[2] : near.isEmpty() ? "" : near.get(0).getString("areaid");
            JSONObject area = Data.obj();
            for (JSONObject cabinet : near) {
                if (cabinet.getString("areaid").equals(areaid)) {
                    devices.add(device(cabinet, cabinet.getString("distance")));
                }
            }
            String[] names = names(areaid);
            if (names != null) {
                area = Data.obj("prov", names[0], "city", names[1], "area", names[2], "provid", names[3], "cityid", names[4], "areaid", areaid);
            }
            return Backend.ok(Data.obj("area", area, "devices", devices));
        });
        // AreaCabinetFragment's area picker (GET): data = the provinces, cities and areas that have presale cabinets
        Backend.on("/Presell/getCitys", req -> {
            JSONArray provinces = new JSONArray();
            for (JSONObject prov : Data.rows("regions", r -> true)) {
                JSONArray cities = new JSONArray();
                for (Object c : prov.getJSONArray("city")) {
                    JSONArray areas = new JSONArray();
                    for (Object a : ((JSONObject) c).getJSONArray("area")) {
                        String cid = ((JSONObject) a).getString("cid");
                        if (!Data.rows("cabinets", cab -> cab.getJSONObject("presell") != null && cid.equals(cab.getString("areaid"))).isEmpty()) {
                            areas.add(a);
                        }
                    }
                    if (!areas.isEmpty()) {
                        cities.add(Data.obj("cid", ((JSONObject) c).getString("cid"), "c_name", ((JSONObject) c).getString("c_name"), "area", areas));
                    }
                }
                if (!cities.isEmpty()) {
                    provinces.add(Data.obj("cid", prov.getString("cid"), "c_name", prov.getString("c_name"), "city", cities));
                }
            }
            return Backend.ok(provinces);
        });
        // ReserveActivity, ReserveOrderInfoActivity: sim -> data.stime, etime, gtime, systime
        Backend.on("/Presell/getDeviceDueTime.html", req -> {
            JSONObject p = presell(req.str("sim")).getJSONObject("presell");
            return Backend.ok(Data.obj("stime", p.getString("stime"), "etime", p.getString("etime"), "gtime", p.getString("gtime"), "systime", Data.now()));
        });
        // XmgFragment (GET), ReserveActivity (POST): data.waitpaycount, max_order_count
        Backend.on("/Presell/waitPayOrders", req -> Backend.ok(Data.obj("waitpaycount", waiting(req.user()),
                "max_order_count", Data.setting("presellMaxUnpaid", 3))));
        // ReserveOrderInfoActivity: deviceid, skus ("skuid_count=skuid_count"), areaid -> data.d_name, skus[], totalMoney
        Backend.on("/Presell/confirmOrder", req -> {
            req.user();
            JSONObject cabinet = presell(req.str("deviceid"));
            List<JSONObject> skus = skus(cabinet, req.str("skus"));
            return Backend.ok(Data.obj("d_name", cabinet.getString("deviceAddress"), "skus", shown(skus), "totalMoney", Data.money(total(skus))));
        });
        // ReserveOrderInfoActivity: as confirmOrder -> the unpaid order (stock reserved): data.orderno, pay_money
        Backend.on("/Presell/insertOrder", req -> {
            JSONObject user = req.user();
            JSONObject cabinet = presell(req.str("deviceid"));
            List<JSONObject> skus = skus(cabinet, req.str("skus"));
            if (waiting(user) >= Data.setting("presellMaxUnpaid", 3)) {
                throw new Backend.Fail(-2, "您当前的未支付订单过多，请及时支付");
            }
            JSONObject p = cabinet.getJSONObject("presell");
            for (JSONObject sku : skus) {
                p.getJSONObject("goods").put(sku.getString("skuid"), p.getJSONObject("goods").getIntValue(sku.getString("skuid")) - sku.getIntValue("count"));
            }
            String orderno = Data.number("P", "presellOrders");
            String money = Data.money(total(skus));
            Store.table("presellOrders").add(Data.obj("orderno", orderno, "uid", user.getString("uid"), "deviceId", cabinet.getString("deviceId"),
                    "areaid", req.str("areaid"), "addtime", Data.now(), "skus", Data.array(skus), "o_money", money, "status", "unpaid",
                    "pickdate", Data.now().substring(11, 16).compareTo(p.getString("etime")) <= 0 ? Data.today() : Data.dayAfter(1),
                    "paytype", "", "paytime", "", "point", 0));
            return Backend.ok(Data.obj("orderno", orderno, "pay_money", money));
        });
        // ReserveOrderListActivity: start, limit -> data.orders[] (ReserveOrderSummary), newest first, cancelled ones left out
        Backend.on("/Presell/getMyOrders", req -> {
            List<JSONObject> mine = Data.mine("presellOrders", req.user(), "addtime");
            mine.removeIf(o -> o.getString("status").equals("cancelled"));
            JSONArray orders = new JSONArray();
            for (JSONObject o : Data.page(mine, req, 8)) {
                int type = type(o);
                orders.add(Data.obj("type", type, "o_status", new String[]{"", "", "待支付", "待配送", "待取货", "已完成"}[type],
                        "transaction_id", o.getString("orderno"), "o_money", o.getString("o_money"), "addtime", o.getString("addtime"),
                        "d_name", Store.find("cabinets", "deviceId", o.getString("deviceId")).getString("deviceAddress"),
                        "sim", o.getString("deviceId"), "skus", shown(o.getJSONArray("skus"))));
            }
            return Backend.ok(Data.obj("orders", orders));
        });
        // ReserveOrderListActivity: orderno -> the unpaid order is cancelled and its stock returned
        Backend.on("/Presell/cancelOrder", req -> {
            JSONObject order = order(req.user(), req.str("orderno"));
            if (!order.getString("status").equals("unpaid")) {
                throw new Backend.Fail(-2, "该订单不能取消");
            }
            JSONObject goods = Store.find("cabinets", "deviceId", order.getString("deviceId")).getJSONObject("presell").getJSONObject("goods");
            for (Object s : order.getJSONArray("skus")) {
                String skuid = ((JSONObject) s).getString("skuid");
                goods.put(skuid, goods.getIntValue(skuid) + ((JSONObject) s).getIntValue("count"));
            }
            order.put("status", "cancelled");
            return Backend.ok(Data.obj());
        });
        // ReserveOrderListActivity: orderno -> the delivered order is picked up (finished)
        Backend.on("/Presell/finishOrder", req -> {
            JSONObject order = order(req.user(), req.str("orderno"));
            if (type(order) != 4) {
                throw new Backend.Fail(-2, "订单尚未送达，不能确认收货");
            }
            order.put("status", "finished");
            return Backend.ok(Data.obj());
        });
    }

    /** Copies of the presale cabinets with "distance" from the point, nearest first. */
    static List<JSONObject> devices(String lat, String lng) {
        return CabinetApi.near(Data.rows("cabinets", c -> c.getJSONObject("presell") != null), lat, lng);
    }

    /** The user's presale order with that number; -2 when there is none. */
    static JSONObject order(JSONObject user, String orderno) {
        JSONObject order = Store.find("presellOrders", "orderno", orderno);
        if (order == null || !order.getString("uid").equals(user.getString("uid"))) {
            throw new Backend.Fail(-2, "订单不存在");
        }
        return order;
    }

    /** 2 unpaid, 3 paid and on its way, 4 delivered (the pick-up day's window has begun), 5 finished. */
    private static int type(JSONObject order) {
        String status = order.getString("status");
        if (!status.equals("paid")) {
            return status.equals("unpaid") ? 2 : 5;
        }
        String gtime = Store.find("cabinets", "deviceId", order.getString("deviceId")).getJSONObject("presell").getString("gtime");
        return Data.now().compareTo(order.getString("pickdate") + " " + gtime.substring(0, 5)) >= 0 ? 4 : 3;
    }

    private static int waiting(JSONObject user) {
        return Data.rows("presellOrders", o -> o.getString("uid").equals(user.getString("uid")) && o.getString("status").equals("unpaid")).size();
    }

    private static JSONObject presell(String deviceId) {
        JSONObject cabinet = Store.find("cabinets", "deviceId", deviceId);
        if (cabinet == null || cabinet.getJSONObject("presell") == null) {
            throw new Backend.Fail(-2, "该小卖柜不提供预订服务");
        }
        return cabinet;
    }

    /** ReserveCabinetEntity of the cabinet: deviceid, d_name, d_address, distance, d_provid, d_cityid, d_areaid. */
    private static JSONObject device(JSONObject cabinet, String distance) {
        String[] names = names(cabinet.getString("areaid"));
        return Data.obj("deviceid", cabinet.getString("deviceId"), "d_name", cabinet.getString("deviceAddress"),
                "d_address", (names == null ? "" : names[1] + names[2]) + cabinet.getString("deviceAddress"), "distance", distance,
                "d_provid", cabinet.getString("provid"), "d_cityid", cabinet.getString("cityid"), "d_areaid", cabinet.getString("areaid"));
    }

    /** Province, city and area names, then the province's and city's ids, of an area id; null when "regions" has no such area. */
    private static String[] names(String areaid) {
        for (JSONObject prov : Data.rows("regions", r -> true)) {
            for (Object c : prov.getJSONArray("city")) {
                for (Object a : ((JSONObject) c).getJSONArray("area")) {
                    if (((JSONObject) a).getString("cid").equals(areaid)) {
                        return new String[]{prov.getString("c_name"), ((JSONObject) c).getString("c_name"), ((JSONObject) a).getString("c_name"),
                                prov.getString("cid"), ((JSONObject) c).getString("cid")};
                    }
                }
            }
        }
        return null;
    }

    /** A ReserveGoodsEntity of the presale goods (sku_img the image's name, see shown). */
    private static JSONObject line(String skuid, int count, int stock) {
        JSONObject g = Store.find("presellGoods", "skuid", skuid);
        return Data.obj("skuid", skuid, "sku_title", g.getString("sku_title"), "sku_img", g.getString("sku_img"),
                "sku_price", g.getString("sku_price"), "presell_price", g.getString("presell_price"), "presell_count", stock, "count", count);
    }

    /** Copies of the lines with the image's URL. */
    private static JSONArray shown(List<?> lines) {
        JSONArray shown = new JSONArray();
        for (Object l : lines) {
            JSONObject line = new JSONObject(true);
            line.putAll((JSONObject) l);
            line.put("sku_img", Data.img(line.getString("sku_img")));
            shown.add(line);
        }
        return shown;
    }

    /** The lines the "skuid_count=skuid_count" param asks for; -2 for an empty cart, unknown goods or too little stock. */
    private static List<JSONObject> skus(JSONObject cabinet, String param) {
        JSONObject goods = cabinet.getJSONObject("presell").getJSONObject("goods");
        List<JSONObject> lines = new ArrayList<>();
        for (String pair : param.isEmpty() ? new String[0] : param.split("=")) {
            int cut = pair.lastIndexOf('_');
            String skuid = pair.substring(0, Math.max(0, cut));
            int count;
            try {
                count = Integer.parseInt(pair.substring(cut + 1));
            } catch (NumberFormatException e) {
                throw new Backend.Fail(-2, "商品参数错误");
            }
            if (count <= 0) {
                continue;
            }
            if (!goods.containsKey(skuid) || goods.getIntValue(skuid) < count) {
                throw new Backend.Fail(-2, "商品库存不足");
            }
            lines.add(line(skuid, count, goods.getIntValue(skuid)));
        }
        if (lines.isEmpty()) {
            throw new Backend.Fail(-2, "请选择商品");
        }
        return lines;
    }

    private static BigDecimal total(List<JSONObject> lines) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject line : lines) {
            total = total.add(Data.dec(line.get("presell_price")).multiply(BigDecimal.valueOf(line.getIntValue("count"))));
        }
        return total;
    }
}
