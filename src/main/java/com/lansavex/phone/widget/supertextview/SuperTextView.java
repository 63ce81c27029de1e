/*
 * Builds a horizontal, vertically centred row from three child views created in the constructor: a
 * weighted left text, a right text and a right icon. The constructor reads every sLeft / sRight
 * attribute once, applies it, and adds the views in that fixed order, so the icon always sits
 * after the right text. The public setters and listener methods touch only the right-hand views
 * and return the row itself, so calls can be chained.
 */
package com.lansavex.phone.widget.supertextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * A settings-style row: a text on the left, and on the right a text and an optional icon, each
 * with its own click listener. Texts, colours and the icon come from the sLeft / sRight attributes.
 */
public class SuperTextView extends LinearLayout {

    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mRightImageView;

    public interface OnRightTvClickListener {
        void onClickListener();
    }

    public interface OnRightImageViewClickListener {
        void onClickListener(ImageView imageView);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The attribute array is read completely and recycled before any child view is built; the
        // colours fall back to the super_text_left and super_text_right resources when their
        // attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView);
        String leftText = typedArray.getString(R.styleable.SuperTextView_sLeftTextString);
        String rightText = typedArray.getString(R.styleable.SuperTextView_sRightTextString);
        int leftColor = typedArray.getColor(R.styleable.SuperTextView_sLeftTextColor,
                getResources().getColor(R.color.super_text_left));
        int rightColor = typedArray.getColor(R.styleable.SuperTextView_sRightTextColor,
                getResources().getColor(R.color.super_text_right));
        // A resource id of 0 means no sRightIconRes was given, which later decides whether the
        // icon is shown at all.
        int rightIcon = typedArray.getResourceId(R.styleable.SuperTextView_sRightIconRes, 0);
        typedArray.recycle();

        mLeftTextView = new TextView(context);
        mLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLeftTextView.setTextColor(leftColor);
        mLeftTextView.setText(leftText);
        // Width 0 with weight 1 gives the left text all the width the right-hand views leave over,
        // which pushes the right text and icon to the row's end.
        addView(mLeftTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRightTextView = new TextView(context);
        mRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRightTextView.setTextColor(rightColor);
        mRightTextView.setText(rightText);
        addView(mRightTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mRightImageView = new ImageView(context);
        int gap = getResources().getDimensionPixelSize(R.dimen.super_text_icon_gap);
        mRightImageView.setPadding(gap, 0, 0, 0);
        // Without an icon the view is GONE rather than just empty, so its left padding (the icon
        // gap) takes no room either.
        if (rightIcon != 0) {
            mRightImageView.setImageResource(rightIcon);
        } else {
            mRightImageView.setVisibility(GONE);
        }
        addView(mRightImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public SuperTextView setRightString(String rightString) {
        mRightTextView.setText(rightString);
        return this;
    }

    public String getRightString() {
        return mRightTextView.getText().toString();
    }

    public SuperTextView setRightTvClickListener(final OnRightTvClickListener listener) {
        mRightTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickListener();
            }
        });
        return this;
    }

    /**
     * The listener receives the icon view itself, so it can change the image in place.
     */
    public SuperTextView setRightImageViewClickListener(final OnRightImageViewClickListener listener) {
        mRightImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickListener(mRightImageView);
            }
        });
        return this;
    }
}
