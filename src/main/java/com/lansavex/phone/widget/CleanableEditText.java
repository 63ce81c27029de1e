/*
 * Shows a clear icon in the right compound-drawable slot only while the field has focus and holds
 * text, and turns a release on that icon into a listener call or an emptied field. The icon is
 * chosen once in the constructor. updateClearIcon decides again whether to show it after every
 * text change and every focus change. onTouchEvent only acts while the right slot is filled, so a
 * hidden icon takes no taps.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lansavex.phone.R;

/**
 * EditText with a clear icon on the right while it has focus and text; tapping the icon calls the
 * OnDrawableClickListener (without one, it clears the text).
 */
public class CleanableEditText extends AppCompatEditText {

    /**
     * The icon put into the right slot when shown; it keeps the bounds set in the constructor,
     * because setCompoundDrawables draws each drawable with the bounds it already has.
     */
    private Drawable mClearDrawable;
    private OnDrawableClickListener mOnDrawableClickListener;

    public interface OnDrawableClickListener {
        void onDrawableClick();
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right slot (left, top, right, bottom), so an icon set in the layout as
        // drawableRight is taken over; otherwise the bundled edit_clear drawable is used.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(R.drawable.edit_clear);
        }
        // setCompoundDrawables does not size drawables itself, so the intrinsic size is set once
        // here.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the starting state from the text and focus the view has at construction.
        updateClearIcon();
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        mOnDrawableClickListener = listener;
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // Example: focused with "abc" shows the icon; focused but empty, or unfocused with text,
        // hides it.
        boolean show = hasFocus() && length() > 0;
        // The other three slots are passed back unchanged, so only the right one changes.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release counts as on the icon when its x lies within the icon's width inside the right
        // padding; e.g. width 400, right padding 16 and a 48-pixel icon give x >= 336.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            if (mOnDrawableClickListener != null) {
                mOnDrawableClickListener.onDrawableClick();
            } else {
                setText("");
            }
            // Returning true without calling super keeps the release from also reaching the
            // EditText's own touch handling.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
