/*
 * Settings screen with two actions: opening the password-change screen and logging out. Logging
 * out closes the screen, clears the stored skey through SharedPreferencesUtils, and posts a
 * TabEvent(0) on the EventBus for whichever listeners switch tabs.
 */
package com.lansavex.phone.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.widget.supertextview.SuperTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户设置页面
 */
public class UserSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult when opening UserModifyPwdActivity.
     */
    private static final int MODIFY_PWD_REQUEST=101;

    private TextView mLogoutBtn;
    private SuperTextView mModifyPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting_activity);
        initView();
    }

    private void initView() {
        initNavigatorBar("设置");

        mModifyPassword= (SuperTextView) findViewById(R.id.modify_password);
        mLogoutBtn= (TextView) findViewById(R.id.logout_btn);

        mModifyPassword.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.modify_password:
                startActivityForResult(new Intent(UserSettingActivity.this,UserModifyPwdActivity.class),MODIFY_PWD_REQUEST);
                break;
            case R.id.logout_btn:
                // finish only schedules the close, so the skey clearing and the event post after
                // it still run in this call.
                finish();
                SharedPreferencesUtils.getInstance().clearSkey();
                EventBus.getDefault().post(new TabEvent(0));
                break;
        }
    }

}
