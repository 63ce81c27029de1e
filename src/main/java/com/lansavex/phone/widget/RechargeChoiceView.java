package com.lansavex.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * One recharge option (amount paid over amount credited) that a single-choice grid can check;
 * the checked state reaches its background and texts as the checked drawable state.
 */
public class RechargeChoiceView extends FrameLayout implements Checkable {

    private static final int[] CHECK_STATE = new int[]{android.R.attr.state_checked};

    private TextView mPayMoneyTv;
    private TextView mCardMoneyTv;
    private boolean mChecked;

    public RechargeChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_recharge_choice, this);
        mPayMoneyTv = (TextView) findViewById(R.id.pay_money_tv);
        mCardMoneyTv = (TextView) findViewById(R.id.card_money_tv);
    }

    public void setPayMoneyTextView(String text) {
        mPayMoneyTv.setText(text);
    }

    public void setCartMoneyTextView(String text) {
        mCardMoneyTv.setText(text);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(states, CHECK_STATE);
        }
        return states;
    }
}
