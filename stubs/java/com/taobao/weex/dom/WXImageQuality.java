// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: the quality an image is asked for in.
package com.taobao.weex.dom;

public enum WXImageQuality {
    NORMAL
}
