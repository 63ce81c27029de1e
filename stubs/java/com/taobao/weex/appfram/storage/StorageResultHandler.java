// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: the answers a page's storage calls get: {result: "success" | "failed",
// data}, data "undefined" where there is none.
package com.taobao.weex.appfram.storage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageResultHandler {

    private static Map<String, Object> result(boolean ok, Object data) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("result", ok ? "success" : "failed");
        map.put("data", data);
        return map;
    }

    public static Map<String, Object> setItemResult(boolean ok) {
        return result(ok, "undefined");
    }

    public static Map<String, Object> getItemResult(String value) {
        return result(value != null, value != null ? value : "undefined");
    }

    public static Map<String, Object> removeItemResult(boolean ok) {
        return result(ok, "undefined");
    }

    public static Map<String, Object> getLengthResult(long length) {
        return result(true, length);
    }

    public static Map<String, Object> getAllkeysResult(List<String> keys) {
        return result(true, keys);
    }
}
