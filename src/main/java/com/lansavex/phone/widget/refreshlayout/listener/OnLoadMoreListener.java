package com.lansavex.phone.widget.refreshlayout.listener;

import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;

/**
 * Called when the user pulls the content up past the footer at its end and lets go.
 */
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
