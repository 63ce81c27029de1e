/*
 * Makes the target fully transparent and then adds one animator raising its alpha from 0 to 1 to
 * the shared set, so a delayed start shows nothing first.
 */
package com.lansavex.phone.widget.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades in from transparent.
 */
public class AlphaInAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        target.setAlpha(0);
        getAnimatorAgent().playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1));
    }
}
