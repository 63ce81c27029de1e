package com.lansavex.phone.widget.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades in while dropping a quarter of its height into place.
 */
public class FadeInDownAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        float from = -target.getHeight() / 4f;
        target.setAlpha(0);
        target.setTranslationY(from);
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", from, 0));
    }
}
