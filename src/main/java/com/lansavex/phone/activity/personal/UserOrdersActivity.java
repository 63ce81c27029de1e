/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh and load-more, and
 * handles the adapter's per-item actions to pay, delete or share an order. loadData(start) is the
 * one fetch path: start 0 replaces the list and resets the no-more-data state, while a non-zero
 * start appends the next page at the current item count. The EmptyLayout overlay switches between
 * loading, error and empty states on top of the list, and endRequest closes whichever refresh or
 * load-more animation is running. Delete and share post their own requests and feed the results
 * back into the adapter or into showShare.
 */
package com.lansavex.phone.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.adapter.OrderListAdapter;
import com.lansavex.phone.entity.OrderSummary;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.footer.ClassicsFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter calls payment, delete and share on this activity, passing the tapped OrderSummary.
 */
public class UserOrdersActivity extends BaseActivity implements OrderListAdapter.OnOrderItemListener
{
    private static final String TAG = UserOrdersActivity.class.getName();

    private SmartRefreshLayout mRefreshLayout;
    private EmptyLayout mEmptyLayout;
    private ListView mListView;
    private OrderListAdapter adapter;
    /**
     * Page size sent as the limit parameter; after two full pages of 8, the next load-more asks
     * for start 16.
     */
    private int limit = 8;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_myorders);
        initNavigatorBar("我的订单");
        mEmptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
        mEmptyLayout.setEmptyDrawable(R.drawable.icon_empty_orders);
        mEmptyLayout.setEmptyMessage("好东西要记得多捧场哦!");

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.mRefreshLayout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(RefreshLayout refreshlayout)
            {
                // Pull-to-refresh restarts from offset 0, which clears the adapter once a
                // successful response arrives.
                loadData(0);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout)
            {
                // When offline, the load-more footer is closed at once and no request is made.
                if (!Utils.isNetworkAvailable(UserOrdersActivity.this))
                {
                    endRequest(true);
                } else
                {
                    // The offset is the number of rows already shown, so pages chain on without a
                    // separate counter.
                    loadData(adapter.getCount());
                }
            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        adapter = new OrderListAdapter(this);
        adapter.setOnOrderItemListener(this);
        mListView.setAdapter(adapter);
        mEmptyLayout.showLoading();
        loadData(0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, and again each time the screen comes back to
        // the front, for example after returning from PaymentActivity, so the first page is
        // fetched again each of those times.
        loadData(0);
    }

    public void loadData(final int start)
    {

        // When offline, the loading overlay is shown first, and the network error replaces it
        // three seconds later through a Handler on the calling thread.
        if (!Utils.isNetworkAvailable(this))
        {
            mEmptyLayout.showLoading();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showErrorView("请检查您的网络是否开启");
                }
            }, 3000);
        } else
        {
            Map<String, String> params = new HashMap<>();
            params.put("start", String.valueOf(start));
            params.put("limit", String.valueOf(limit));
            OkHttpUtils.getInstance().post(this, UrlManager.orderList(), params, new BaseCallback<String>()
            {
                @Override
                public void onFailure(int code, Exception e)
                {
                    LogUtils.d(e.toString());
                    // Every HTTP-layer failure is shown as a timeout message, whatever its code.
                    showErrorView("请求超时");
                }

                @Override
                public void onSuccess(String responseString)
                {
                    try
                    {
                        LogUtils.d(responseString);
                        // The overlay is hidden and the animations are closed before the body is
                        // parsed, so an exception in parsing leaves the list visible instead of
                        // the loading view.
                        mEmptyLayout.hide();
                        endRequest(true);
                        JSONObject response = JSON.parseObject(responseString);
                        // Code 0 means success; any other code puts the server's msg into the
                        // error overlay.
                        int code = response.getIntValue("code");
                        String msg = response.getString("msg");
                        if (code == 0)
                        {
                            // Clearing only here keeps the old rows on screen until the first page
                            // actually arrives. setNoMoreData(false) re-enables load-more after an
                            // earlier end of list.
                            if (start == 0)
                            {
                                adapter.clear();
                                mRefreshLayout.setNoMoreData(false);
                            }
                            // The data field is read as a string and parsed again, and orderlist
                            // is then mapped to OrderSummary objects with fastjson.
                            JSONObject dataJsonObject = JSON.parseObject(response.getString("data"));
                            JSONArray orderlist = dataJsonObject.getJSONArray("orderlist");
                            if (orderlist != null && orderlist.size() > 0)
                            {
                                List<OrderSummary> summaryList = JSON.parseArray(orderlist.toJSONString(), OrderSummary.class);
                                adapter.add(summaryList);
                            } else
                            {
                                // A missing or empty page marks the end of the list, so the footer
                                // reports no more data until a refresh resets it.
                                mRefreshLayout.finishLoadMoreWithNoMoreData();
                            }
                            // The empty overlay appears only when the adapter holds nothing after
                            // this page, for example when the first page has zero orders.
                            if (adapter.getCount() == 0)
                            {
                                mEmptyLayout.showEmpty();
                            }
                        } else
                        {
                            showErrorView(msg);
                        }
                    } catch (Exception e)
                    {
                        LogUtils.e(e.toString());
                    }
                }
            });
        }


    }

    /**
     * 付款
     */
    @Override
    public void payment(OrderSummary summary)
    {
        // PaymentActivity receives the order number and amount as the extras orderNo and
        // orderMoney.
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("orderNo", summary.getOrderno());
        intent.putExtra("orderMoney", summary.getO_money());
        startActivity(intent);
    }

    /**
     * 删除
     */
    @Override
    public void delete(final OrderSummary summary)
    {
        // 弹出确认框
        SweetAlertDialog dialog = new SweetAlertDialog(this)
                .setContentText("确定删除订单吗？")
                .setCancelText("取消")
                .setConfirmText("删除")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog)
                    {
                        // The dialog is dismissed before the delete request starts. Cancelling or
                        // touching outside the dialog only closes it, because of the two setters
                        // below.
                        sweetAlertDialog.dismissWithAnimation();
                        deleteOrder(summary);
                    }
                });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 删除订单
     */
    private void deleteOrder(final OrderSummary summary)
    {
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        // The server identifies the order to delete by its orderno alone.
        params.put("orderno", summary.getOrderno());
        OkHttpUtils.getInstance().post(this, UrlManager.orderDel(), params, new BaseCallback<String>()
        {
            @Override
            public void onFailure(int code, Exception e)
            {
                dismissProgressDialog();
                toast("请求超时");
            }

            @Override
            public void onSuccess(String responseString)
            {
                dismissProgressDialog();
                try
                {
                    LogUtils.d(responseString);
                    JSONObject response = JSON.parseObject(responseString);
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    if (code == 0)
                    {
                        toast("删除成功");
                        // The row is removed locally instead of reloading the list. If that leaves
                        // the list empty, loadData(0) fetches the first page again, so any
                        // remaining orders or the empty overlay appear.
                        adapter.removeItem(summary);
                        if (adapter.getCount() == 0)
                        {
                            loadData(0);
                        }
                    } else
                    {
                        toast(msg);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    LogUtils.e(e.toString());
                }

            }
        });

    }

    /**
     * 订单分享
     */
    @Override
    public void share(final OrderSummary summary)
    {
        Map<String, String> params = new HashMap<>();
        // The share request sends the session key as UCODE together with the order number.
        params.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
        params.put("orderno", summary.getOrderno());
        OkHttpUtils.getInstance().post(this, UrlManager.orderShare(), params, new BaseCallback<String>()
        {
            @Override
            public void onFailure(int code, Exception e)
            {
                // A failed share request is only logged; the user sees no message.
                LogUtils.d("onFailure== " + e);
            }

            @Override
            public void onSuccess(String obj)
            {
                LogUtils.d("share onSuccess== " + obj);
                JSONObject jsonObject = JSON.parseObject(obj);
                int code = jsonObject.getIntValue("code");
                String msg = jsonObject.getString("msg");
                // code是整形类型,0代表成功
                if (code == 0)
                {
                    // On code 0, the data object supplies the share fields, which are passed to
                    // showShare in the order title, name, icon URL, share URL, notify URL, share
                    // key.
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    String url = jsonData.getString("shareUrl");
                    String imgUrl = jsonData.getString("iconUrl");
                    String successNotifyUrl = jsonData.getString("successNotifyUrl");
                    String shareKey = jsonData.getString("shareKey");
                    String title = jsonData.getString("title");
                    String name = jsonData.getString("name");
                    showShare(title, name, imgUrl, url, successNotifyUrl, shareKey);
                } else
                {
                    toast(msg);
                }
            }
        });

    }

    private void showErrorView(String errorMsg)
    {
        // Used by the offline, failure and server-error paths. It also closes any running refresh
        // animation, so no spinner stays on screen behind the error.
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
        endRequest(true);
    }

    public void endRequest(boolean result)
    {
        // Both finish methods are called because either the header or the footer may be active;
        // every call site here passes true.
        mRefreshLayout.finishRefresh(result);
        mRefreshLayout.finishLoadMore(result);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels requests by the same first argument, this, that loadData, deleteOrder and share
        // pass to post.
        OkHttpUtils.getInstance().cancel(this);
    }
}
