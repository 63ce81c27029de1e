// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: how an image is to be shown (nothing is asked of it here).
package com.taobao.weex.common;

public class WXImageStrategy {
}
