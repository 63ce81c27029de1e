package com.lansavex.phone.shop.weex;

/**
 * @describe WXEvent 传 JSON 需要用到 的JavaBean，手动new创建
 *             event.doAction("orientation", "{'type':'portrait'}");
 */
public class WXEventObj {
    public String key;    // 事件类别
    public String param;
    public WXEventObj(String key,String param){
        this.key=key;
        this.param=param;
    }
}
