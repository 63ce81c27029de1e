/*
 * Draws a rectangular stroke around the text view after its normal content, picking the colour
 * again at each draw.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView with a one-pixel-wide (1 dp) rectangular border; the border takes the text colour until
 * setBorderColor is called.
 */
public class TextViewBorder extends AppCompatTextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 means no colour set, and the border then follows getCurrentTextColor().
     */
    private int mBorderColor;

    public TextViewBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mBorderColor != 0 ? mBorderColor : getCurrentTextColor());
        // The stroke is centred on the rectangle's edge, so insetting by half its width keeps all
        // of it inside the view; e.g. a 3 px stroke gives a 1.5 px inset.
        float half = mPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
    }
}
