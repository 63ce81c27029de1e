/*
 * Factory that builds a non-null default refresh header for a given refresh layout.
 */
package com.lansavex.phone.widget.refreshlayout.api;

import android.content.Context;
import android.support.annotation.NonNull;

public interface DefaultRefreshHeaderCreater {
    @NonNull
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
