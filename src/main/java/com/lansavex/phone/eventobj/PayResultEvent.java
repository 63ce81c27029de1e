/*
 * Carries one public result message string, null until assigned.
 */
package com.lansavex.phone.eventobj;

/**
 * 支付结果事件通知
 */
public class PayResultEvent {
    public String resultMsg;

}
