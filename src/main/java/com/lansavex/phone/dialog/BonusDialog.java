/*
 * Shows a fixed-size dialog at the top of the screen after a registration bonus is granted.
 * Touching outside does not close it. The close button simply dismisses it, and the detail button
 * dismisses it and then opens the bonus screen with the activity id given at construction.
 */
package com.lansavex.phone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lansavex.phone.R;
import com.lansavex.phone.activity.RegisterBonusActivity;

/**
 * 注册领取红包后弹出的dialog
 */

public class BonusDialog extends Dialog{
    /**
     * Kept as an Activity rather than a plain Context, so startActivity in the detail handler
     * needs no new-task flag.
     */
    private Activity mContext;
    private String mActivityId;

    public BonusDialog(@NonNull Activity context, String activityId) {
        super(context, R.style.Dialog);
        mContext = context;
        mActivityId = activityId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_register_bonus);
        setCanceledOnTouchOutside(false);
        initView();

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.TOP; // 顶部显示
        // Height and width come from dimension resources converted to whole pixels, replacing
        // whatever size the dialog theme gave the window.
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_476dp);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_254dp);
        win.setAttributes(lp);
    }

    private void initView() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.detail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                Intent intent = new Intent(mContext, RegisterBonusActivity.class);
                // The id travels under the key "intent_activity_id", so the receiving screen must
                // read that same key.
                intent.putExtra("intent_activity_id", mActivityId);
                mContext.startActivity(intent);
            }
        });
    }
}
