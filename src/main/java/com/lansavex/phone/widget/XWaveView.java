/*
 * Draws two filled sine waves of one colour across the view, one higher than the other and a
 * quarter wavelength ahead of it. startMove runs a repeating ValueAnimator that sweeps a shared
 * phase from 0 to 2π every PERIOD milliseconds and redraws on each step, which slides both waves
 * sideways. stopMove and detaching from the window cancel it.
 */
package com.lansavex.phone.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lansavex.phone.R;

/**
 * Two translucent waves along the bottom edge that roll sideways between startMove and stopMove.
 */
public class XWaveView extends View {

    /**
     * Milliseconds per full 2π phase sweep; since one wavelength spans the view width, the waves
     * move one view width every 2 seconds.
     */
    private static final long PERIOD = 2000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mPhase;
    private ValueAnimator mAnimator;

    public XWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.wave_color));
    }

    public void startMove() {
        // A second call while running keeps the current animator instead of starting another.
        if (mAnimator != null && mAnimator.isRunning()) return;
        mAnimator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        mAnimator.setDuration(PERIOD);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The phase rises linearly, e.g. 1 second into a cycle gives π.
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopMove() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the animator so it stops invalidating a view that is no longer attached.
        stopMove();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWave(canvas, mPhase, 0.6f);
        // Drawn second, so it covers the first; its base is at 40% of the height instead of 60%,
        // which puts it higher on screen.
        drawWave(canvas, mPhase + (float) Math.PI / 2, 0.4f);
    }

    private void drawWave(Canvas canvas, float phase, float level) {
        int width = getWidth();
        int height = getHeight();
        // Example: height 120 gives amplitude 20, so level 0.6 puts the wave between y = 52 and y
        // = 92.
        float amplitude = height / 6f;
        float base = height * level;
        mPath.reset();
        // Starting at the bottom-left corner and ending at the bottom-right makes the closed path
        // fill the area below the wave.
        mPath.moveTo(0, height);
        // Samples every 4 px; one full sine cycle spans the view width.
        for (int x = 0; x <= width; x += 4) {
            mPath.lineTo(x, (float) (base + amplitude * Math.sin(2 * Math.PI * x / width + phase)));
        }
        mPath.lineTo(width, height);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
