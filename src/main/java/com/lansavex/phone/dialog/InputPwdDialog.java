/*
 * Signs in a phone number that already has a password. The number passed in is displayed, and the
 * password field's text gates the login button. A login click posts the hashed password, stores
 * the returned session key and phone on success, then posts events chosen by the first-login data
 * and by where the flow started. The dialog also links back to the phone-number dialog, starts the
 * forgotten-password path that opens a verification dialog, and opens the protocol screen.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.ProtocolActivity;
import com.lansavex.phone.entity.BaseEntity;
import com.lansavex.phone.entity.LoginHttpEntity;
import com.lansavex.phone.eventobj.BonusEvent;
import com.lansavex.phone.eventobj.TabEvent;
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

import org.greenrobot.eventbus.EventBus;

/**
 *  输入密码
 */

public class InputPwdDialog extends Dialog implements View.OnClickListener{

    /**
     * Origin codes passed through the login flow. In this dialog only FROM_MY changes behaviour,
     * by picking a different tab event after login.
     */
    public static final int FROM_HOME = 0;
    public static final int FROM_MY = 1;
    public static final int FROM_CARD_BIND = 2;
    public static final int FROM_CARD_UNBIND = 3;
    public static final int FROM_DEFAULT = -1;

    private Context mContext;
    private Button mLoginBtn;
    private TextView mPhoneTv;
    private EditText mPwdEt;

    private String mPhoneNum;

    /**
     * Set from the constructor, and also forwarded when the user goes back to change the number.
     */
    private int mFrom = 0;

    private final String TAG = "InputPwdDialog";

    public InputPwdDialog(Context context, String phoneNum, int from) {
        super(context, R.style.Dialog);
        mContext = context;
        mPhoneNum = phoneNum;

        mFrom = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_pwd);
        setCanceledOnTouchOutside(false);
        initView();

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER; // 设置居中
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.login_dialog_height);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_width);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.mystyle);

        // A 400 ms delay lets the window finish showing before the keyboard is requested.
        mPwdEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(mContext);
            }
        }, 400);
    }

    private void initView() {
        mPwdEt = (EditText) findViewById(R.id.pwd_et);
        mLoginBtn = (Button) findViewById(R.id.login);
        mPhoneTv = (TextView) findViewById(R.id.phone);

        mLoginBtn.setOnClickListener(this);
        mPhoneTv.setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.protocol_layout).setOnClickListener(this);
        findViewById(R.id.forget_pwd).setOnClickListener(this);

        mPhoneTv.setText(mPhoneNum);

        mPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // canClick only decides whether the button is enabled. The stricter isPassword
                // check runs on click and shows the rule text when it fails.
                if (RegexUtils.canClick(editable.toString())){
                    mLoginBtn.setEnabled(true);
                }else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.phone:
                // The number cannot be edited here; tapping it reopens the phone-number dialog
                // with the same origin and closes this one.
                new InputPhoneNumDialog(mContext, mFrom).show();
                dismiss();
                break;
            case R.id.forget_pwd:
                forgetPwd(mPhoneNum);
                break;
            case R.id.login:
                if (RegexUtils.isPassword(mPwdEt.getText().toString().trim())){
                    login(mPhoneNum, mPwdEt.getText().toString().trim());
                }else {
                    ToastUtil.getInstance().showToast(mContext.getResources().getString(R.string.intput_pwd_rule));
                }
                break;
            case R.id.protocol_layout:
                mContext.startActivity(new Intent(mContext, ProtocolActivity.class));
                break;
        }
    }

    public void login(final String phoneNum, String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        // The trimmed password is hashed with Utils.MD5_small as typed, without the upper-casing
        // the card dialog applies.
        params.put("pwd", Utils.MD5_small(pwd));
        params.put("nextstep", "inpwd");

        OkHttpUtils.getInstance().post(TAG, UrlManager.login(), params, new BaseCallback<LoginHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                // On failure only a toast appears, and the dialog stays open for another try.
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(LoginHttpEntity s) {
                LogUtils.v("skey received");
                // The session key and phone are stored before the broadcast is sent and before any
                // event is posted.
                SharedPreferencesUtils.getInstance().setSkey(s.data.skey);
                SharedPreferencesUtils.getInstance().setPhone(phoneNum);
                mContext.sendBroadcast(new Intent("com.lansavex.phone"));

                MobclickAgent.onProfileSignIn("userID");
                dismiss();

                // Both conditions are needed. With firstLoginFlag true but an empty activity_id,
                // the else branch runs and picks the tab event from mFrom instead of posting a
                // bonus event.
                if (s.data.firstLoginFlag && !TextUtils.isEmpty(s.data.activity_id)){
                    EventBus.getDefault().post(new BonusEvent(s.data.activity_id));
                    EventBus.getDefault().post(new TabEvent(-1));
                }else {
                    // Example: a flow started from FROM_MY gives TabEvent(1), while FROM_HOME,
                    // FROM_CARD_BIND or any other origin gives TabEvent(-1).
                    if (mFrom == FROM_MY){
                        EventBus.getDefault().post(new TabEvent(1));
                    }else {
                        EventBus.getDefault().post(new TabEvent(-1));
                    }
                }

            }
        });
    }


    public void forgetPwd(final String phoneNum) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);

        // The reply body is not inspected; any success response moves on to the verification step.
        OkHttpUtils.getInstance().post(TAG, UrlManager.forgetPwd(), params, new BaseCallback<BaseEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(BaseEntity s) {
                // The verification dialog opens in change-password mode through a constructor that
                // takes no origin value.
                new InputVerificationDialog(mContext, mPhoneNum, SetPwdDialog.TYPE_CHANGE_PWD).show();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
