/*
 * Turns touches on the right compound drawable into a callback and leaves the rest of the view to
 * normal text-view touch handling. Nothing is taken over until both a listener and a right
 * drawable are set.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * TextView whose right compound drawable is a button of its own.
 */
public class DrawableTextView extends AppCompatTextView {

    private DrawableRightClickListener mDrawableRightClickListener;

    public interface DrawableRightClickListener {
        void onDrawableRightClickListener(View view);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableRightClick(DrawableRightClickListener listener) {
        mDrawableRightClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        // The hit zone is the drawable's bounds width measured in from the right padding; e.g.
        // width 300, right padding 10 and a 24-pixel drawable give x >= 266.
        if (mDrawableRightClickListener != null && right != null
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            // The press is taken here so the release that follows arrives too.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mDrawableRightClickListener.onDrawableRightClickListener(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
