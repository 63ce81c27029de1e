/*
 * Moves one content view, its header and its footer together by a shared vertical offset,
 * mSpinner, to give pull-to-refresh and pull-to-load. Touches flow from onInterceptTouchEvent and
 * onTouchEvent through startDragIfNeeded, which decides whether the gesture becomes a drag. From
 * there moveSpinner runs while the finger moves, and release runs when it lifts. release either
 * slides to the header's or footer's height, sets REFRESHING or LOADING and calls the listener, or
 * slides back to 0. The caller must then call finishRefresh or finishLoadMore, and no new drag can
 * start until the slide back returns the state to IDLE.
 */
package com.lansavex.phone.widget.refreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lansavex.phone.widget.refreshlayout.api.RefreshFooter;
import com.lansavex.phone.widget.refreshlayout.api.RefreshHeader;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.footer.ClassicsFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;

/**
 * Wraps one content view (its only XML child). Pulling down while the content is at its top shows
 * the header, and letting go past the header's height calls onRefresh; pulling up while the content
 * is at its end (load-more enabled) shows the footer, and letting go past the footer's height calls
 * onLoadMore, unless no-more-data is set. finishRefresh/finishLoadMore show the result and slide the
 * header/footer back.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /** The content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIM_DURATION = 250;
    /** How long the "finished" text stays before the header/footer slides back. */
    private static final int FINISH_DELAY = 300;

    /**
     * A drag may begin only in IDLE. FINISHING covers the result text and the slide back until the
     * offset reaches 0.
     */
    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;
    private static final int FINISHING = 3;

    private View mContent;
    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mEnableLoadMore = true;
    private boolean mNoMoreData;
    /**
     * Stays null until setPrimaryColors is called, so the header and footer keep their own
     * backgrounds until then.
     */
    private Integer mPrimaryColor;

    private int mState = IDLE;
    /** Content offset: positive while pulled down, negative while pulled up. */
    private int mSpinner;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    /**
     * Where the finger went down; once a drag starts it is moved to that point, so the offset
     * starts from 0.
     */
    private float mDownY;
    private boolean mDragging;
    /**
     * Fixed when the drag starts; later moves are clamped to that side.
     */
    private boolean mPullDown;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header and footer are added here, before any XML child, so the first XML child
        // becomes the content.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setRefreshHeader(new ClassicsHeader(context));
        setRefreshFooter(new ClassicsFooter(context));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The first view that is neither header nor footer is the content.
        if (mContent == null && (mHeader == null || child != mHeader.getView())
                && (mFooter == null || child != mFooter.getView())) {
            mContent = child;
        }
    }

    public void setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        // Assigned before addView, so onViewAdded already recognises this view as the header and
        // does not take it as content.
        mHeader = header;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        applyPrimaryColor(header.getView());
    }

    public void setRefreshFooter(RefreshFooter footer) {
        if (mFooter != null) {
            removeView(mFooter.getView());
        }
        // Assigned before addView for the same reason as the header.
        mFooter = footer;
        addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A new footer starts with the no-more text if that flag is already set.
        footer.onStateChanged(mNoMoreData ? STATE_NO_MORE : STATE_NONE);
        applyPrimaryColor(footer.getView());
    }

    /**
     * The first colour becomes the header and footer background.
     */
    public void setPrimaryColors(int... colors) {
        if (colors.length == 0) return;
        mPrimaryColor = colors[0];
        if (mHeader != null) applyPrimaryColor(mHeader.getView());
        if (mFooter != null) applyPrimaryColor(mFooter.getView());
    }

    private void applyPrimaryColor(View view) {
        if (mPrimaryColor != null) {
            view.setBackgroundColor(mPrimaryColor);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        // While loading, the footer keeps its working text; the flag is still stored and is
        // applied when the slide back to 0 ends.
        if (mFooter != null && mState != LOADING) {
            mFooter.onStateChanged(noMoreData ? STATE_NO_MORE : STATE_NONE);
        }
    }

    @Override
    public void finishRefresh() {
        finishRefresh(true);
    }

    @Override
    public void finishRefresh(boolean success) {
        // Ignored unless refreshing, so a second call, or one made during a load, does nothing.
        if (mState != REFRESHING) return;
        mState = FINISHING;
        mHeader.onStateChanged(success ? STATE_SUCCESS : STATE_FAILED);
        slideBackLater();
    }

    @Override
    public void finishLoadMore() {
        finishLoadMore(true);
    }

    @Override
    public void finishLoadMore(boolean success) {
        if (mState != LOADING) return;
        mState = FINISHING;
        mFooter.onStateChanged(success ? STATE_SUCCESS : STATE_FAILED);
        slideBackLater();
    }

    @Override
    public void finishLoadMoreWithNoMoreData() {
        // finishLoadMore first moves the state off LOADING, so setNoMoreData then replaces the
        // footer's success text with the no-more text at once.
        finishLoadMore(true);
        setNoMoreData(true);
    }

    private void slideBackLater() {
        // Waits FINISH_DELAY ms so the success or failure text is seen before the slide back to 0.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSpinner(0);
            }
        }, FINISH_DELAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mContent != null) {
            // measureChild subtracts this layout's padding from the given specs; the layout then
            // wraps the content plus its padding where the specs allow.
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            width = mContent.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            height = mContent.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        int edgeWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        // The header and footer get the full measured width and an unbounded height, so their
        // natural height is also the pull threshold.
        int edgeHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (mHeader != null) mHeader.getView().measure(edgeWidth, edgeHeight);
        if (mFooter != null) mFooter.getView().measure(edgeWidth, edgeHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mContent != null) {
            mContent.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + mContent.getMeasuredWidth(), getPaddingTop() + mContent.getMeasuredHeight());
        }
        // Header just above the top edge and footer just below the bottom edge; the spinner moves
        // them into view by translation.
        if (mHeader != null) {
            View header = mHeader.getView();
            // The header spans from minus its height to 0 and the footer starts at this layout's
            // bottom, so both stay outside the visible area until translated.
            header.layout(0, -header.getMeasuredHeight(), width, 0);
        }
        if (mFooter != null) {
            View footer = mFooter.getView();
            footer.layout(0, height, width, height + footer.getMeasuredHeight());
        }
    }

    private boolean canDrag(float dy) {
        // Also refuses while refreshing, loading or finishing, so a drag can't start during a job.
        if (mState != IDLE || mContent == null) return false;
        if (dy > 0) {
            // Direction -1 asks whether the content can still scroll up; pulling down counts only
            // once the content is at its top.
            return mHeader != null && !canScroll(mContent, -1);
        }
        // Pulling up needs load-more enabled and the content at its end. With no-more-data set the
        // drag still happens, but release slides back without loading.
        return mFooter != null && mEnableLoadMore && !canScroll(mContent, 1);
    }

    /**
     * Whether the view, or a shown view inside it (a list wrapped in a frame), can still scroll
     * that way.
     */
    private static boolean canScroll(View view, int direction) {
        // Recurses depth-first and stops at the first visible view that can still scroll, so one
        // scrollable list nested inside frames is enough to leave the gesture to the content.
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScroll(child, direction)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true once the finger has moved past the touch slop in a direction the content can't
     * scroll any further; the drag then starts from this point.
     */
    private boolean startDragIfNeeded(float y) {
        float dy = y - mDownY;
        // For example, with a slop of 8 and a down at y 100, a move to 110 starts the drag and
        // moves mDownY to 110, so the offset begins at 0 instead of jumping by the slop.
        if (!mDragging && Math.abs(dy) > mTouchSlop && canDrag(dy)) {
            mDragging = true;
            mPullDown = dy > 0;
            mDownY = y;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once this returns true, the children stop getting the gesture and the rest of it
                // goes to onTouchEvent.
                return startDragIfNeeded(ev.getY());
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                // Claims the gesture, so the remaining moves arrive here when no child took the
                // down event.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfNeeded(ev.getY())) {
                    // The offset is half the finger's travel: 130 px down from the drag start
                    // gives an offset of 65.
                    int spinner = (int) ((ev.getY() - mDownY) * DRAG_RATE);
                    // Clamping to the drag's side means moving back past the start leaves the
                    // offset at 0 rather than flipping to the other edge.
                    moveSpinner(mPullDown ? Math.max(0, spinner) : Math.min(0, spinner));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Moves the content with the finger and tells the header/footer whether letting go now would
     * start the job.
     */
    private void moveSpinner(int spinner) {
        setSpinner(spinner);
        if (spinner > 0) {
            // With a 60 px header, an offset of 65 reports release and an offset of 40 reports
            // pulling.
            mHeader.onStateChanged(spinner >= mHeader.getView().getHeight() ? STATE_RELEASE : STATE_PULLING);
        } else if (spinner < 0 && !mNoMoreData) {
            mFooter.onStateChanged(-spinner >= mFooter.getView().getHeight() ? STATE_RELEASE : STATE_PULLING);
        }
    }

    private void release() {
        // Uses the same threshold as moveSpinner, so the text shown at release matches what
        // happens.
        if (mSpinner > 0 && mSpinner >= mHeader.getView().getHeight()) {
            mState = REFRESHING;
            mHeader.onStateChanged(STATE_WORKING);
            // Slides to exactly the header's height, keeping the header in view while the listener
            // works.
            animateSpinner(mHeader.getView().getHeight());
            if (mRefreshListener != null) {
                mRefreshListener.onRefresh(this);
            }
        } else if (mSpinner < 0 && !mNoMoreData && -mSpinner >= mFooter.getView().getHeight()) {
            mState = LOADING;
            mFooter.onStateChanged(STATE_WORKING);
            animateSpinner(-mFooter.getView().getHeight());
            if (mLoadMoreListener != null) {
                mLoadMoreListener.onLoadMore(this);
            }
        } else {
            animateSpinner(0);
        }
    }

    private void setSpinner(int spinner) {
        mSpinner = spinner;
        // Every child, header and footer included, shares the offset; a header laid out at minus
        // 60 px with an offset of 60 sits at the top edge.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(spinner);
        }
    }

    /**
     * Slides to the given offset; reaching 0 puts the layout back at rest.
     */
    private void animateSpinner(final int target) {
        if (mAnimator != null) {
            // Stopping the earlier slide first keeps two animators from writing the offset at
            // once.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mSpinner, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSpinner((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator still calls onAnimationEnd after a cancel; this flag keeps a
                // replaced slide from resetting the states.
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Slides to the header or footer height leave the states alone; only arriving at 0
                // returns the layout to rest.
                if (mCancelled || target != 0) return;
                if (mState == FINISHING) {
                    // Only FINISHING needs resetting here; after a release below the threshold the
                    // state is already IDLE.
                    mState = IDLE;
                }
                mHeader.onStateChanged(STATE_NONE);
                mFooter.onStateChanged(mNoMoreData ? STATE_NO_MORE : STATE_NONE);
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            // end() jumps to the final value and runs the end callbacks, so a pending slide back
            // to 0 still restores the states.
            mAnimator.end();
        }
    }
}
