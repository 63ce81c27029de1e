/*
 * Lets a signed-in user change their password. Each of the two input fields has a clear icon that
 * appears only while the field holds text, and one shared toggle switches both fields between
 * masked and plain display. The activity is the click listener for every control, so onClick
 * routes by view id. The submit button validates the new password before modifyPwd posts both
 * values to the server, and a successful response ends the screen with RESULT_OK.
 */
package com.lansavex.phone.activity.personal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.XmgApplication;
import com.lansavex.phone.entity.CheckMobileHttpEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.RegexUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class UserModifyPwdActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "UserModifyPwdActivity";
    private EditText mOldPwdTxt, mNewPwdTxt;
    private ImageView mOldPwdImg, mNewPwdImg;
    private TextView mPwdShowOrHideTxt, mSureSubmitBtn;
    private ImageView mPwdShowOrNot;
    /**
     * Shared display state for both password fields. False means masked, which matches how the
     * fields start, and onClick flips it on each tap of the toggle icon.
     */
    private boolean isCanSee = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify_pwd);
        initView();
    }

    private void initView()
    {
        initNavigatorBar("修改密码");
        mOldPwdTxt = (EditText) findViewById(R.id.old_pwd_txt);
        // The watcher reads the mOldPwdImg field when text changes, not when the watcher is
        // registered, so it sees the ImageView assigned a few lines below.
        mOldPwdTxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String content = s.toString();
                int length = content.length();
                // An empty field hides its clear icon with GONE so the icon takes no space; any
                // text, even of length 1, shows it.
                if (length == 0)
                {
                    mOldPwdImg.setVisibility(View.GONE);
                } else
                {
                    mOldPwdImg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        mOldPwdImg = (ImageView) findViewById(R.id.old_pwd_img);
        mOldPwdImg.setOnClickListener(this);

        mNewPwdTxt = (EditText) findViewById(R.id.new_pwd_txt);
        mNewPwdTxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same rule as the old-password field: the clear icon tracks whether the
                // new-password field is empty.
                int length = s.toString().length();
                if (length == 0)
                {
                    mNewPwdImg.setVisibility(View.GONE);
                } else
                {
                    mNewPwdImg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        mNewPwdImg = (ImageView) findViewById(R.id.new_pwd_img);
        mNewPwdImg.setOnClickListener(this);

        mPwdShowOrNot = (ImageView) findViewById(R.id.pwd_show_or_not);
        mPwdShowOrNot.setOnClickListener(this);

        mSureSubmitBtn = (TextView) findViewById(R.id.sure_submit_btn);
        mSureSubmitBtn.setOnClickListener(this);

        mPwdShowOrHideTxt = (TextView) findViewById(R.id.show_or_hide_txt);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // 清空旧密码
            case R.id.old_pwd_img:
                // Setting empty text fires this field's watcher, which then hides the clear icon.
                mOldPwdTxt.setText("");
                break;
            // 清空新密码
            case R.id.new_pwd_img:
                mNewPwdTxt.setText("");
                break;
            // 密码框是否可见
            case R.id.pwd_show_or_not:
                // Both fields always switch together. When they are plain (isCanSee true), they go
                // back to PasswordTransformationMethod and the icon shows the "show" image, ready
                // for the next tap to reveal them again.
                if (isCanSee)
                {
                    mOldPwdTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNewPwdTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    mPwdShowOrNot.setImageResource(R.drawable.personal_pwd_show);
                    isCanSee = false;
                } else
                {
                    // HideReturnsTransformationMethod displays the characters as typed, so both
                    // passwords become readable and the icon switches to the "hide" image.
                    mOldPwdTxt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNewPwdTxt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    mPwdShowOrNot.setImageResource(R.drawable.personal_pwd_hide);
                    isCanSee = true;
                }

                break;
            case R.id.sure_submit_btn:
                // The checks run in order and stop at the first failure: an empty new password,
                // then a new password equal to the old one, then the RegexUtils.isPassword rule.
                // Only a value that passes all three reaches modifyPwd; for example, old "abc123"
                // and new "abc123" stop at the second check and nothing is sent.
                if (TextUtils.isEmpty(mNewPwdTxt.getText().toString()))
                {
                    ToastUtil.getInstance().showToast("新密码不能为空");
                } else if (mOldPwdTxt.getText().toString().equals(mNewPwdTxt.getText().toString()))
                {
                    ToastUtil.getInstance().showToast("新密码与原密码不能相同");
                    return;
                } else
                {
                    if (RegexUtils.isPassword(mNewPwdTxt.getText().toString()))
                    {
                        modifyPwd(mOldPwdTxt.getText().toString(), mNewPwdTxt.getText().toString());
                    } else
                    {
                        // The rule message is read from the application's string resources through
                        // XmgApplication.
                        ToastUtil.getInstance().showToast(XmgApplication.getApplication().getResources().getString(R.string.intput_pwd_rule_new));
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * 修改密码
     */
    public void modifyPwd(String oldpwd, String newpwd)
    {
        // The progress dialog stays up until one of the callbacks below dismisses it, and both
        // callback paths do that before showing their toast.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        // UCODE carries the key stored by SharedPreferencesUtils. Both passwords pass through
        // Utils.MD5_small before being put into the request parameters.
        params.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
        params.put("oldpwd", Utils.MD5_small(oldpwd));
        params.put("newpwd", Utils.MD5_small(newpwd));
        OkHttpUtils.getInstance().post(TAG, UrlManager.modifyPwd(), params, new BaseCallback<CheckMobileHttpEntity>()
        {
            @Override
            public void onFailure(int code, Exception e)
            {
                LogUtils.d("onFailure== code== " + code + "exception== " + e);
                UserModifyPwdActivity.this.dismissProgressDialog();
                // The failure toast shows the exception's own message.
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(CheckMobileHttpEntity obj)
            {
                LogUtils.d("onSuccess == " + obj.toString());
                UserModifyPwdActivity.this.dismissProgressDialog();
                // The toast shows the msg returned by the server; setResult(RESULT_OK) followed by
                // finish then hands control back to the screen that opened this one.
                ToastUtil.getInstance().showToast(obj.getMsg());
                UserModifyPwdActivity.this.setResult(RESULT_OK);
                UserModifyPwdActivity.this.finish();
            }
        });

    }
}
