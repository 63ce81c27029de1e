/*
 * Callback with no arguments, invoked when an animation finishes.
 */
package com.lansavex.phone.widget.refreshlayout.listener;

public interface AnimationEndListener {
    void onAnimationEnd();
}
