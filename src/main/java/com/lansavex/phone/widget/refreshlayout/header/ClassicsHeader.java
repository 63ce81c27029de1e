/*
 * Shows a progress spinner and a status line that change with the state reported by the refresh
 * layout. The protected constructor takes a minimum-height resource and a text table indexed by
 * STATE_* value. This lets a subclass reuse the view with its own height and texts, while the
 * public constructors pass the header's.
 */
package com.lansavex.phone.widget.refreshlayout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.widget.refreshlayout.api.RefreshHeader;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;

/**
 * Header with a spinner and a line of text that follows the refresh state.
 */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    /** The text of each RefreshLayout state, by its STATE_* value (pulling shows for none). */
    private static final int[] TEXTS = {R.string.refresh_header_pulling, R.string.refresh_header_pulling,
            R.string.refresh_header_release, R.string.refresh_header_refreshing, R.string.refresh_header_finish,
            R.string.refresh_header_failed, R.string.refresh_header_pulling};

    /**
     * Needs an entry for every state value passed to onStateChanged; a value outside the table
     * throws ArrayIndexOutOfBoundsException.
     */
    private final int[] mTexts;
    private TextView mTitleText;
    private ProgressBar mProgress;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, R.dimen.refresh_header_height, TEXTS);
    }

    protected ClassicsHeader(Context context, AttributeSet attrs, int heightRes, int[] texts) {
        super(context, attrs);
        mTexts = texts;
        setGravity(Gravity.CENTER);
        // The minimum height keeps the view at least this tall when measured, and that height is
        // the pull threshold the layout compares against.
        setMinimumHeight(getResources().getDimensionPixelSize(heightRes));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        addView(mProgress);
        mTitleText = new TextView(context);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitleText.setTextColor(getResources().getColor(R.color.refresh_text));
        mTitleText.setPadding(getResources().getDimensionPixelSize(R.dimen.refresh_text_padding), 0, 0, 0);
        addView(mTitleText);
        // Called last, after mTexts and both child views are set, to show the resting text.
        onStateChanged(RefreshLayout.STATE_NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(int state) {
        // The spinner shows only while working.
        mProgress.setVisibility(state == RefreshLayout.STATE_WORKING ? VISIBLE : GONE);
        mTitleText.setText(mTexts[state]);
    }
}
