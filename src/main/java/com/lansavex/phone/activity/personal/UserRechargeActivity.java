/*
 * Shows the wallet top-up screen, where the user picks a recharge amount from a grid and a payment
 * method from a radio group, then pays. onCreate wires the views, registers with EventBus and
 * calls loadData. loadData fetches the amount list into the grid's RechargeAdapter or shows an
 * error in the EmptyLayout. The recharge button calls rechargeCard, which hands the chosen card id
 * and pay type to PaymentUtils. A PayResultEvent posted on the EventBus then opens the success
 * screen, and onDestroy undoes the registration and cancels pending work.
 */
package com.lansavex.phone.activity.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.PaymentSuccessActivity;
import com.lansavex.phone.adapter.RechargeAdapter;
import com.lansavex.phone.entity.RechargeModel;
import com.lansavex.phone.eventobj.PayResultEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.PaymentUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The button is enabled only after both an amount and a payment method are chosen; nothing in this
 * class disables it again.
 */
public class UserRechargeActivity extends BaseActivity {
    private static final String TAG = UserRechargeActivity.class.getName();
    private PaymentUtils paymentUtils;
    private EmptyLayout mEmptyLayout;
    private GridView mGridView;
    private RadioGroup mRadioGroup;
    private Button mRechargeBtn;
    private RechargeAdapter adapter;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recharge);

        initNavigatorBar("钱包充值");

        // Registration must happen before any payment can start so payEventBus can receive the
        // result; onDestroy unregisters.
        EventBus.getDefault().register(this);

        paymentUtils=new PaymentUtils(this);

        mEmptyLayout= (EmptyLayout) findViewById(R.id.emptyLayout);
        // Retrying from the error view reruns the whole load, including the no-network delay.
        mEmptyLayout.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        mGridView= (GridView) findViewById(R.id.recharge_gridview);
        adapter=new RechargeAdapter(this);
        mGridView.setAdapter(adapter);
        // Single-choice mode lets the grid keep the selection that the click handler later reads
        // with getCheckedItemPosition.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mRadioGroup is assigned further down, but this only runs on a click after
                // onCreate has finished, so the field is set; getCheckedRadioButtonId returns -1
                // when nothing is checked.
                if(mRadioGroup.getCheckedRadioButtonId()>0) {
                    mRechargeBtn.setBackgroundResource(R.drawable.btn_recharge_bg);
                    mRechargeBtn.setTextColor(Color.WHITE);
                    mRechargeBtn.setClickable(true);
                    mRechargeBtn.setEnabled(true);
                }
            }
        });

        mRadioGroup= (RadioGroup) findViewById(R.id.recharge_radiogp);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This mirrors the grid listener: choosing a payment method enables the button
                // only if an amount is already checked.
                if(mGridView.getCheckedItemCount()>0){
                    mRechargeBtn.setBackgroundResource(R.drawable.btn_recharge_bg);
                    mRechargeBtn.setTextColor(Color.WHITE);
                    mRechargeBtn.setClickable(true);
                    mRechargeBtn.setEnabled(true);
                }
            }
        });

        mRechargeBtn= (Button) findViewById(R.id.recharge_btn);
        // The button starts disabled so it cannot be pressed before both choices exist.
        mRechargeBtn.setClickable(false);
        mRechargeBtn.setEnabled(false);
        mRechargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position= mGridView.getCheckedItemPosition();
                // The checked grid position indexes the adapter directly, so the grid and adapter
                // must hold the same list order.
                RechargeModel model=(RechargeModel) adapter.getItem(position);
                rechargeCard(model.getCardid());
            }
        });

        // The first load runs once the views and listeners are ready, because its callbacks update
        // the EmptyLayout and adapter.
        loadData();
    }

    /**
     * 加载充值项目数据列表
     */
    private void loadData() {
        // Without a network the loading view is shown for 3000 ms and then replaced by an error,
        // with no request made.
        if(!Utils.isNetworkAvailable(this)) {
            mEmptyLayout.showLoading();
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    showErrorView("请检查您的网络是否开启");
                }
            }, 3000);
        }
        else{
            mEmptyLayout.showLoading();
            // The request is tagged with this activity so that onDestroy can cancel it through
            // OkHttpUtils.
            OkHttpUtils.getInstance().get(this, UrlManager.rechargeCard(), null, new BaseCallback<String>() {
                @Override
                public void onFailure(int code, Exception e) {
                    showErrorView("请求超时");
                }

                @Override
                public void onSuccess(String responseString) {
                    try{
                        LogUtils.d(responseString);
                        JSONObject response= JSON.parseObject(responseString);
                        // The response is an object with code, msg and data; only code 0 is
                        // treated as success.
                        int code= response.getIntValue("code");
                        String msg=response.getString("msg");
                        if(code==0){
                            List<RechargeModel> dataList= JSON.parseArray(response.getString("data"),RechargeModel.class);
                            // The list is cleared before adding so a retry replaces the previous
                            // entries instead of appending.
                            adapter.clear();
                            adapter.add(dataList);
                            // A successful response with an empty data array still ends on the
                            // error view.
                            if(adapter.getCount()==0){
                                showErrorView("没有配置充值金额");
                            }else {
                                mEmptyLayout.hide();
                            }
                        }else{
                            // On a non-zero code the server's msg is shown as the error text.
                            showErrorView(msg);
                        }
                    }catch (Exception e){
                        // A parse failure is logged and shown as an error.
                        e.printStackTrace();
                        LogUtils.e(e.toString());
                        showErrorView("数据解析错误");
                    }
                }
            });
        }
    }

    /**
     * 发起充值
     * @param cardid
     */
    private void rechargeCard(String cardid) {
        Map<String,String> params=new HashMap<>();
        params.put("cardid",cardid);
        // The Alipay radio button sends paytype "1" through payByALi; any other checked button
        // sends "2" through payByWX, and both use the same check URL.
        if(mRadioGroup.getCheckedRadioButtonId()==R.id.alipay_radiobtn){
            params.put("paytype","1");
            paymentUtils.payByALi(UrlManager.rechargeCardCheck(),params);
        }else{
            params.put("paytype","2");
            paymentUtils.payByWX(UrlManager.rechargeCardCheck(),params);
        }
    }

    /**
     * 接收Order支付状态变更事件
     * @param payResultEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEventBus(PayResultEvent payResultEvent){
        // Any PayResultEvent counts as success here; its contents are not read before opening
        // PaymentSuccessActivity and closing this screen.
        startActivity(new Intent(UserRechargeActivity.this,PaymentSuccessActivity.class));
        finish();
    }

    /**
     * 错误提示视图
     * @param errorMsg
     */
    private void showErrorView(String errorMsg) {
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests tagged with this activity and the delayed offline error are cancelled,
        // so their callbacks do not touch views after destruction.
        OkHttpUtils.getInstance().cancel(this);
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        // paymentUtils is cancelled and then set to null, so nothing may call it after onDestroy.
        paymentUtils.cancel();
        paymentUtils=null;
    }
}
