package com.lansavex.phone.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * Turns a JSON object text into a mutable map.
 */
public class JsonMapHelper {

    /**
     * The top-level fields of the object, nested objects and arrays kept as fastjson values. An
     * empty text gives an empty map; text that is not a JSON object throws fastjson's exception.
     */
    public static HashMap<String, Object> parseJSONString(String json) {
        HashMap<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(json)) {
            JSONObject object = JSON.parseObject(json);
            if (object != null) {
                map.putAll(object);
            }
        }
        return map;
    }
}
