package com.lansavex.phone.widget.refreshlayout.listener;

import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;

/**
 * Called when the user pulls the content down past the header and lets go.
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
