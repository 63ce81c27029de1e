/*
 * Collects a phone number and asks the server what step comes next for it. The next-step button is
 * enabled only while the trimmed text passes the mobile-number check, and a click posts the
 * number. The reply's next-step value then picks a verification-code dialog or a password dialog
 * to open in its place. The origin value given at construction is handed unchanged to whichever
 * dialog opens, and a loading overlay shows while the check runs.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.CheckMobileHttpEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.RegexUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 *  输入手机号码
 */

public class InputPhoneNumDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private Button mNextStepBtn;
    private EditText mPhoneEt;

    /**
     * Origin of the login flow; it is not read here, only forwarded to the next dialog.
     */
    private int mFrom = 0;

    private ImageView mLoaddingIv;
    private AnimationDrawable mAnimation;
    private View mLoaddingLayout;

    private final String TAG = "InputPhoneNumDialog";

    public InputPhoneNumDialog(Context context, int from) {
        super(context, R.style.Dialog);
        mContext = context;

        mFrom = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_phone);
        setCanceledOnTouchOutside(false);
        initView();

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER; // 设置居中
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_height);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_width);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.mystyle);

        // Taken from the image view found in initView. A missing background makes this null, and
        // the loading helpers then skip the animation.
        mAnimation = (AnimationDrawable) mLoaddingIv.getBackground();

        // Delayed by 100 ms, so the keyboard is requested after onCreate returns and the window is
        // up.
        mNextStepBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(mContext);
            }
        }, 100);
    }

    private void initView() {
        mNextStepBtn = (Button) findViewById(R.id.next_step);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mLoaddingIv = (ImageView) findViewById(R.id.loadding_iv);
        mLoaddingLayout = findViewById(R.id.loadding_layout);

        findViewById(R.id.close_btn).setOnClickListener(this);
        mNextStepBtn.setOnClickListener(this);

        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same trim is applied on click, so surrounding spaces neither block the
                // button nor reach the server.
                if (RegexUtils.isMobilePhoneNumber(editable.toString().trim())){
                    mNextStepBtn.setEnabled(true);
                }else {
                    mNextStepBtn.setEnabled(false);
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
            case R.id.next_step:
                Log.v("devlog", "下一步");
                checkMobile(mPhoneEt.getText().toString().trim());
                break;
        }
    }

    private void showLoadding(){
        if (mAnimation != null && !mAnimation.isRunning()){
            mAnimation.start();
        }
        mLoaddingLayout.setVisibility(View.VISIBLE);
    }

    private void dismissLoadding(){
        if (mAnimation != null && mAnimation.isRunning()){
            mAnimation.stop();
        }
        mLoaddingLayout.setVisibility(View.GONE);
    }

    /**
     * Must be called after onCreate, since showLoadding uses the overlay view that initView looks
     * up.
     */
    public void checkMobile(final String phoneNum) {
        showLoadding();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);

        OkHttpUtils.getInstance().post(TAG, UrlManager.checkMobile(), params, new BaseCallback<CheckMobileHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                // On failure the dialog stays open with the overlay hidden, so the user can try
                // again.
                ToastUtil.getInstance().showToast(e.getMessage());
                dismissLoadding();
            }

            @Override
            public void onSuccess(CheckMobileHttpEntity s) {
                // Maps "incode" to a code dialog in set-password mode, "inpwd" to the password
                // dialog and "setpwd" to a code dialog in bind-password mode. Any other value
                // opens nothing.
                switch (s.data.nextstep){
                    case "incode":
                        new InputVerificationDialog(mContext, phoneNum, SetPwdDialog.TYPE_SET_PWD, mFrom).show();
                        break;
                    case "inpwd":
                        new InputPwdDialog(mContext, phoneNum, mFrom).show();
                        break;
                    case "setpwd":
                        new InputVerificationDialog(mContext, phoneNum, SetPwdDialog.TYPE_BIND_PWD, mFrom).show();
                        break;
                }
                // This dialog closes after each successful reply, whether or not a next dialog was
                // opened.
                dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A check still in flight is dropped, so its answer opens nothing once this dialog is closed.
        OkHttpUtils.getInstance().cancel(TAG);
    }
}
