package com.lansavex.phone.widget.refreshlayout.api;

import android.view.View;

/**
 * The view shown above the content while it is pulled down; its height is the refresh threshold.
 */
public interface RefreshHeader {
    View getView();

    /**
     * @param state one of RefreshLayout.STATE_*
     */
    void onStateChanged(int state);
}
