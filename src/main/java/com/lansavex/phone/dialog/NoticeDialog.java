/*
 * Shows a centred, fixed-size message dialog with one button, and finishes the host Activity
 * whenever the dialog is dismissed. The tips and button text come from the constructor and replace
 * the layout's own text only when they are not empty.
 */
package com.lansavex.phone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansavex.phone.R;

public class NoticeDialog extends Dialog {

    /**
     * Held as an Activity rather than a Context because dismiss calls finish on it.
     */
    private Activity mContext;
    private TextView mTipsTv;
    private Button mBtn;
    private String mBtnStr;
    private String mTips;

    public NoticeDialog(@NonNull Activity context, String tips, String btnStr) {
        super(context, R.style.Dialog);
        this.mContext = context;
        mTips = tips;
        mBtnStr = btnStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_opendoor_fail);
        setCanceledOnTouchOutside(false);
        initView();
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_170dp);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_241dp);
        win.setAttributes(lp);
    }

    private void initView() {
        // With empty or null tips the tips_tv view is not looked up and keeps its layout text; the
        // same rule applies to the button label.
        if (!TextUtils.isEmpty(mTips)) {
            mTipsTv = (TextView) findViewById(R.id.tips_tv);
            mTipsTv.setText(mTips);
        }
        mBtn = (Button) findViewById(R.id.ok);
        if (!TextUtils.isEmpty(mBtnStr))
            mBtn.setText(mBtnStr);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs for every dismissal, including a back-key cancel, so closing the dialog also closes
        // the Activity.
        mContext.finish();
    }
}
