/*
 * Shows one of three fixed notes about presale reservation in a dialog with no title bar. The
 * dialog is centred, four fifths of the screen wide, and closes on its OK button or a tap outside.
 * The type given to the constructor is kept in mType, and initView uses it to pick the title and
 * text string resources. Any value other than 3 or 4, including 2, gets the disclaimer.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansavex.phone.R;

/**
 * 预订说明弹窗: type 2 shows the disclaimer, 3 how to pick up the goods, 4 what the cabinet
 * number is.
 */
public class ReserveRulesDialog extends Dialog {

    /**
     * No case label uses TYPE_DISCLAIMER; it reaches the disclaimer only through the default
     * branch, as any unknown type does.
     */
    public static final int TYPE_DISCLAIMER = 2;
    public static final int TYPE_PICKUP = 3;
    public static final int TYPE_CABINET_NO = 4;

    private Context mContext;
    private int mType;

    public ReserveRulesDialog(@NonNull Context context, int type) {
        super(context);
        mContext = context;
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android throws if a window feature is requested after content has been added, so this
        // must stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reserve_rules);
        setCanceledOnTouchOutside(true);
        // initView can only find its labels and button once setContentView has put the layout in
        // place.
        initView();
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is multiplied before dividing, so little is lost to integer division: 1080 px
        // gives 4320 / 5 = 864 px, and 1081 px gives 4324 / 5 = 864.
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        win.setAttributes(lp);
    }

    private void initView() {
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        TextView contentLabel = (TextView) findViewById(R.id.content_label);
        switch (mType) {
            case TYPE_PICKUP:
                titleLabel.setText(R.string.reserve_rules_pickup_title);
                contentLabel.setText(R.string.reserve_rules_pickup);
                break;
            case TYPE_CABINET_NO:
                titleLabel.setText(R.string.reserve_rules_cabinet_no_title);
                contentLabel.setText(R.string.reserve_rules_cabinet_no);
                break;
            default:
                titleLabel.setText(R.string.reserve_rules_disclaimer_title);
                contentLabel.setText(R.string.reserve_rules_disclaimer);
                break;
        }
        Button okBtn = (Button) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs the same path as a tap outside, so the caller sees no difference
                // between the two.
                dismiss();
            }
        });
    }
}
