// Stand-in for the API server's scan-and-open endpoints and fault reports (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cabinet's door session is its "door" object: uid (who scanned), state ("unlocked" by a scan,
 * "open", "closed", or "locked" when it locked itself unopened), since (ms of the last change),
 * taken {skuid: count}, settled, orderno. {@link Cabinets} plays the customer at the cabinet.
 * Fault types in table "faultTypes" {fno, ftitle, fcata}; reports go to table "faultLogs".
 */
final class DoorApi {

    private DoorApi() {
    }

    static void register() {
        // The scanner (CaptureActivity): sim -> unlocks the door for the user when no unpaid order
        // blocks it, password-free payment is on and the cabinet works; data as ScanResultHttpEntity
        Backend.on("/Xcx02/scanCode.html", req -> {
            JSONObject user = req.user();
            JSONObject cabinet = CabinetApi.cabinet(req.str("sim"));
            List<JSONObject> unpaid = OrderApi.unpaid(user);
            boolean noPwd = !PayApi.defaultNoPwd(user).isEmpty();
            int fault = cabinet.getIntValue("fault");
            JSONObject door = cabinet.getJSONObject("door");
            if (unpaid.isEmpty() && noPwd && fault == 0) {
                if (door != null && !door.getString("uid").equals(user.getString("uid"))
                        && (door.getString("state").equals("open") || unlocked(door))) {
                    throw new Backend.Fail(-2, "柜门正在使用中，请稍候");
                }
                cabinet.put("door", Data.obj("uid", user.getString("uid"), "state", "unlocked", "since", System.currentTimeMillis(),
                        "taken", Data.obj(), "settled", false, "orderno", ""));
            }
            return Backend.ok(Data.obj("notPayMoney", Data.money(unpaid.stream().map(o -> Data.dec(o.get("o_money")))
                            .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)),
                    "appNoPwd", noPwd, "notPayId", unpaid.isEmpty() ? "" : unpaid.get(0).getString("orderno"),
                    "notPayNum", String.valueOf(unpaid.size()), "dtype", fault));
        });
        // OpenDoorActivity, every 3 s: sim -> data.overtime, openstatus, closestatus, closedoor, orderstatus
        Backend.on("/Xcx02/getScanRes.html", req -> {
            JSONObject user = req.user();
            JSONObject door = CabinetApi.cabinet(req.str("sim")).getJSONObject("door");
            if (door == null || !door.getString("uid").equals(user.getString("uid"))) {
                door = Data.obj("state", "");
            } else if (door.getString("state").equals("unlocked") && !unlocked(door)) {
                door.put("state", "locked");
            }
            String state = door.getString("state");
            boolean closed = state.equals("closed");
            int orderstatus = !closed || !door.getBooleanValue("settled") ? 0
                    : !door.getString("orderno").isEmpty() ? 3 : door.getJSONObject("taken").isEmpty() ? 1 : 2;
            return Backend.ok(Data.obj("overtime", state.equals("locked"), "openstatus", closed || state.equals("open"),
                    "closestatus", closed, "closedoor", closed, "orderstatus", orderstatus));
        });
        // OpenDoorActivity: start, limit (12), sim -> data.glist[]{img, gtitle, price, label}
        Backend.on("/Xcx02/getScanGoods.html", req -> {
            JSONArray glist = new JSONArray();
            for (JSONObject g : Data.page(CabinetApi.goods(CabinetApi.cabinet(req.str("sim")), null, skuid -> true), req, 12)) {
                glist.add(Data.obj("img", g.get("img"), "gtitle", g.get("gtitle"), "price", g.get("price"), "label", g.get("label")));
            }
            return Backend.ok(Data.obj("glist", glist));
        });
        // FeedbackActivity: fcata ("preopen"/"afteropen") -> data[]{fno, ftitle}
        Backend.on("/Xcx02/getFaultType.html", req -> {
            JSONArray types = new JSONArray();
            for (JSONObject type : Data.rows("faultTypes", t -> t.getString("fcata").equals(req.str("fcata")))) {
                types.add(Data.obj("fno", type.getString("fno"), "ftitle", type.getString("ftitle")));
            }
            return Backend.ok(types);
        });
        // FeedbackActivity: sim (the scanned cabinet), fno, ftext -> recorded in table "faultLogs"
        Backend.on("/Xcx02/setFaultLog.html", req -> {
            JSONObject user = req.user();
            JSONObject cabinet = CabinetApi.cabinet(req.str("sim"));
            JSONObject type = Store.find("faultTypes", "fno", req.str("fno"));
            if (type == null) {
                throw new Backend.Fail(-2, "请选择问题类型");
            }
            Store.table("faultLogs").add(Data.obj("deviceId", cabinet.getString("deviceId"), "uid", user.getString("uid"),
                    "fno", type.getString("fno"), "ftext", req.str("ftext"), "time", Data.now()));
            return Backend.ok(Data.obj());
        });
    }

    /** An unlocked door still waits to be opened ("doorLockSeconds" after the scan it locks itself). */
    static boolean unlocked(JSONObject door) {
        return door.getString("state").equals("unlocked")
                && System.currentTimeMillis() - door.getLongValue("since") <= Data.setting("doorLockSeconds", 60) * 1000L;
    }

    /** Makes the order of what the door session took (net of goods put back) at the goods' prices; null when nothing. */
    static String settle(JSONObject cabinet, JSONObject door) {
        List<JSONObject> lines = new ArrayList<>();
        for (Map.Entry<String, Object> taken : door.getJSONObject("taken").entrySet()) {
            int n = ((Number) taken.getValue()).intValue();
            JSONObject g = Store.find("goods", "skuid", taken.getKey());
            if (n > 0) {
                lines.add(Data.obj("skuid", g.getString("skuid"), "sku_title", g.getString("gtitle"), "sku_img", g.getString("img"),
                        "sku_price", g.getString("price"), "sku_num", n));
            }
        }
        String orderno = lines.isEmpty() ? "" : OrderApi.create(Store.find("users", "uid", door.getString("uid")),
                cabinet.getString("deviceId"), cabinet.getString("deviceAddress"), "chest", lines);
        door.put("orderno", orderno);
        door.put("settled", true);
        return orderno.isEmpty() ? null : orderno;
    }
}
