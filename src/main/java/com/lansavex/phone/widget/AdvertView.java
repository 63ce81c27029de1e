/*
 * Image view that sizes itself from a loaded bitmap. A Glide target passes each loaded bitmap to
 * setImageAsBackground, which sets the width to the screen width minus twice the left margin and
 * the height to keep the bitmap's aspect ratio. The bitmap is then stretched to fill those bounds.
 * Exceptions thrown while drawing, such as from a recycled bitmap, are logged instead of thrown.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.UtilsKtKt;

public class AdvertView extends AppCompatImageView {

    /**
     * The target is kept in a field so callers can hand this same instance to Glide through
     * getTarget.
     */
    private SimpleTarget<Bitmap> viewTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
            setImageAsBackground(bitmap);
        }
    };

    public AdvertView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageAsBackground(Bitmap bitmap) {
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        int screenWidth = UtilsKtKt.screenWidth(getContext());

        // The parent must be a LinearLayout; any other layout params type throws
        // ClassCastException at this cast.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        // Equal side margins are assumed; for example, a 1080 screen with a 20 margin gives a
        // width of 1040.
        lp.width = screenWidth - lp.leftMargin * 2;
        // Height scales by lp.width; e.g. 1080 wide, 600x300 bitmap gives 540. A zero-width bitmap
        // divides by zero.
        lp.height = lp.width * bHeight / bWidth;
        setLayoutParams(lp);

        // FIT_XY fills the computed bounds, which already match the bitmap's ratio apart from
        // integer rounding.
        setScaleType(ScaleType.FIT_XY);

        // A recycled bitmap can't be copied or drawn, so the view is left without one.
        if (!bitmap.isRecycled()) {
            setImageBitmap(bitmap);
        } else {
            setImageDrawable(null);
        }
    }

    public SimpleTarget getTarget() {
        return viewTarget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Catching the exception here means a bitmap recycled after being set abandons this draw
        // with a log entry instead of crashing.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("onDraw() Canvas: trying to use a recycled bitmap");
        }
    }
}
