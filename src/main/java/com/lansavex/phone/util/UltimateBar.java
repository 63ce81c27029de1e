package com.lansavex.phone.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status-bar look of an activity, set up through a builder and put on the window by apply():
 * newTransparentBuilder() lays the content under a transparent status bar, newColorBuilder()
 * paints the bar in one colour above the content. Below API 19 apply() does nothing; on 19 and
 * 20 the bar can only be made translucent.
 */
public class UltimateBar {

    private final Activity mActivity;
    private final boolean mTransparent;
    private final int mStatusColor;

    private UltimateBar(Activity activity, boolean transparent, int statusColor) {
        mActivity = activity;
        mTransparent = transparent;
        mStatusColor = statusColor;
    }

    public static TransparentBuilder newTransparentBuilder() {
        return new TransparentBuilder();
    }

    public static ColorBuilder newColorBuilder() {
        return new ColorBuilder();
    }

    public void apply() {
        Window window = mActivity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (mTransparent) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(flags);
            window.setStatusBarColor(mTransparent ? Color.TRANSPARENT : mStatusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static class TransparentBuilder {
        public UltimateBar build(Activity activity) {
            return new UltimateBar(activity, true, Color.TRANSPARENT);
        }
    }

    public static class ColorBuilder {
        private int mStatusColor = Color.BLACK;

        public ColorBuilder statusColor(int color) {
            mStatusColor = color;
            return this;
        }

        public UltimateBar build(Activity activity) {
            return new UltimateBar(activity, false, mStatusColor);
        }
    }
}
