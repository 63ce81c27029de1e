package com.lansavex.phone.widget.refreshlayout.api;

/**
 * The pull-to-refresh container as its listeners see it. The STATE_* values are what the layout
 * reports to its header and footer.
 */
public interface RefreshLayout {
    /** At rest. */
    int STATE_NONE = 0;
    /** Dragged, but not yet past the header's (footer's) height. */
    int STATE_PULLING = 1;
    /** Dragged past the threshold: letting go starts the refresh (load). */
    int STATE_RELEASE = 2;
    /** Refreshing (loading); the listener has been called. */
    int STATE_WORKING = 3;
    int STATE_SUCCESS = 4;
    int STATE_FAILED = 5;
    /** Footer only: load-more is spent until setNoMoreData(false). */
    int STATE_NO_MORE = 6;

    void finishRefresh();

    void finishRefresh(boolean success);

    void finishLoadMore();

    void finishLoadMore(boolean success);

    void finishLoadMoreWithNoMoreData();

    void setNoMoreData(boolean noMoreData);

    void setEnableLoadMore(boolean enabled);
}
