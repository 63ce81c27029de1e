// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: how a page is rendered.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
