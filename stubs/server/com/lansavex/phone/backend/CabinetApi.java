// Stand-in for the API server's cabinet, home-page and update endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Cabinets in table "cabinets": deviceId, deviceAddress, lat, lng, provid/cityid/areaid, stock
 * {skuid: count}, door (see DoorApi), presell (see PresellApi). Goods in table "goods": skuid,
 * gtitle, img, price, likes (praises before the stand-in's own), label [{lname, lcolor}].
 */
final class CabinetApi {

    private CabinetApi() {
    }

    static void register() {
        // MoreCabinetActivity: lnt, lat, start, limit -> data.chest[]{deviceId, deviceAddress, distance}
        Backend.on("/Xcx02/getChest.html", req -> {
            JSONArray chest = new JSONArray();
            for (JSONObject cabinet : Data.page(nearest(req.str("lat"), req.str("lnt")), req, 12)) {
                chest.add(Data.obj("deviceId", cabinet.getString("deviceId"), "deviceAddress", cabinet.getString("deviceAddress"),
                        "distance", cabinet.getString("distance")));
            }
            return Backend.ok(Data.obj("chest", chest));
        });
        // XmgFragment: sim (may be ""), lnt, lat -> the home page of that or the nearest cabinet
        Backend.on("/App/indexPage02.html", req -> {
            JSONObject user = req.userOrNull();
            JSONObject cabinet = pick(req);
            String sim = cabinet == null ? "" : cabinet.getString("deviceId");
            JSONArray slide = new JSONArray();
            for (JSONObject banner : Data.rows("banners", b -> true)) {
                slide.add(Data.obj("stitle", banner.getString("stitle"), "imgurl", Data.img(banner.getString("img")), "jurl", banner.getString("jurl")));
            }
            JSONArray acts = new JSONArray();
            for (JSONObject campaign : CampaignApi.running(sim)) {
                acts.add(Data.obj("title", campaign.getString("aname"), "subtitle", campaign.getString("subtitle"),
                        "img_url", Data.img(campaign.getString("rimg")), "a_type", campaign.getIntValue("a_type"), "raid", campaign.getString("rid")));
            }
            JSONArray entries = new JSONArray();
            boolean presellNear = PresellApi.devices(req.str("lat"), req.str("lnt")).stream().anyMatch(CabinetApi::within);
            for (JSONObject entry : Data.rows("entries", e -> e.getIntValue("p_type") != 2 || presellNear)) {
                entries.add(Data.obj("title", entry.getString("title"), "subtitle", entry.getString("subtitle"),
                        "img_url", Data.img(entry.getString("img")), "p_type", entry.getIntValue("p_type")));
            }
            List<JSONObject> goods = cabinet == null ? new ArrayList<>() : goods(cabinet, user, skuid -> true);
            goods.sort(Comparator.comparingInt((JSONObject g) -> g.getIntValue("likenum")).reversed());
            JSONObject advert = Data.rows("adverts", a -> true).stream().findFirst().orElse(Data.obj("img", "", "jurl", ""));
            JSONObject data = Data.obj("deviceId", sim, "deviceAddress", cabinet == null ? "" : cabinet.getString("deviceAddress"),
                    "deviceDistance", distance(cabinet), "slide", slide, "act_count", acts.size(), "act_list", acts,
                    "prearea_count", entries.size(), "prearea_list", entries, "goods", goods.subList(0, Math.min(8, goods.size())),
                    "advert", Data.obj("img", Data.img(advert.getString("img")), "jurl", advert.getString("jurl")));
            JSONObject last = user == null ? null : OrderApi.lastCabinetOrder(user);
            if (last != null) {
                JSONObject bought = Store.find("cabinets", "deviceId", last.getString("deviceId"));
                data.put("nearConsumeDevice", Data.obj("deviceid", bought.getString("deviceId"), "d_name", bought.getString("deviceAddress"),
                        "goods", goods(bought, user, skuid -> OrderApi.hasBought(user, bought.getString("deviceId"), skuid))));
            }
            return Backend.ok(data);
        });
        // CabinetGoodsActivity: lnt, lat, start, limit (9), sim (optional) -> the cabinet and a page of its goods
        Backend.on("/Xcx02/getGoodsAli.html", req -> {
            JSONObject cabinet = pick(req);
            return Backend.ok(Data.obj("deviceId", cabinet == null ? "" : cabinet.getString("deviceId"),
                    "deviceAddress", cabinet == null ? "" : cabinet.getString("deviceAddress"), "deviceDistance", distance(cabinet),
                    "goods", cabinet == null ? new JSONArray() : Data.page(goods(cabinet, req.userOrNull(), skuid -> true), req, 9)));
        });
        // CabinetGoodsActivity, XmgRecomFragment: sim -> recorded in table "stockOutReports"
        Backend.on("/Xcx02/stockOutReport.html", req -> {
            JSONObject user = req.user();
            JSONObject cabinet = cabinet(req.str("sim"));
            Store.table("stockOutReports").add(Data.obj("deviceId", cabinet.getString("deviceId"), "uid", user.getString("uid"), "time", Data.now()));
            return Backend.ok(Data.obj());
        });
        // WelcomeActivity: form ("APP") -> data.launchImg.imgurl of the launch ad running today
        Backend.on("/Xcx02/entryLaunchAd.html", req -> {
            String today = Data.today();
            for (JSONObject ad : Data.rows("launchAds", a -> a.getString("form").equals(req.str("form")))) {
                if (ad.getString("stime").compareTo(today) <= 0 && ad.getString("etime").compareTo(today) >= 0) {
                    return Backend.ok(Data.obj("launchImg", Data.obj("imgurl", Data.img(ad.getString("img")))));
                }
            }
            throw new Backend.Fail(-2, "暂无启动图");
        });
        // UpdateApk: curruntVersion (versionCode), token, ... -> data.hasNewVersion, downloadInfo
        Backend.on("/api/update/latestVersion/get.do", req -> {
            int current = req.num("curruntVersion", -1);
            if (current < 0 || req.str("token").isEmpty()) {
                throw new Backend.Fail(-2, "参数错误");
            }
            int latest = Data.setting("versionCode", 1);
            String name = Store.setting("versionName");
            return Backend.ok(Data.obj("hasNewVersion", latest > current ? 1 : 0, "downloadInfo", Data.obj(
                    "describe", Store.setting("versionDescribe"), "apkUrl", Files.APK_HOST + "/apk/lansavex-" + name + ".apk",
                    "isForce", Data.setting("versionForce", 0), "versionName", name)));
        });
    }

    /** The cabinet with that deviceId; -2 when there is none. */
    static JSONObject cabinet(String sim) {
        JSONObject cabinet = Store.find("cabinets", "deviceId", sim);
        if (cabinet == null) {
            throw new Backend.Fail(-2, "未找到该小卖柜");
        }
        return cabinet;
    }

    /**
     * The cabinet the sim param names, else the nearest one within "nearMetres" of lat/lnt, else
     * null; a copy with "distance" (metres, "" without a position).
     */
    private static JSONObject pick(Backend.Req req) {
        List<JSONObject> near = nearest(req.str("lat"), req.str("lnt"));
        for (JSONObject cabinet : near) {
            if (cabinet.getString("deviceId").equals(req.str("sim"))) {
                return cabinet;
            }
        }
        return closest(near);
    }

    /** The first of copies made by nearest or near when a position was given and it is near enough (see within); else null. */
    static JSONObject closest(List<JSONObject> near) {
        return near.isEmpty() || near.get(0).getString("distance").isEmpty() || !within(near.get(0)) ? null : near.get(0);
    }

    /** A copy made by nearest is near enough: within "nearMetres", or no position was given. */
    static boolean within(JSONObject copy) {
        String distance = copy.getString("distance");
        return distance.isEmpty() || Long.parseLong(distance) <= Data.setting("nearMetres", 10000);
    }

    private static int distance(JSONObject cabinet) {
        return cabinet == null || cabinet.getString("distance").isEmpty() ? 0 : Integer.parseInt(cabinet.getString("distance"));
    }

    /** Those of the goods the cabinet has in stock that pass the test, as GoodsEntity: img, gtitle, price, gnum, islike, likenum, label. */
    static List<JSONObject> goods(JSONObject cabinet, JSONObject user, Predicate<String> test) {
        List<JSONObject> goods = new ArrayList<>();
        for (Map.Entry<String, Object> stock : cabinet.getJSONObject("stock").entrySet()) {
            JSONObject g = Store.find("goods", "skuid", stock.getKey());
            int num = ((Number) stock.getValue()).intValue();
            if (g != null && num > 0 && test.test(stock.getKey())) {
                goods.add(Data.obj("img", Data.img(g.getString("img")), "gtitle", g.getString("gtitle"), "price", g.getString("price"), "gnum", num,
                        "islike", user != null && OrderApi.praised(user, stock.getKey()) ? 1 : 0,
                        "likenum", g.getIntValue("likes") + OrderApi.praises(stock.getKey()), "label", g.getJSONArray("label")));
            }
        }
        return goods;
    }

    /**
     * Copies of the cabinets with "distance" (whole metres from the given point, as a string),
     * nearest first; in table order with an empty distance when the point is not given.
     */
    static List<JSONObject> nearest(String lat, String lng) {
        return near(Data.rows("cabinets", c -> true), lat, lng);
    }

    /** Copies of the given cabinets with "distance" from the point, nearest first (see nearest). */
    static List<JSONObject> near(List<JSONObject> rows, String lat, String lng) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject copy = new JSONObject(true);
            copy.putAll(row);
            copy.put("distance", "");
            copies.add(copy);
        }
        try {
            double fromLat = Double.parseDouble(lat), fromLng = Double.parseDouble(lng);
            for (JSONObject copy : copies) {
                copy.put("distance", String.valueOf(metres(fromLat, fromLng, copy.getDoubleValue("lat"), copy.getDoubleValue("lng"))));
            }
            copies.sort(Comparator.comparingLong(c -> Long.parseLong(c.getString("distance"))));
        } catch (NumberFormatException e) {
            // no position sent
        }
        return copies;
    }

    /** Great-circle distance in whole metres. */
    static long metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }
}
