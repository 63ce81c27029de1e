/*
 * Combines the refresh and load-more callbacks, so one object handles both.
 */
package com.lansavex.phone.widget.refreshlayout.listener;

public interface OnRefreshLoadmoreListener extends OnRefreshListener, OnLoadmoreListener {
}
