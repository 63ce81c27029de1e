/*
 * Factory that builds a non-null default refresh footer for a given refresh layout.
 */
package com.lansavex.phone.widget.refreshlayout.api;

import android.content.Context;
import android.support.annotation.NonNull;

public interface DefaultRefreshFooterCreater {
    @NonNull
    RefreshFooter createRefreshFooter(Context context, RefreshLayout layout);
}
