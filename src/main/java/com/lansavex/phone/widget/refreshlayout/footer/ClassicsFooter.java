package com.lansavex.phone.widget.refreshlayout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.widget.refreshlayout.api.RefreshFooter;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;

/**
 * Footer with a spinner and a line of text that follows the load-more state.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private TextView mTitleText;
    private ProgressBar mProgress;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.refresh_footer_height));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        addView(mProgress);
        mTitleText = new TextView(context);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitleText.setTextColor(getResources().getColor(R.color.refresh_text));
        mTitleText.setPadding(getResources().getDimensionPixelSize(R.dimen.refresh_text_padding), 0, 0, 0);
        addView(mTitleText);
        onStateChanged(RefreshLayout.STATE_NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(int state) {
        mProgress.setVisibility(state == RefreshLayout.STATE_WORKING ? VISIBLE : GONE);
        switch (state) {
            case RefreshLayout.STATE_RELEASE:
                mTitleText.setText(R.string.refresh_footer_release);
                break;
            case RefreshLayout.STATE_WORKING:
                mTitleText.setText(R.string.refresh_footer_loading);
                break;
            case RefreshLayout.STATE_SUCCESS:
                mTitleText.setText(R.string.refresh_footer_finish);
                break;
            case RefreshLayout.STATE_FAILED:
                mTitleText.setText(R.string.refresh_footer_failed);
                break;
            case RefreshLayout.STATE_NO_MORE:
                mTitleText.setText(R.string.refresh_footer_nothing);
                break;
            default:
                mTitleText.setText(R.string.refresh_footer_pulling);
                break;
        }
    }
}
