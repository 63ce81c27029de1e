package com.lansavex.phone.widget.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides out along x from fromX to toX (translation), fading out and rolling one turn.
 */
public class SetOutRightAnimator extends BaseViewAnimator {

    private final float mFromX;
    private final float mToX;

    public SetOutRightAnimator(float fromX, float toX) {
        mFromX = fromX;
        mToX = toX;
    }

    @Override
    protected void prepare(View target) {
        target.setTranslationX(mFromX);
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", mFromX, mToX),
                ObjectAnimator.ofFloat(target, "alpha", 1, 0),
                ObjectAnimator.ofFloat(target, "rotation", 0, 360));
    }
}
