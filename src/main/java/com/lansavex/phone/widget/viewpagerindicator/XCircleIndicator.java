/*
 * Draws mTotalCount dots of radius mRadius spaced mGap apart, centred horizontally, and fills the
 * one at mCurrentPage with the selected colour.
 */
package com.lansavex.phone.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lansavex.phone.R;

/**
 * A row of dots, one per page, with the current page's dot filled in.
 */
public class XCircleIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mGap;
    private int mTotalCount;
    private int mCurrentPage;

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimensionPixelSize(R.dimen.banner_dot_size) / 2;
        // The gap is twice the banner_dot_gap dimension.
        mGap = getResources().getDimensionPixelSize(R.dimen.banner_dot_gap) * 2;
    }

    public void setPageTotalCount(int count) {
        mTotalCount = count;
        // The width depends on the count, so a new count needs a new measure; a new page only
        // needs a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 3 dots with radius 4 and gap 6 need 3 × 8 + 2 × 6 = 36 px plus padding;
        // with no dots only the padding remains.
        int width = mTotalCount * mRadius * 2 + Math.max(0, mTotalCount - 1) * mGap + getPaddingLeft() + getPaddingRight();
        int height = mRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int content = mTotalCount * mRadius * 2 + Math.max(0, mTotalCount - 1) * mGap;
        // x starts at the first dot's centre, half the leftover width in from the left edge.
        float x = (getWidth() - content) / 2f + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mTotalCount; i++) {
            mPaint.setColor(getResources().getColor(i == mCurrentPage ? R.color.indicator_selected : R.color.indicator_dot));
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += mRadius * 2 + mGap;
        }
    }
}
