package com.lansavex.phone.widget.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Drops in from above the top of its parent to its place.
 */
public class TransDownAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        float from = -target.getBottom();
        target.setTranslationY(from);
        getAnimatorAgent().playTogether(ObjectAnimator.ofFloat(target, "translationY", from, 0));
    }
}
