/*
 * Shows a share sheet pinned to the bottom of the screen at full display width, and forwards taps
 * on its two share entries to listeners set by the caller. The click handling itself shares
 * nothing and does not close the dialog on those taps. What happens is left to
 * wechatOnClickListener and weMomentsOnClickListener, which may be set before or after showing
 * because they are read at click time. Only the cancel entry or a touch outside closes the sheet.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansavex.phone.R;
import com.lansavex.phone.util.PlatformShareUtils;

public class PlatformShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Stored by each constructor so that onCreate can build PlatformShareUtils from it.
     */
    private Context mContext;
    private LinearLayout mWechatImg;
    private RelativeLayout mCancleText;
    private LinearLayout mFriendsCircleImg;
    private DialogInterface.OnClickListener wechatOnClickListener;
    private DialogInterface.OnClickListener weMomentsOnClickListener;
    PlatformShareUtils platformShareUtils;
    private String imgurl;
    private String title;
    private String description;
    private String url;
    private Dialog mDialog;


    public PlatformShareDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public PlatformShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected PlatformShareDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwin_platform_share);
        setCanceledOnTouchOutside(true);
        // A new PlatformShareUtils is made on each onCreate from the stored context.
        platformShareUtils = new PlatformShareUtils(mContext);
        initView();
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setWindowAnimations(R.style.PlatformShareDialog);
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager manager = window.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // The width comes from the default display's pixel width, so the sheet spans the screen,
        // e.g. 1080 px on a display 1080 px wide; the height wraps the content.
        int width = outMetrics.widthPixels;
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initView() {
        mWechatImg = (LinearLayout) findViewById(R.id.wechat_img);
        mFriendsCircleImg = (LinearLayout) findViewById(R.id.friends_circle_img);
        mCancleText = (RelativeLayout) findViewById(R.id.cancle_text);
        mWechatImg.setOnClickListener(this);
        mFriendsCircleImg.setOnClickListener(this);
        mCancleText.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat_img:
                // Listeners receive this dialog and -1, the value of
                // DialogInterface.BUTTON_POSITIVE. If no listener is set, the tap does nothing.
                if (wechatOnClickListener != null)
                    wechatOnClickListener.onClick(this, -1);
                break;
            case R.id.friends_circle_img:
                if (weMomentsOnClickListener != null)
                    weMomentsOnClickListener.onClick(PlatformShareDialog.this, -1);
                break;
            case R.id.cancle_text:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Inside a Dialog subclass, OnClickListener resolves to DialogInterface.OnClickListener,
     * matching the field type, not the View listener this class implements.
     */
    public void setWechatOnClickListener(OnClickListener onClickListener) {
        wechatOnClickListener = onClickListener;
    }

    public void setWeMomentsOnClickListener(OnClickListener onClicker) {
        weMomentsOnClickListener = onClicker;
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }
}
