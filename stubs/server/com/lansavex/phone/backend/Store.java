// Stand-in for the API server's database: the backend stand-in's state, loaded from seed.json.
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The state as tables (JSON arrays of JSON objects under their names, e.g. "users", "cabinets"),
 * and "settings", one object of named values. Handlers read and change it under the Store lock
 * (Backend holds it while a handler runs); tests read it through the same methods.
 */
public final class Store {

    private static JSONObject db;

    private Store() {
    }

    public static synchronized void reset() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            db = JSON.parseObject(new String(Backend.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    /** The table under that name (made empty when the seed has none). */
    public static synchronized JSONArray table(String name) {
        JSONArray table = db.getJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            db.put(name, table);
        }
        return table;
    }

    /** The first row of the table whose field, as a string, equals the value; null if none. */
    public static synchronized JSONObject find(String table, String field, String value) {
        for (Object row : table(table)) {
            if (value != null && value.equals(((JSONObject) row).getString(field))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    /** A named value of "settings"; null when it is not set. */
    public static synchronized String setting(String name) {
        JSONObject settings = db.getJSONObject("settings");
        return settings == null ? null : settings.getString(name);
    }

    /** Sets a named value of "settings" (a test's change of the server's configuration). */
    public static synchronized void setSetting(String name, Object value) {
        db.getJSONObject("settings").put(name, value);
    }
}
