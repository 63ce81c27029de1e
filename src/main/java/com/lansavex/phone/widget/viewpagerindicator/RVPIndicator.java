/*
 * Keeps one TextView tab per title and a selection line drawn after the children. setViewPager
 * hooks a page-change listener: scrolling updates mPosition and mOffset and redraws the line,
 * while a selected page recolours the titles through highlight. Titles may be set before or after
 * the pager, since setTitleList recolours from the stored mPosition.
 */
package com.lansavex.phone.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansavex.phone.R;

import java.util.List;

/**
 * Row of equal-width tab titles over a ViewPager, with a line under the current tab that follows
 * the swipe. Tapping a title turns the pager to that page.
 */
public class RVPIndicator extends LinearLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mLineHeight;
    private ViewPager mViewPager;
    private int mPosition;
    private float mOffset;

    public RVPIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mPaint.setColor(getResources().getColor(R.color.indicator_selected));
        // Line thickness comes from indicator_line_height; its colour is the same as the selected
        // title's.
        mLineHeight = getResources().getDimensionPixelSize(R.dimen.indicator_line_height);
    }

    public void setTitleList(List<String> titles) {
        removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setText(titles.get(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        highlight(mPosition);
    }

    public void setViewPager(ViewPager viewPager, int position) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the view and positionOffset the fraction
                // toward the next page, so their sum places the line between two tabs mid-swipe.
                mPosition = position;
                mOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
        viewPager.setCurrentItem(position);
        // The stored position and a zero offset put the line on the starting tab right away,
        // without waiting for a scroll callback.
        mPosition = position;
        mOffset = 0;
        highlight(position);
        invalidate();
    }

    private void highlight(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i == position ? R.color.indicator_selected : R.color.indicator_normal));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) return;
        float tabWidth = getWidth() / (float) getChildCount();
        // The line is half a tab wide and centred in it: with width 400 and 4 tabs, tabWidth is
        // 100, and at position 1 with offset 0.5 it runs from 175 to 225.
        float left = (mPosition + mOffset) * tabWidth + tabWidth / 4;
        canvas.drawRect(left, getHeight() - mLineHeight, left + tabWidth / 2, getHeight(), mPaint);
    }
}
