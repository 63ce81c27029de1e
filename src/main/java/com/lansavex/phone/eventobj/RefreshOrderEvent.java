package com.lansavex.phone.eventobj;

/**
 * 刷新订单状态事件
 */
public class RefreshOrderEvent {

}
