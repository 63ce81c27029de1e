// Helpers of the backend stand-in (part of the stand-in for the app's API server).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Rows, pages, money, dates and URLs as the handlers need them. */
final class Data {

    /** The main API host; images and pages of the stand-in are served there too. */
    static final String HOST = "https://api.shop.example";

    private Data() {
    }

    /** An ordered object from name/value pairs. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** The rows of the table that pass the test, in table order. */
    static List<JSONObject> rows(String table, Predicate<JSONObject> test) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object row : Store.table(table)) {
            if (test.test((JSONObject) row)) {
                rows.add((JSONObject) row);
            }
        }
        return rows;
    }

    /** Rows of the user's, newest first by the given time field (then by place in the table). */
    static List<JSONObject> mine(String table, JSONObject user, String timeField) {
        List<JSONObject> rows = rows(table, r -> user.getString("uid").equals(r.getString("uid")));
        Collections.reverse(rows);
        rows.sort(Comparator.comparing((JSONObject r) -> r.getString(timeField)).reversed());
        return rows;
    }

    /** The slice the callers' start/limit params ask for (limit as sent, or the given default). */
    static <T> List<T> page(List<T> rows, Backend.Req req, int defaultLimit) {
        int start = Math.min(rows.size(), Math.max(0, req.num("start", 0)));
        int end = Math.min(rows.size(), start + Math.max(0, req.num("limit", defaultLimit)));
        return new ArrayList<>(rows.subList(start, end));
    }

    static JSONArray array(List<?> items) {
        return new JSONArray(new ArrayList<Object>(items));
    }

    /** The next numeric id of the table's field, as a string. */
    static String nextId(String table, String field) {
        long max = 0;
        for (Object row : Store.table(table)) {
            try {
                max = Math.max(max, Long.parseLong(((JSONObject) row).getString(field)));
            } catch (NumberFormatException e) {
                // not numeric
            }
        }
        return String.valueOf(max + 1);
    }

    static BigDecimal dec(Object value) {
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** Money as the app shows it: two decimals. */
    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static int setting(String name, int missing) {
        try {
            return Integer.parseInt(Store.setting(name));
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static String today() {
        return now().substring(0, 10);
    }

    /** The day the given number of days after today, yyyy-MM-dd. */
    static String dayAfter(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    /** A new order or payment number: the prefix, the time and a serial of the table. */
    static String number(String prefix, String table) {
        return prefix + now().replaceAll("[^0-9]", "") + String.format(Locale.ROOT, "%04d", Store.table(table).size() + 1);
    }

    /** The URL of an image the stand-in serves (see Files). */
    static String img(String name) {
        return name == null || name.isEmpty() ? "" : HOST + "/img/" + name + ".png";
    }
}
