/*
 * Shows the user's points total and a paged history of points entries, with pull-to-refresh and
 * load-more, and reloads when the screen is restarted. loadData(start) drives both parts: each
 * response with code 0 sets the total, then replaces the list for start 0 or appends at the
 * current item count. The EmptyLayout overlay carries the loading, error and empty states, and
 * endRequest closes the refresh header and load-more footer after each result. Requests are posted
 * under TAG, which onDestroy uses to cancel them.
 */
package com.lansavex.phone.activity.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.UserPointsAdapter;
import com.lansavex.phone.entity.PointsLogHttpEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.footer.ClassicsFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;

import java.util.HashMap;
import java.util.Map;

public class UserPointsActivity extends BaseActivity
{
    private static final String TAG = UserPointsActivity.class.getName();

    private EmptyLayout mEmptyLayout;
    private SmartRefreshLayout mRefreshLayout;
    private ListView mListView;
    private UserPointsAdapter adapter;
    private TextView mTotalPoint;
    private TextView mPointBtn;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_points);
        initNavigatorBar("积分");
        initView();
    }

    private void initView()
    {
        mTotalPoint = (TextView) findViewById(R.id.points);
        mPointBtn = (TextView) findViewById(R.id.point_btn);

        // The label is eight characters long. The first two are sized 15dp and the remaining six,
        // the part in parentheses, are sized 13dp. Span ends are exclusive, so the ranges 0–2 and
        // 2–8 cover the whole string with no overlap.
        SpannableString styledText = new SpannableString("兑换(敬请期待)");
        styledText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.dimen_15dp)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.dimen_13dp)), 2, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPointBtn.setText(styledText);
        mEmptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
        mEmptyLayout.setEmptyMessage("您还没有积分记录!");
        mEmptyLayout.setNewBackgroundColor(Color.parseColor("#FFFFFF"));

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.mRefreshLayout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(RefreshLayout refreshlayout)
            {
                // Refresh restarts at offset 0; the list is cleared only when that response
                // succeeds.
                loadData(0);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout)
            {
                // When offline, load-more just closes the footer animation without making a
                // request.
                if (!Utils.isNetworkAvailable(UserPointsActivity.this))
                {
                    endRequest(true);
                } else
                {
                    // The offset equals the rows already shown, so with 12 per page the second
                    // load asks for start 12.
                    loadData(adapter.getCount());
                }
            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        adapter = new UserPointsAdapter(this);
        mListView.setAdapter(adapter);
        mEmptyLayout.showLoading();
        loadData(0);
    }

    @Override
    protected void onRestart()
    {
        // onRestart runs when the activity comes back from being stopped, not on first creation,
        // so this reload does not repeat the one in initView.
        super.onRestart();
        mEmptyLayout.showLoading();
        loadData(0);
    }

    private void loadData(final int start)
    {
        // 请求接口
        if (!Utils.isNetworkAvailable(this))
        {
            // When offline, the loading overlay stays for three seconds before the network error
            // replaces it.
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
            // Page size is fixed at 12 rows per request.
            params.put("limit", "12");
            // 获取某个用户的积分流水
            OkHttpUtils.getInstance().post(TAG, UrlManager.getPointLog(), params, new BaseCallback<PointsLogHttpEntity>()
            {

                @Override
                public void onFailure(int code, Exception e)
                {
                    endRequest(true);
                    // Every HTTP-layer failure is shown as a timeout message, whatever its code.
                    showErrorView("请求超时");
                }

                @Override
                public void onSuccess(PointsLogHttpEntity response)
                {
                    try
                    {
                        endRequest(true);
                        if (response.code == 0)
                        {

                            // The total is refreshed from every successful response, including
                            // load-more pages.
                            mTotalPoint.setText(response.data.upoint);
                            if (start == 0)
                            {
                                // Clearing only inside the success branch keeps the old rows
                                // visible until the new first page arrives. setNoMoreData(false)
                                // re-enables load-more after an earlier end of list.
                                adapter.clear();
                                mRefreshLayout.setNoMoreData(false);
                            }
                            if (response.data.plist != null && response.data.plist.size() > 0)
                            {
                                adapter.add(response.data.plist);
                            } else
                            {
                                // A missing or empty plist ends load-more until a refresh resets
                                // it.
                                mRefreshLayout.finishLoadMoreWithNoMoreData();
                            }

                            // 已经没有积分记录显示空页
                            if (adapter.getCount() == 0)
                            {
                                // showEmptyView replaces the empty message set in initView with
                                // its own text and image.
                                showEmptyView();
                            } else
                            {
                                // The overlay is hidden only once rows exist, so it keeps covering
                                // the list while the list is empty.
                                mEmptyLayout.hide();
                            }
                        } else
                        {
                            showErrorView(response.msg);
                        }
                    } catch (Exception e)
                    {
                        // A parse exception or a missing field is logged and leaves the overlay as
                        // it was.
                        e.printStackTrace();
                        LogUtils.e(e.toString());
                    }

                }
            });
        }

    }

    private void showErrorView(String errorMsg)
    {
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
        endRequest(true);
    }

    private void showEmptyView()
    {
        // The message and the drawable are both set right before showEmpty, so the empty state
        // shows this text and image.
        mEmptyLayout.setEmptyMessage("木有积分记录");
        mEmptyLayout.setEmptyDrawable(R.drawable.icon_empty_points);
        mEmptyLayout.showEmpty();
        endRequest(true);
    }

    public void endRequest(boolean result)
    {
        // Both finish methods are called because either the header or the footer may be active.
        mRefreshLayout.finishRefresh(result);
        mRefreshLayout.finishLoadMore(result);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels requests posted under TAG, the same first argument loadData passes to post.
        OkHttpUtils.getInstance().cancel(TAG);
    }
}
