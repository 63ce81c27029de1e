/*
 * Shows an about screen with the app version, the date the screen was opened, and rows that start
 * an update check, open the dialer with the listed number, or show a share dialog. On API 23 and
 * above, the update check waits for a storage permission request made through PermissionGen. The
 * library routes the system result from onRequestPermissionsResult to the annotated success or
 * fail method whose request code matches the one used in requestStoragePermission.
 */
package com.lansavex.phone.activity.personal;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.dialog.ShareQRDialog;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.util.udpate.UpdateApk;
import com.lansavex.phone.widget.supertextview.SuperTextView;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class UserAboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once in onCreate, so the refresh-time row shows the date the activity was created and
     * is not re-read when the screen comes back to the front.
     */
    String currenDate;
    private SuperTextView mVersionName;
    private SuperTextView mRefreshTime;
    private SuperTextView mUpdate;
    private LinearLayout shareLayout;
    private SuperTextView developer;
    private SuperTextView mAttachPhoneNum;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_about_us);
        currenDate = Utils.getCurrentDate();
        initView();
        // initView must run first, because loadData writes into mRefreshTime, which is only looked
        // up there.
        loadData();
    }


    private void initView() {
        initNavigatorBar("关于我们");

        mVersionName = (SuperTextView) findViewById(R.id.version_name);
        // For example, a version name of "1.2.0" is shown as "v1.2.0".
        mVersionName.setRightString("v" + Utils.getVersionName());

        mRefreshTime = (SuperTextView) findViewById(R.id.refresh_time);

        mUpdate = (SuperTextView) findViewById(R.id.update);
        mUpdate.setOnClickListener(this);

        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(this);

        developer = (SuperTextView) findViewById(R.id.developer);
        developer.setOnClickListener(this);

        mAttachPhoneNum = (SuperTextView) findViewById(R.id.attach_phone_num);
        mAttachPhoneNum.setOnClickListener(this);

    }

    private void loadData() {
        mRefreshTime.setRightString(currenDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update:
                // On API 23 and above, storage is a runtime permission, so the check only runs
                // from storagePermissionSuccess. Below 23, permissions are granted at install and
                // the check runs at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                } else {
                    UpdateApk updateApk = new UpdateApk(UserAboutUsActivity.this);
                    updateApk.checkVersion(true);
                }
                break;
            case R.id.attach_phone_num:
                // ACTION_DIAL only opens the dialer with the number from the row's right-hand text
                // filled in; it places no call, so no call permission is needed.
                startActivity(new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + mAttachPhoneNum.getRightString())));
                break;
            case R.id.share_layout:
                // The dialog closes on back or on a touch outside it.
                ShareQRDialog dilog = new ShareQRDialog(this, R.style.alert_dialog);
                dilog.setCancelable(true);
                dilog.setCanceledOnTouchOutside(true);
                dilog.show();
                break;
        }
    }

    /**
     * Also used as the annotation values below, which need a compile-time constant, so this stays
     * a final field with a literal initializer.
     */
    private final int PERMISSI_REQUESTCODE_STORAGE = 102;

    private void requestStoragePermission() {
        PermissionGen.with(this).addRequestCode(PERMISSI_REQUESTCODE_STORAGE)
                .permissions("android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE")
                .request();
    }

    /**
     * Called by PermissionGen once the request tagged 102 is granted; this is the only route to
     * the update check on API 23 and above.
     */
    @PermissionSuccess(requestCode = PERMISSI_REQUESTCODE_STORAGE)
    private void storagePermissionSuccess() {
        UpdateApk updateApk = new UpdateApk(UserAboutUsActivity.this);
        updateApk.checkVersion(true);
    }

    /**
     * On denial, only a toast asking for file read and write permission is shown, and no update
     * check runs.
     */
    @PermissionFail(requestCode = PERMISSI_REQUESTCODE_STORAGE)
    private void storagePermissionFail() {
        toast("请开启文件读写权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forwarding, PermissionGen never learns the result and neither annotated
        // method is called.
        PermissionGen.onRequestPermissionsResult(UserAboutUsActivity.this, requestCode, permissions, grantResults);
    }
}
