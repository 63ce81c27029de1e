/*
 * Lets a user bind a card by typing a card number and an 8-character password. Each edit to either
 * field re-runs the checks that enable the confirm button and show or hide the error text, and a
 * confirm click posts the cleaned number and hashed password to the bind endpoint. A loading
 * overlay with a frame animation shows while the request runs. A zero result code posts a tab
 * event and closes the dialog, while any other code or a failure leaves it open with a toast.
 * Stopping the dialog cancels the request through the same tag it was posted with.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.R;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.CleanableEditText;
import com.lansavex.phone.widget.HPEditText;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.MD5;

/**
 *  输入卡号和卡密码绑定卡片
 */

public class InputCardDialog extends Dialog implements View.OnClickListener{
    private Context mContext;

    private Button mConfirmBtn;
    private HPEditText mCardEt;
    private CleanableEditText mPwdEt;
    private TextView mErrorMsg;

    private ImageView mLoaddingIv;
    private AnimationDrawable mAnimation;
    private View mLoaddingLayout;

    private final String TAG = "InputCardDialog";

    public InputCardDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind_card);
        setCanceledOnTouchOutside(false);
        initView();

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER; // 设置居中
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.input_card_dialog_height);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_width);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.mystyle);

        // Read only after initView has found the image view. The cast expects the layout to give
        // it a frame-animation background, and a missing background leaves this null, which the
        // loading helpers check for.
        mAnimation = (AnimationDrawable) mLoaddingIv.getBackground();

        // Posted with a 100 ms delay, so the keyboard request runs after onCreate returns and the
        // window is shown rather than while it is still being built.
        mConfirmBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(mContext);
            }
        }, 100);
    }

    private void initView() {
        mConfirmBtn = (Button) findViewById(R.id.confirm_button);
        mCardEt = (HPEditText) findViewById(R.id.card_et);
        mPwdEt = (CleanableEditText) findViewById(R.id.pwd_et);
        mErrorMsg = (TextView) findViewById(R.id.errorMsg);
        mLoaddingIv = (ImageView) findViewById(R.id.loadding_iv);
        mLoaddingLayout = findViewById(R.id.loadding_layout);

        findViewById(R.id.close_btn).setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mCardEt.addTextChangedListener(textWatcher);
        mPwdEt.addTextChangedListener(textWatcher);

        // Tapping the field's drawable clears the password, and the text watcher then sees the
        // empty text and disables the confirm button.
        mPwdEt.setOnDrawableClickListener(new CleanableEditText.OnDrawableClickListener() {
            @Override
            public void onDrawableClick() {
                mPwdEt.setText("");
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.confirm_button:
                // The card text still holds its spaces here; bindCard strips them.
                bindCard(mCardEt.getText().toString(), mPwdEt.getText().toString());
                break;
            case R.id.close_btn:
                dismiss();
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

    private void bindCard(String cardNo, String pwd) {
        showLoadding();
        Map<String, String> params = new HashMap<>();
        // Spaces are removed, so a number typed as "1234 5678 9012" goes out as "123456789012".
        params.put("cardid", cardNo.replace(" ", ""));
        // The password is upper-cased before hashing, so "ab12cd34" and "AB12CD34" send the same
        // hash.
        params.put("cardpwd", MD5.md5(pwd.toUpperCase()));

        // The dialog instance is the request tag, matching cancel(this) in onStop.
        OkHttpUtils.getInstance().post(this, UrlManager.bindFamilyCard(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
                dismissLoadding();
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    dismissLoadding();
                    JSONObject response = JSON.parseObject(responseString);
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    // Only code 0 counts as bound. The body's msg is shown for any other code, and
                    // a body that fails to parse lands in the catch and toasts the exception
                    // message.
                    if(code == 0){
                        EventBus.getDefault().post(new TabEvent(2));
                        dismiss();
                    }else {
                        ToastUtil.getInstance().showToast(msg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtil.getInstance().showToast(e.getMessage());
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isCardValid = isCardValid();
            mConfirmBtn.setEnabled(isCardValid && isPwdValid());
            // The error shows whenever the card number is invalid, including when it is empty,
            // even if the edit that fired was in the password field.
            mErrorMsg.setVisibility(isCardValid? View.GONE : View.VISIBLE);
        }
    };

    private boolean isCardValid(){
        String str = mCardEt.getText().toString();

        if (!TextUtils.isEmpty(str)){
            str = str.replace(" ","");
        }

        // After stripping spaces, the number must be non-empty, pass Utils.isNumber and be exactly
        // 12 characters long, so an 11- or 13-digit entry fails.
        return !TextUtils.isEmpty(str) && Utils.isNumber(str) && str.length() == 12;
    }

    private boolean isPwdValid(){
        String str = mPwdEt.getText().toString();

        // Any 8 characters pass; there is no check on what they are.
        return !TextUtils.isEmpty(str) && str.length() == 8;
    }

    /**
     * Pending requests are cancelled and the loader is stopped when the dialog is dismissed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        OkHttpUtils.getInstance().cancel(this);
        dismissLoadding();
    }
}
