// Stand-in for the API server's cabinet endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Cabinets in table "cabinets": deviceId, deviceAddress, lat, lng, ... */
final class CabinetApi {

    private CabinetApi() {
    }

    static void register() {
        // MoreCabinetActivity: lnt, lat, start, limit -> data.chest[]{deviceId, deviceAddress, distance}
        Backend.on("/Xcx02/getChest.html", req -> {
            List<JSONObject> near = nearest(req.str("lat"), req.str("lnt"));
            int start = Math.max(0, req.num("start", 0));
            int end = Math.min(near.size(), start + Math.max(0, req.num("limit", 12)));
            JSONArray chest = new JSONArray();
            for (int i = start; i < end; i++) {
                JSONObject cabinet = near.get(i);
                JSONObject row = new JSONObject(true);
                row.put("deviceId", cabinet.getString("deviceId"));
                row.put("deviceAddress", cabinet.getString("deviceAddress"));
                row.put("distance", cabinet.getString("distance"));
                chest.add(row);
            }
            JSONObject data = new JSONObject(true);
            data.put("chest", chest);
            return Backend.ok(data);
        });
    }

    /**
     * Copies of the cabinets with "distance" (whole metres from the given point, as a string),
     * nearest first; in table order with an empty distance when the point is not given.
     */
    static List<JSONObject> nearest(String lat, String lng) {
        List<JSONObject> cabinets = new ArrayList<>();
        for (Object row : Store.table("cabinets")) {
            JSONObject cabinet = new JSONObject(true);
            cabinet.putAll((JSONObject) row);
            cabinet.put("distance", "");
            cabinets.add(cabinet);
        }
        try {
            double fromLat = Double.parseDouble(lat), fromLng = Double.parseDouble(lng);
            for (JSONObject cabinet : cabinets) {
                cabinet.put("distance", String.valueOf(metres(fromLat, fromLng,
                        cabinet.getDoubleValue("lat"), cabinet.getDoubleValue("lng"))));
            }
            cabinets.sort(Comparator.comparingLong(c -> Long.parseLong(c.getString("distance"))));
        } catch (NumberFormatException e) {
            // no position sent
        }
        return cabinets;
    }

    /** Great-circle distance in whole metres. */
    static long metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }
}
