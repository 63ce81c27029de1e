package com.lansavex.phone.widget.refreshlayout.api;

import android.view.View;

/**
 * The view shown below the content while it is pulled up; its height is the load-more threshold.
 */
public interface RefreshFooter {
    View getView();

    /**
     * @param state one of RefreshLayout.STATE_*
     */
    void onStateChanged(int state);
}
