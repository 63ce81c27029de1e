// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: a page element: its type and the events the page handles on it.
package com.taobao.weex.dom;

import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXDomObject {

    private final Map<String, JSCallback> mEventHandlers = new HashMap<>();

    public WXDomObject(String type, Map<String, JSCallback> eventHandlers) {
        if (eventHandlers != null) {
            mEventHandlers.putAll(eventHandlers);
        }
    }

    /** The names of the events the page handles. */
    public List<String> getEvents() {
        return new ArrayList<>(mEventHandlers.keySet());
    }

    public JSCallback getEventHandler(String type) {
        return mEventHandlers.get(type);
    }
}
