/*
 * Builds and starts a BaseViewAnimator on a view through a fluent composer. with() returns an
 * AnimationComposer whose setters only store options, and nothing touches the view until playOn.
 * playOn applies the target, pivot, duration, delay, interpolator and listeners to the animator in
 * that order, then calls animate(). It returns a YoYoString that holds the same animator, so the
 * caller can poll it or cancel it.
 */
package com.lansavex.phone.widget.anim;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a BaseViewAnimator on a view: YoYo.with(animator).duration(..).playOn(view).
 */
public class YoYo {

    /** Pivot value meaning "the view's centre". */
    public static final float CENTER_PIVOT = Float.MAX_VALUE;

    public static AnimationComposer with(BaseViewAnimator animator) {
        return new AnimationComposer(animator);
    }

    public static final class AnimationComposer {
        private final BaseViewAnimator animator;
        private final List<Animator.AnimatorListener> callbacks = new ArrayList<>();
        private long duration = BaseViewAnimator.DURATION;
        private long delay = 0;
        private Interpolator interpolator;
        /**
         * While a pivot is left at the sentinel, it is resolved to the view's centre only inside
         * playOn, from the size the view has at that moment.
         */
        private float pivotX = CENTER_PIVOT;
        private float pivotY = CENTER_PIVOT;

        private AnimationComposer(BaseViewAnimator animator) {
            this.animator = animator;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationComposer delay(long delay) {
            this.delay = delay;
            return this;
        }

        public AnimationComposer pivot(float pivotX, float pivotY) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            return this;
        }

        public AnimationComposer interpolate(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationComposer withListener(Animator.AnimatorListener listener) {
            callbacks.add(listener);
            return this;
        }

        public YoYoString playOn(View target) {
            animator.setTarget(target);
            // A view that has not been laid out yet has width 0, so a centre pivot then resolves
            // to 0.
            target.setPivotX(pivotX == CENTER_PIVOT ? target.getWidth() / 2f : pivotX);
            target.setPivotY(pivotY == CENTER_PIVOT ? target.getHeight() / 2f : pivotY);
            animator.setDuration(duration).setStartDelay(delay);
            // Without an interpolator the animator keeps whichever one it already has.
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // Each listener gathered by withListener is attached in the order it was given, before
            // the animation starts.
            for (Animator.AnimatorListener callback : callbacks) {
                animator.addAnimatorListener(callback);
            }
            animator.animate();
            return new YoYoString(animator);
        }
    }

    /**
     * Handle on a playing animation.
     */
    public static final class YoYoString {
        private final BaseViewAnimator animator;

        private YoYoString(BaseViewAnimator animator) {
            this.animator = animator;
        }

        public boolean isRunning() {
            // Asks the shared animator directly, so the answer reflects a cancel made through
            // stop().
            return animator.isRunning();
        }

        public void stop() {
            animator.cancel();
        }
    }
}
