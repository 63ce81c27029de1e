/*
 * Shows a list of images in a ViewPager, with an overlaid dot row or page-number text, and
 * advances the pages on a timer. setImages and setBannerStyle only store values. start() rebuilds
 * the dots and the adapter from the stored list, shows the indicator for page 0 and schedules the
 * turn task. The task, the touch handling and attach/detach all call removeCallbacks before
 * posting, so at most one turn is pending. Any page selection, by swipe or by timer, refreshes the
 * indicator through the page-change listener.
 */
package com.lansavex.phone.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.widget.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Image carousel: setImages (URLs or anything Glide loads), then start() shows the pages and turns
 * them every few seconds. A tap reports the page counted from 1.
 */
public class Banner extends FrameLayout {

    /** Dots under the pages. */
    public static final int CIRCLE_INDICATOR = 1;
    /** "2/5" text in the corner. */
    public static final int NUM_INDICATOR = 2;

    /**
     * Milliseconds between automatic turns, and also the wait after a finger lifts before turning
     * resumes.
     */
    private static final long DELAY_TIME = 3000;

    private final ViewPager mViewPager;
    private final LinearLayout mDotsLayout;
    private final TextView mNumText;
    private final List<Object> mImages = new ArrayList<>();
    private int mBannerStyle = CIRCLE_INDICATOR;
    /**
     * Stays false until start(), so attaching to a window before start schedules nothing.
     */
    private boolean mAutoPlay;
    private OnBannerClickListener mListener;

    /**
     * Advances one page and re-posts itself; the modulo wraps the last page to the first, so with
     * 5 images page 4 goes to (4 + 1) % 5 = 0. With one image or none it neither turns nor
     * re-posts, which ends the loop.
     */
    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            if (mImages.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mImages.size());
                postDelayed(this, DELAY_TIME);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // One margin value serves as the dot row's bottom margin and as the number text's padding
        // and margins.
        int margin = getResources().getDimensionPixelSize(R.dimen.banner_indicator_margin);
        mDotsLayout = new LinearLayout(context);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.bottomMargin = margin;
        addView(mDotsLayout, dotsParams);
        mNumText = new TextView(context);
        mNumText.setTextColor(getResources().getColor(R.color.banner_num_text));
        mNumText.setBackgroundResource(R.drawable.banner_num_bg);
        mNumText.setPadding(margin, 0, margin, 0);
        LayoutParams numParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        numParams.setMargins(margin, margin, margin, margin);
        addView(mNumText, numParams);
        // Fires for swipes and for the timer's setCurrentItem alike, keeping the indicator in step
        // either way.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    public void setBannerStyle(int bannerStyle) {
        mBannerStyle = bannerStyle;
    }

    /**
     * Copies the elements; nothing on screen changes until start() builds a new adapter from them.
     */
    public void setImages(List<?> images) {
        mImages.clear();
        mImages.addAll(images);
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the images set, from the first, and starts turning them.
     */
    public void start() {
        // Old dots are removed first, so calling start() again with a new list leaves exactly one
        // dot per image.
        mDotsLayout.removeAllViews();
        int gap = getResources().getDimensionPixelSize(R.dimen.banner_dot_gap);
        for (int i = 0; i < mImages.size(); i++) {
            View dot = new View(getContext());
            int size = getResources().getDimensionPixelSize(R.dimen.banner_dot_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(gap, 0, gap, 0);
            mDotsLayout.addView(dot, params);
        }
        mViewPager.setAdapter(new BannerAdapter());
        mViewPager.setCurrentItem(0);
        showIndicator(0);
        mAutoPlay = true;
        restartTurning();
    }

    private void showIndicator(int position) {
        // Both indicators hide for one image or none; otherwise the style picks which one shows.
        boolean many = mImages.size() > 1;
        mDotsLayout.setVisibility(many && mBannerStyle == CIRCLE_INDICATOR ? VISIBLE : GONE);
        mNumText.setVisibility(many && mBannerStyle == NUM_INDICATOR ? VISIBLE : GONE);
        for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
            mDotsLayout.getChildAt(i).setBackgroundResource(
                    i == position ? R.drawable.banner_dot_selected : R.drawable.banner_dot_normal);
        }
        // The text counts from 1: position 2 of 5 images reads 3/5.
        mNumText.setText((position + 1) + "/" + mImages.size());
    }

    private void restartTurning() {
        // Removing first keeps at most one turn pending and restarts the full delay from now.
        removeCallbacks(mTurnTask);
        if (mAutoPlay) {
            postDelayed(mTurnTask, DELAY_TIME);
        }
    }

    /**
     * A finger on the pages holds the turning until it lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // ACTION_DOWN drops the pending turn, and lifting or cancelling posts a new one, so a page
        // doesn't turn under a finger.
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mTurnTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartTurning();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the posted turn while off-window; reattaching posts it again if start() has been
        // called.
        removeCallbacks(mTurnTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTurning();
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide gets whatever the list holds at this position, such as a URL string.
            Glide.with(getContext()).load(mImages.get(position)).into(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Reports the page counted from 1, matching the number indicator.
                        mListener.OnBannerClick(position + 1);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager calls this for pages it drops, so each ImageView is created again when
            // that page comes back.
            container.removeView((View) object);
        }
    }
}
