/*
 * Carries an integer tab type, set at construction, publicly writable.
 */
package com.lansavex.phone.eventobj;

/**
 * tab事件
 */
public class TabEvent {
    public int mTabType;

    public TabEvent(int tabType) {
        this.mTabType = tabType;
    }
}
