// Stand-in for the API server's red-packet, campaign, invite and suggestion endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Campaigns in table "campaigns": rid, aname, subtitle, rimg, a_type (1 red packets, 4
 * registration bonus, 7 invite), stime/etime (days it runs), devices (deviceIds; none = every
 * cabinet), coupons [{cid, cmoney, title, timetype, minamout, hstart, hend, dueday, num}]. The
 * packets users took in table "packets": pid, uid, rid, cid, the coupon's fields, stime, etime
 * (valid days), used. Unused, used and expired follow from "used", etime and today.
 */
final class CampaignApi {

    private CampaignApi() {
    }

    static void register() {
        // RedPacketsFragment: type (notuse/isuse/isdue), start, limit (10) -> data.mypacket[]
        Backend.on("/Ucenternew02/myRedPacket.html", req -> {
            JSONArray mine = new JSONArray();
            for (JSONObject p : Data.page(packets(req.user(), req.str("type")), req, 10)) {
                mine.add(Data.obj("cmoney", p.get("cmoney"), "title", p.get("title"), "timetype", p.get("timetype"), "minamout", p.get("minamout"),
                        "hstart", p.get("hstart"), "hend", p.get("hend"), "stime", p.get("stime"), "etime", p.get("etime")));
            }
            return Backend.ok(Data.obj("mypacket", mine));
        });
        // RedPacketActivity: sim (optional), lnt, lat -> data.redbag[]{rid, aname, uflag (1 = taken), rimg, stime, etime}
        Backend.on("/Xcx02/redPacket.html", req -> {
            JSONObject user = req.userOrNull();
            List<String> sims = new ArrayList<>();
            for (JSONObject cabinet : CabinetApi.nearest(req.str("lat"), req.str("lnt"))) {
                if (req.str("sim").isEmpty() ? CabinetApi.within(cabinet) : cabinet.getString("deviceId").equals(req.str("sim"))) {
                    sims.add(cabinet.getString("deviceId"));
                }
            }
            JSONArray redbag = new JSONArray();
            for (JSONObject c : Data.rows("campaigns", c -> c.getIntValue("a_type") == 1 && runs(c) && sims.stream().anyMatch(s -> at(c, s)))) {
                redbag.add(Data.obj("rid", c.getString("rid"), "aname", c.getString("aname"), "uflag", user != null && took(user, c) ? 1 : 0,
                        "rimg", Data.img(c.getString("rimg")), "stime", c.getString("stime"), "etime", c.getString("etime")));
            }
            return Backend.ok(Data.obj("redbag", redbag));
        });
        // RedPacketDtlActivity: rid -> data.uflag (1 = can take), redbag[] (the campaign's coupons)
        Backend.on("/Xcx02/redPacketDetail.html", req -> {
            JSONObject user = req.userOrNull();
            JSONObject campaign = campaign(req.str("rid"));
            JSONArray redbag = new JSONArray();
            for (Object o : campaign.getJSONArray("coupons")) {
                JSONObject c = (JSONObject) o;
                redbag.add(Data.obj("cmoney", c.get("cmoney"), "title", c.get("title"), "timetype", c.get("timetype"), "minamout", c.get("minamout"),
                        "hstart", c.get("hstart"), "hend", c.get("hend"), "dueday", c.get("dueday")));
            }
            return Backend.ok(Data.obj("uflag", runs(campaign) && (user == null || !took(user, campaign)) ? 1 : 0, "redbag", redbag));
        });
        // RedPacketDtlActivity: rid -> the campaign's packets go to the user, once
        Backend.on("/Xcx02/userGetPacket.html", req -> {
            JSONObject user = req.user();
            JSONObject campaign = campaign(req.str("rid"));
            if (!runs(campaign)) {
                throw new Backend.Fail(-2, "活动已结束");
            }
            if (!grant(user, campaign)) {
                throw new Backend.Fail(-2, "您已经领取过了");
            }
            return Backend.ok(Data.obj());
        });
        // RegisterBonusActivity: raid -> data.valid_day, lists[]{c_id, value, min_amount, c_name, status (1 = given)}
        Backend.on("/Appucenter/reviewActivityDetail02.html", req -> {
            JSONObject user = req.userOrNull();
            JSONObject campaign = campaign(req.str("raid"));
            JSONArray lists = new JSONArray();
            int days = 0;
            for (Object o : campaign.getJSONArray("coupons")) {
                JSONObject c = (JSONObject) o;
                days = Math.max(days, c.getIntValue("dueday"));
                boolean given = user != null && !Data.rows("packets", p -> p.getString("uid").equals(user.getString("uid"))
                        && p.getString("rid").equals(campaign.getString("rid")) && p.getString("cid").equals(c.getString("cid"))).isEmpty();
                lists.add(Data.obj("c_id", c.getString("cid"), "value", c.getString("cmoney"), "min_amount", c.getString("minamout"),
                        "c_name", c.getString("title"), "status", given ? 1 : 0));
            }
            return Backend.ok(Data.obj("valid_day", String.valueOf(days), "lists", lists));
        });
        // UserInviteAppActivity: UCODE, raid ("" = the running invite campaign) -> the invite page
        Backend.on("/Appucenter/inviteDetail.html", req -> {
            JSONObject user = req.user();
            JSONObject campaign = req.str("raid").isEmpty() ? Data.rows("campaigns", c -> c.getIntValue("a_type") == 7 && runs(c))
                    .stream().findFirst().orElseThrow(() -> new Backend.Fail(-2, "暂无邀请活动")) : campaign(req.str("raid"));
            JSONArray list = new JSONArray();
            BigDecimal perInvite = BigDecimal.ZERO;
            for (Object o : campaign.getJSONArray("coupons")) {
                JSONObject c = (JSONObject) o;
                BigDecimal all = Data.dec(c.get("cmoney")).multiply(BigDecimal.valueOf(Math.max(1, c.getIntValue("num"))));
                perInvite = perInvite.add(all);
                list.add(Data.obj("value", c.getString("cmoney"), "num", String.valueOf(Math.max(1, c.getIntValue("num"))),
                        "valid_day", c.getString("dueday"), "cut_money", c.getString("minamout"), "max_money", all.toPlainString()));
            }
            int invited = Data.rows("users", u -> user.getString("uid").equals(u.getString("inviter"))).size();
            String key = PayApi.md5("invite/" + user.getString("uid")).substring(0, 12);
            return Backend.ok(Data.obj("redpacket_list", list, "icon_url", Data.img("invite_icon"), "invite_detail", Data.img(campaign.getString("rimg")),
                    "invite_url", Data.HOST + "/invite.html?key=" + key, "title", campaign.getString("aname"), "inviteKey", key,
                    "name", campaign.getString("subtitle"), "invite_count", String.valueOf(invited),
                    "invite_money", perInvite.multiply(BigDecimal.valueOf(invited)).toPlainString()));
        });
        // UserFeedbackActivity: suggest (5 to 200 characters) -> recorded in table "suggestions"
        Backend.on("/Ucenternew02/putSuggest.html", req -> {
            JSONObject user = req.user();
            int length = req.str("suggest").length();
            if (length < 5 || length > 200) {
                throw new Backend.Fail(-2, length < 5 ? "字数太少了，在多写写" : "已达到最大字数！");
            }
            Store.table("suggestions").add(Data.obj("uid", user.getString("uid"), "suggest", req.str("suggest"), "time", Data.now()));
            return Backend.ok(Data.obj());
        });
    }

    /** The user's packets of that kind: notuse (valid today), isuse, isdue (expired unused); newest first. */
    static List<JSONObject> packets(JSONObject user, String kind) {
        String today = Data.today();
        List<JSONObject> packets = Data.mine("packets", user, "stime");
        packets.removeIf(p -> !kind.equals(p.getBooleanValue("used") ? "isuse" : p.getString("etime").compareTo(today) >= 0 ? "notuse" : "isdue"));
        return packets;
    }

    /** The campaigns running today at that cabinet (all kinds), for the home page. */
    static List<JSONObject> running(String sim) {
        return Data.rows("campaigns", c -> runs(c) && at(c, sim));
    }

    /** Gives the user the campaign's packets, valid from today for each coupon's dueday days; false if taken before. */
    static boolean grant(JSONObject user, JSONObject campaign) {
        if (campaign == null || took(user, campaign)) {
            return false;
        }
        for (Object o : campaign.getJSONArray("coupons")) {
            JSONObject c = (JSONObject) o;
            for (int i = Math.max(1, c.getIntValue("num")); i > 0; i--) {
                JSONObject packet = Data.obj("pid", Data.nextId("packets", "pid"), "uid", user.getString("uid"), "rid", campaign.getString("rid"));
                for (String f : new String[]{"cid", "cmoney", "title", "timetype", "minamout", "hstart", "hend"}) {
                    packet.put(f, c.getString(f));
                }
                packet.put("stime", Data.today());
                packet.put("etime", Data.dayAfter(c.getIntValue("dueday") - 1));
                packet.put("used", false);
                Store.table("packets").add(packet);
            }
        }
        return true;
    }

    private static JSONObject campaign(String rid) {
        JSONObject campaign = Store.find("campaigns", "rid", rid);
        if (campaign == null) {
            throw new Backend.Fail(-2, "活动不存在");
        }
        return campaign;
    }

    private static boolean took(JSONObject user, JSONObject campaign) {
        return !Data.rows("packets", p -> p.getString("uid").equals(user.getString("uid")) && p.getString("rid").equals(campaign.getString("rid"))).isEmpty();
    }

    private static boolean runs(JSONObject campaign) {
        String today = Data.today();
        return campaign.getString("stime").compareTo(today) <= 0 && campaign.getString("etime").compareTo(today) >= 0;
    }

    private static boolean at(JSONObject campaign, String sim) {
        JSONArray devices = campaign.getJSONArray("devices");
        return devices == null || devices.isEmpty() || devices.contains(sim);
    }
}
