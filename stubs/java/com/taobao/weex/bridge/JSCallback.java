// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: a page script's function, handed to native code to call back.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
