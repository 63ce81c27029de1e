/*
 * Animates a view's layout height between zero and its full height by rewriting its LayoutParams
 * each frame and requesting a new layout. The constructor sets up the start. For expand, it
 * measures the natural height, pins the height to 0 and only then makes the view visible. For
 * collapse, it takes the current laid-out height. At the end the original LayoutParams height, for
 * instance WRAP_CONTENT, is put back, and a collapsed view is set to GONE so it still takes no
 * space.
 */
package com.lansavex.phone.widget.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from nothing to its natural height (type 1) or shrinks it away to GONE (type 0).
 */
public class ExpandCollapseAnimation extends Animation {

    public static final int COLLAPSE = 0;
    public static final int EXPAND = 1;

    private final View mAnimatedView;
    private final ViewGroup.LayoutParams mLayoutParams;
    private final int mOriginalHeight;
    private final int mFullHeight;
    private final int mType;

    public ExpandCollapseAnimation(View view, int type) {
        mAnimatedView = view;
        mLayoutParams = view.getLayoutParams();
        mOriginalHeight = mLayoutParams.height;
        mType = type;
        if (type == EXPAND) {
            View parent = (View) view.getParent();
            // Measures with the parent's width as an upper bound so wrapping content gets its real
            // height; before the parent is laid out its width is 0, so the width is left unbounded
            // instead.
            int widthSpec = parent != null && parent.getWidth() > 0
                    ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mFullHeight = view.getMeasuredHeight();
            // Pinned to 0 before the view turns visible, so the first frame doesn't flash the full
            // height.
            mLayoutParams.height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            mFullHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1f) {
            float shown = mType == EXPAND ? interpolatedTime : 1f - interpolatedTime;
            // The height grows or shrinks linearly with the interpolated time: with a full height
            // of 200 px at time 0.25, expand sets 50 px and collapse sets 150 px.
            mLayoutParams.height = (int) (mFullHeight * shown);
        } else {
            // At the end the saved height is restored rather than set to the measured pixel value,
            // so a WRAP_CONTENT view keeps wrapping afterwards.
            mLayoutParams.height = mOriginalHeight;
            if (mType == COLLAPSE) {
                mAnimatedView.setVisibility(View.GONE);
            }
        }
        mAnimatedView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
