/*
 * Overlay that switches among loading, error and empty child panels inflated from one layout,
 * showing at most one of them at a time. changeType makes the overlay visible, leaves only the
 * chosen panel visible and records the state in mEmptyType; hide() resets the state to 0 and takes
 * the whole overlay out of layout. The setters only relabel or restyle the error and empty panels,
 * so they can be called in any order, before or after a show call.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * Overlay over a list or page that shows one of three states: loading, error (message, picture and
 * an optional retry button) or empty (message, picture and an optional button); hide() removes it.
 */
public class EmptyLayout extends FrameLayout {

    /**
     * State codes returned by getEmptyType; 0 is left free to mean hidden.
     */
    public static final int TYPE_EMPTY = 1;
    public static final int TYPE_LOADING = 2;
    public static final int TYPE_ERROR = 3;

    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;
    private TextView mErrorMessageView;
    private TextView mEmptyMessageView;
    private ImageView mErrorImageView;
    private ImageView mEmptyImageView;
    private Button mErrorButton;
    private Button mEmptyButton;

    /**
     * Starts at 0, so getEmptyType reports 0 before any show or hide call, whatever the inflated
     * layout displays.
     */
    private int mEmptyType;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are inflated straight into this FrameLayout, so the ids below are found among
        // them.
        inflate(context, R.layout.widget_empty_layout, this);
        mLoadingView = findViewById(R.id.empty_loading_view);
        mErrorView = findViewById(R.id.empty_error_view);
        mEmptyView = findViewById(R.id.empty_empty_view);
        mErrorMessageView = (TextView) findViewById(R.id.empty_error_message);
        mEmptyMessageView = (TextView) findViewById(R.id.empty_empty_message);
        mErrorImageView = (ImageView) findViewById(R.id.empty_error_image);
        mEmptyImageView = (ImageView) findViewById(R.id.empty_empty_image);
        mErrorButton = (Button) findViewById(R.id.empty_error_button);
        mEmptyButton = (Button) findViewById(R.id.empty_empty_button);
        // Touches on a shown state don't reach the content below.
        setClickable(true);
    }

    public void showLoading() {
        changeType(TYPE_LOADING);
    }

    public void showError() {
        changeType(TYPE_ERROR);
    }

    public void showEmpty() {
        changeType(TYPE_EMPTY);
    }

    public void hide() {
        mEmptyType = 0;
        // GONE rather than INVISIBLE, so the hidden overlay takes no space; the inner panels keep
        // their visibility until the next changeType sets them again.
        setVisibility(GONE);
    }

    /**
     * @return TYPE_LOADING, TYPE_ERROR or TYPE_EMPTY for the state shown, 0 when hidden
     */
    public int getEmptyType() {
        return mEmptyType;
    }

    /**
     * Example: changeType(TYPE_ERROR) shows the overlay and mErrorView and sets the loading and
     * empty panels to GONE.
     */
    private void changeType(int type) {
        mEmptyType = type;
        // Needed after hide(), which left the whole overlay GONE.
        setVisibility(VISIBLE);
        mLoadingView.setVisibility(type == TYPE_LOADING ? VISIBLE : GONE);
        mErrorView.setVisibility(type == TYPE_ERROR ? VISIBLE : GONE);
        mEmptyView.setVisibility(type == TYPE_EMPTY ? VISIBLE : GONE);
    }

    public void setErrorMessage(String message) {
        mErrorMessageView.setText(message);
    }

    public String getErrorMessage() {
        // Returns the text shown now, which is the layout's own text if setErrorMessage was never
        // called.
        return mErrorMessageView.getText().toString();
    }

    public void setEmptyMessage(String message) {
        mEmptyMessageView.setText(message);
    }

    public void setErrorDrawable(int resId) {
        mErrorImageView.setImageResource(resId);
    }

    public void setEmptyDrawable(int resId) {
        mEmptyImageView.setImageResource(resId);
    }

    /**
     * The button's visibility is separate from its panel's, so it stays as set across later show
     * calls.
     */
    public void setShowErrorButton(boolean show) {
        mErrorButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setErrorButtonClickListener(View.OnClickListener listener) {
        mErrorButton.setOnClickListener(listener);
    }

    public void setShowEmptyButton(boolean show) {
        mEmptyButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setEmptyButtonClickListener(View.OnClickListener listener) {
        mEmptyButton.setOnClickListener(listener);
    }

    public void setEmptyButtonText(String text) {
        mEmptyButton.setText(text);
    }

    public void setEmptyButtonTextColor(int color) {
        mEmptyButton.setTextColor(color);
    }

    public void setEmptyButtonBackgroundRes(int resId) {
        mEmptyButton.setBackgroundResource(resId);
    }

    /**
     * Sets a plain colour background, replacing any background the layout gave this overlay.
     */
    public void setNewBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
