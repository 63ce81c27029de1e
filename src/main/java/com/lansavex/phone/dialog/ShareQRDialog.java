/*
 * Shows the user share QR layout as a dialog that closes on an outside touch, and writes a width
 * and height from two dimension resources into the window's layout params.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansavex.phone.R;

public class ShareQRDialog extends Dialog {

    private LinearLayout mDialogView;
    private Context mContext;

    public ShareQRDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public ShareQRDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected ShareQRDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_share_qr);
        setCanceledOnTouchOutside(true);
        initView();
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // getDimensionPixelOffset converts dimen_242dp and dimen_270dp to whole pixels for the
        // current screen density.
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_242dp);
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_270dp);
    }

    private void initView() {
        // Only dialogView is looked up; the rest of the layout is shown as inflated.
        mDialogView = (LinearLayout) findViewById(R.id.dialogView);

    }
}
