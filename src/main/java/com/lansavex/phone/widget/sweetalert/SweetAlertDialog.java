/*
 * Builds a modal alert whose content comes from fields the setters fill in, while the views exist
 * only after onCreate, which Dialog runs on the first show. Each setter stores its value and calls
 * applyTexts or applyCustomView, which return early while the views are missing; onCreate then
 * applies everything stored, so setters work in either order around show(). onStart and
 * dismissWithAnimation run a scale-and-fade on the root view, with mDismissing keeping one
 * dismissal running at a time. Both buttons route through onClick.
 */
package com.lansavex.phone.widget.sweetalert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * Alert with an optional title, a message or custom view, a confirm button and a cancel button
 * (shown only when it has a text). A button without a listener just closes the dialog. Setters
 * may be called before or after show().
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

    private View mDialogView;
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private FrameLayout mCustomViewContainer;
    private Button mConfirmButton;
    private Button mCancelButton;

    private String mTitleText;
    private String mContentText;
    private String mConfirmText;
    private String mCancelText;
    private View mCustomView;
    private boolean mSingleButtonStyle;
    private boolean mDismissing;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context) {
        // The confirm text starts as the dialog_ok string, so a dialog given only a message still
        // has a labelled confirm button.
        super(context, R.style.alert_dialog);
        mConfirmText = context.getString(R.string.dialog_ok);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sweet_alert);
        mDialogView = findViewById(R.id.sweet_dialog_root);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mContentTextView = (TextView) findViewById(R.id.content_text);
        mCustomViewContainer = (FrameLayout) findViewById(R.id.custom_view_container);
        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        applyTexts();
        applyCustomView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each show begins fresh: any dismiss animation still running is cancelled and its
        // listener dropped, so its end cannot close the dialog just shown. The view then starts
        // transparent at 80% scale and grows to full size over 150 ms.
        mDismissing = false;
        mDialogView.animate().setListener(null).cancel();
        mDialogView.setAlpha(0f);
        mDialogView.setScaleX(0.8f);
        mDialogView.setScaleY(0.8f);
        mDialogView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150);
    }

    private void applyTexts() {
        if (mDialogView == null) return;
        mTitleTextView.setText(mTitleText);
        // The title hides on null or empty text, but the content hides only on null: an empty
        // content string still leaves its view visible.
        mTitleTextView.setVisibility(TextUtils.isEmpty(mTitleText) ? View.GONE : View.VISIBLE);
        mContentTextView.setText(mContentText);
        mContentTextView.setVisibility(mContentText == null ? View.GONE : View.VISIBLE);
        mConfirmButton.setText(mConfirmText);
        mCancelButton.setText(mCancelText);
        // Cancel shows only when it has a text and the single-button style is off; setting the
        // style hides it even after setCancelText.
        mCancelButton.setVisibility(mCancelText == null || mSingleButtonStyle ? View.GONE : View.VISIBLE);
        mConfirmButton.setBackgroundResource(mSingleButtonStyle
                ? R.drawable.sweet_btn_single : R.drawable.sweet_btn_confirm);
    }

    private void applyCustomView() {
        if (mDialogView == null || mCustomView == null) return;
        // A view can have only one parent, so it is detached from any earlier parent before being
        // added; the container is cleared so only the latest custom view remains.
        if (mCustomView.getParent() != null) {
            ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        mCustomViewContainer.removeAllViews();
        mCustomViewContainer.addView(mCustomView);
        mCustomViewContainer.setVisibility(View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleText = text;
        applyTexts();
        return this;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentText = text;
        applyTexts();
        return this;
    }

    public String getContentText() {
        return mContentText;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmText = text;
        applyTexts();
        return this;
    }

    public String getConfirmText() {
        return mConfirmText;
    }

    /**
     * A null text hides the cancel button.
     */
    public SweetAlertDialog setCancelText(String text) {
        mCancelText = text;
        applyTexts();
        return this;
    }

    public String getCancelText() {
        return mCancelText;
    }

    public SweetAlertDialog setCustomView(View view) {
        mCustomView = view;
        applyCustomView();
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * The single-button look: the cancel button is hidden and confirm spans the dialog.
     */
    public void setConfirmButtonStyle() {
        mSingleButtonStyle = true;
        applyTexts();
    }

    /**
     * Fades and shrinks the dialog, then dismisses it.
     */
    public void dismissWithAnimation() {
        // Before onCreate, or when the dialog is not showing, there is nothing to animate, so it
        // is dismissed at once.
        if (mDialogView == null || !isShowing()) {
            dismiss();
            return;
        }
        // A second call while the 120 ms fade is running, such as a double tap, returns here
        // instead of starting another animation.
        if (mDismissing) return;
        mDismissing = true;
        mDialogView.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(120)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed so it does not fire again at the end of a later
                        // animation of the same view.
                        mDialogView.animate().setListener(null);
                        dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmButton) {
            // A set listener replaces the default close, so it must call dismiss or
            // dismissWithAnimation itself if the dialog should go away.
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        } else if (v == mCancelButton) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        }
    }
}
