package com.lansavex.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * One recharge option (amount paid over amount credited). The single-choice grid marks the chosen
 * one by activating its item (the item_recharge frame, which is not Checkable); the activated state
 * reaches this view's background and texts.
 */
public class RechargeChoiceView extends FrameLayout {

    private TextView mPayMoneyTv;
    private TextView mCardMoneyTv;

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
}
