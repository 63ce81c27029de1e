package com.lansavex.phone.widget.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides in along x from fromX to toX (translation), fading in and rolling one turn.
 */
public class SetIntRightAnimator extends BaseViewAnimator {

    private final float mFromX;
    private final float mToX;

    public SetIntRightAnimator(float fromX, float toX) {
        mFromX = fromX;
        mToX = toX;
    }

    @Override
    protected void prepare(View target) {
        target.setTranslationX(mFromX);
        target.setAlpha(0);
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", mFromX, mToX),
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "rotation", 360, 0));
    }
}
