package com.lansavex.phone.widget.refreshlayout.listener;

import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;

/**
 * Called when the user pulls past the end to load more items.
 */
public interface OnLoadmoreListener {

    /**
     * Load more request
     *
     * @param refreshLayout 刷新Layout对象
     */
    void onLoadmore(RefreshLayout refreshLayout);
}
