/*
 * Shows one order's details and lets the user share it. onCreate binds the views and reads the
 * "title" and "orderNo" extras. Every onResume posts orderNo to the order-detail endpoint, and a
 * code-0 reply is handed to initData, which fills the labels, the share icon and the goods list.
 * initData stores the server's "share" flag as the icon's tag. Tapping the icon requests share
 * parameters for the same order and passes them to showShare. All requests use this activity as
 * their tag, so onDestroy can cancel them together.
 */
package com.lansavex.phone.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.OrderGoodsItemAdapter;
import com.lansavex.phone.entity.OrderGoodsEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.widget.NoScrollListView;
import com.lansavex.phone.widget.supertextview.SuperTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单详情界面
 */

public class OrderDtlActivity extends BaseActivity {
    private static final String TAG = OrderDtlActivity.class.getName();
    private NoScrollListView mListView;
    private OrderGoodsItemAdapter adapter;
    private TextView mPayLocationLabel;
    private TextView mPayTimeLabel;
    private TextView mPayTypeLabel;
    private TextView mPayPriceLabel;
    private SuperTextView mTotalPriceLabel;
    private ImageView mRedPacketsView;
    private TextView mTimeLabel;
    private SuperTextView mPointsLabel;
    private SuperTextView mRedPacketsLabel;
    private TextView mShareLabel;
    /**
     * Order number taken from the launching intent; both the detail request and the share request
     * send it as "orderno".
     */
    private String orderNo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_dtl);
        initNavigatorBar("订单详情");

        mRedPacketsView = (ImageView) findViewById(R.id.redpackets_view);
        // The tag read here is the share flag that initData stores on this view; until a detail
        // reply has stored it, a tap does nothing.
        mRedPacketsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //分享
                if (v.getTag() != null)
                    share(Integer.parseInt(v.getTag().toString()));
            }
        });
        mShareLabel = (TextView) findViewById(R.id.share_label);
        mTimeLabel = (TextView) findViewById(R.id.order_time_label);

        mListView = (NoScrollListView) findViewById(R.id.listview);
        // Starts with no rows; initData clears and refills the adapter on each successful load.
        adapter = new OrderGoodsItemAdapter(this, null, getIntent().getStringExtra("orderid"));
        mListView.setAdapter(adapter);

        mPayLocationLabel = (TextView) findViewById(R.id.order_location_label);
        mPayTimeLabel = (TextView) findViewById(R.id.pay_time_label);
        mPayTypeLabel = (TextView) findViewById(R.id.pay_type_label);
        mPayPriceLabel = (TextView) findViewById(R.id.pay_price_label);
        mTotalPriceLabel = (SuperTextView) findViewById(R.id.total_price);

        mRedPacketsLabel = (SuperTextView) findViewById(R.id.redpackets_price_label);
        mPointsLabel = (SuperTextView) findViewById(R.id.points_label);

        // This title is only shown until the first load, because initData overwrites the same
        // label with "o_addtime".
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
            mTimeLabel.setText(title);

        orderNo = getIntent().getStringExtra("orderNo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not just once in onCreate, so the page is fetched again
        // whenever the user comes back to it.
        loadData();
    }

    private void loadData() {
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("orderno", orderNo);
        LogUtils.d("orderno== " + orderNo);
        OkHttpUtils.getInstance().post(this, UrlManager.orderDetail(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                dismissProgressDialog();
                toast("请求超时");
            }

            @Override
            public void onSuccess(String responseString) {
                dismissProgressDialog();
                try {
                    LogUtils.d(responseString);
                    // Any parsing exception in this block, including one thrown inside initData,
                    // is only logged; the user sees no toast.
                    JSONObject response = JSON.parseObject(responseString);
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    if (code == 0) {
                        // "data" is read as a string and parsed a second time. If it is missing
                        // the result is null, and initData skips it.
                        JSONObject data = JSON.parseObject(response.getString("data"));
                        initData(data);
                    } else {
                        toast(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(e.toString());
                }
            }
        });
    }

    private void initData(JSONObject data) {
        if (data != null) {
            // fastjson's getIntValue yields 0 for a missing key, so a reply without "share" takes
            // the already-shared branch below. Only values other than 0 and 1 hide the icon.
            int share = data.getIntValue("share");
            if (share == 1) {
                mRedPacketsView.setImageResource(R.drawable.icon_order_share);
                mShareLabel.setVisibility(View.VISIBLE);
            } else if (share == 0) {//已经分享
                mRedPacketsView.setImageResource(R.drawable.icon_order_shared);
                mShareLabel.setVisibility(View.VISIBLE);
            } else {
                mRedPacketsView.setVisibility(View.INVISIBLE);
                mShareLabel.setVisibility(View.GONE);
            }
            mRedPacketsView.setTag(share);
            mTimeLabel.setText(data.getString("o_addtime"));
            mPayLocationLabel.setText(data.getString("buyAddress"));
            mPayTimeLabel.setText(data.getString("paytime"));
            mPayTypeLabel.setText(data.getString("paytype"));
            // An empty or missing amount is shown as "¥0.0" rather than "¥null".
            mPayPriceLabel.setText("\u00a5" + (TextUtils.isEmpty(data.getString("o_money")) ? "0.0" : data.getString("o_money")));
            mTotalPriceLabel.setRightString("\u00a5" + (TextUtils.isEmpty(data.getString("skumoney")) ? "0.0" : data.getString("skumoney")));

            String csmoney = data.getString("csmoney");
            // Shown only when the amount parses to a positive number: "2.5" gives "-¥2.5", while
            // "0" or "" hides the row. A non-numeric value throws, and the caller's catch handles
            // it.
            if (TextUtils.isEmpty(csmoney) || Float.parseFloat(csmoney) <= 0) {
                mRedPacketsLabel.setVisibility(View.GONE);
            } else {
                mRedPacketsLabel.setVisibility(View.VISIBLE);
                mRedPacketsLabel.setRightString("-" + "\u00a5" + csmoney);
            }

            String point = data.getString("point");
            // Same rule for points: "10" is shown as "+10", while empty, "0" or negative values
            // hide the row.
            if (TextUtils.isEmpty(point) || "0".equals(point) || Float.parseFloat(point) <= 0) {
                mPointsLabel.setVisibility(View.GONE);
            } else {
                mPointsLabel.setVisibility(View.VISIBLE);
                mPointsLabel.setRightString("+" + point);
            }
            // Clearing first keeps the list from growing with duplicate rows each time onResume
            // reloads.
            adapter.clear();
            JSONArray goods = data.getJSONArray("goods");
            if (goods != null && goods.size() > 0) {
                // The array is written back to JSON text and parsed into typed OrderGoodsEntity
                // objects for the adapter.
                List<OrderGoodsEntity> orderGoodsList = JSON.parseArray(goods.toJSONString(), OrderGoodsEntity.class);
                adapter.add(orderGoodsList);
            }
        }
    }


    /**
     * Does nothing when no order number was passed. Otherwise it sends the stored skey as "UCODE"
     * together with the order number.
     */
    private void share(int share) {
        if (!TextUtils.isEmpty(orderNo)) {
            Map<String, String> params = new HashMap<>();
            params.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
            params.put("orderno", orderNo);
            OkHttpUtils.getInstance().post(this, UrlManager.orderShare(), params, new BaseCallback<String>() {
                @Override
                public void onFailure(int code, Exception e) {
                    LogUtils.d("onFailure== " + e);
                }

                @Override
                public void onSuccess(String obj) {
                    LogUtils.d("onSuccess== " + obj);
                    JSONObject jsonObject = JSON.parseObject(obj);
                    int code = jsonObject.getIntValue("code");
                    String msg = jsonObject.getString("msg");
                    if (code == 0) {
                        // The reply's share URL, icon URL, success-notify URL, share key, title
                        // and name are all forwarded to showShare unchanged.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String url = data.getString("shareUrl");

                        String imgUrl = data.getString("iconUrl");
                        String successNotifyUrl = data.getString("successNotifyUrl");
                        String shareKey = data.getString("shareKey");
                        String title = data.getString("title");
                        String name = data.getString("name");
                        showShare(title, name, imgUrl, url, successNotifyUrl, shareKey);
                    } else {
                        ToastUtil.getInstance().showToast(msg);
                    }
                }

            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request posted with this activity as its tag, so late replies do not
        // update views after the activity is destroyed.
        OkHttpUtils.getInstance().cancel(this);
    }
}
