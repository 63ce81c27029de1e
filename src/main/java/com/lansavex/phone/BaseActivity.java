package com.lansavex.phone;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lansavex.phone.constant.PlatformShareConfig;
import com.lansavex.phone.dialog.PlatformShareDialog;
import com.lansavex.phone.util.ActivityManager;
import com.lansavex.phone.util.PlatformShareUtils;
import com.lansavex.phone.util.ToastUtil;

/**
 * Base of the app's screens. Each one is on util.ActivityManager's stack from onCreate to
 * onDestroy. initNavigatorBar binds the included header_layout; its back button and the system
 * back key both go through back(), which subclasses override to intercept leaving.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The header's title, set by initNavigatorBar.
     */
    protected TextView mTitle;

    /**
     * The header's back button, set by initNavigatorBar.
     */
    protected View mBackBtn;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getAppManager().addActivity(this);
    }

    /**
     * Called after setContentView with a layout that includes header_layout.
     */
    protected void initNavigatorBar(String title) {
        mTitle = findViewById(R.id.tv_title);
        mTitle.setText(title);
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * Leaves the screen.
     */
    public void back() {
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void toast(String msg) {
        ToastUtil.getInstance().showToast(msg);
    }

    /**
     * Shows the one loading dialog of this screen; a second call while it shows does nothing.
     */
    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The system status bar's height in px, 0 if the platform does not say.
     */
    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Opens the share sheet; the chosen target (WeChat friends or Moments) gets the web page url
     * with title, name as its text and the image at imgUrl.
     */
    public void showShare(final String title, final String name, final String imgUrl, final String url,
                          final String successNotifyUrl, final String shareKey) {
        final PlatformShareUtils shareUtils = new PlatformShareUtils(this);
        PlatformShareDialog dialog = new PlatformShareDialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setWechatOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareUtils.share(PlatformShareConfig.WechatShare, title, name, imgUrl, url, successNotifyUrl, shareKey);
            }
        });
        dialog.setWeMomentsOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareUtils.share(PlatformShareConfig.WechatMomentsShare, title, name, imgUrl, url, successNotifyUrl, shareKey);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        ActivityManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
