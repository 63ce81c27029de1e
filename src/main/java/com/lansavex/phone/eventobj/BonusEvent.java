/*
 * Holds an activity identifier, set at construction, in a public field.
 */
package com.lansavex.phone.eventobj;

/**
 * 优惠券事件通知
 */
public class BonusEvent {
    public String mActivityId;

    public BonusEvent(String activityId) {
        mActivityId = activityId;
    }
}
