package com.lansavex.phone.widget.banner.listener;

/**
 * Called when a banner page is tapped.
 */
public interface OnBannerClickListener {
    /**
     * @param position the page tapped, counted from 1
     */
    void OnBannerClick(int position);
}
