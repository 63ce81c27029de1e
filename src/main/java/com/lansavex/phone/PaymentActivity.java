/*
 * Runs a payment screen that takes an order number, amount and type from saved state or from the
 * launching intent's extras. When there is no order number, it adds two PayTypeFragment instances,
 * one for AliPay and one for WXPay, and shows a help icon that opens ProtocolActivity. showLoading
 * and dismissLoading share the dialog, animation and image fields, so a dialog built once is
 * reused until it is dismissed. View lookups go through a per-id cache, and the order fields are
 * written back on save so that a recreated activity restores them instead of reading the intent
 * again.
 */
package com.lansavex.phone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lansavex.phone.payment.PayType;
import com.lansavex.phone.payment.PayTypeFragment;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PaymentActivity extends FragmentActivity {

    /**
     * An empty orderNo means there is no order, and it selects the pay-type picker branch in
     * onCreate. orderType falls back to "1" both here and in every read in onCreate.
     */
    private String orderNo = "";
    private String orderMoney = "";
    private String orderType = "1";
    private Dialog loadingDialog;
    private Animation loadingAnimation;
    private ImageView loadingImage;
    /**
     * These tags name the two fragments so that onCreate can find existing ones and not add them
     * twice.
     */
    private static String aliyTag = "AliyFragment";
    private static String wxTag = "WXFragment";
    /**
     * The cache is created on first lookup. A lookup that returns null is stored as null, so a
     * later call for that id misses the cache and calls findViewById again.
     */
    private HashMap<Integer, View> viewCache;

    static {
        new ConstructorMarker(null);
        PaymentActivity.class.getName();
        aliyTag = "AliyFragment";
        wxTag = "WXFragment";
    }

    // Fragment manager is resolved lazily on first access
    private final Lazy<FragmentManager> fragmentManagerLazy = LazyKt.lazy(new Function0<FragmentManager>() {
        @Override
        public FragmentManager invoke() {
            return getSupportFragmentManager();
        }
    });

    private final FragmentManager getFm() {
        return fragmentManagerLazy.getValue();
    }


    public View _$_findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(Integer.valueOf(id));
        if (view == null)
        {
            view = findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public final void dismissLoading()
    {
        // The dialog is dismissed and cleared only while it is showing and the activity is alive.
        // If not, the reference is kept, and showLoading reuses it instead of building a new one.
        if ((loadingDialog != null) && (loadingDialog.isShowing()) && (!isDestroyed()))
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // The animation is cancelled whatever the dialog state was, so the next showLoading loads
        // a fresh one.
        if (loadingAnimation != null)
        {
            loadingAnimation.cancel();
            loadingAnimation = null;
        }
    }

    public final void showLoading()
    {
        // The dialog, its view and the image reference are built only when no dialog exists. This
        // covers the first call and any call after a successful dismissLoading.
        if (loadingDialog == null)
        {
            loadingDialog = new Dialog(this, R.style.loading_dialog);
            View view = LayoutInflater.from(this).inflate(R.layout.pdialog_loading_layout, null);
            loadingImage = ((ImageView)view.findViewById(R.id.imageViewLoading));
            loadingDialog.setContentView(view);
            Window window = loadingDialog.getWindow();
            // CENTER places the loading dialog in the middle of the window.
            window.getAttributes().gravity = Gravity.CENTER;
        }
        // A second call while the dialog is showing does nothing, so the animation is never
        // restarted or stacked.
        if (!loadingDialog.isShowing())
        {
            if (loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loading);
            }
            loadingDialog.show();
            if (loadingImage != null) {
                loadingImage.startAnimation(loadingAnimation);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Saved state wins over the intent, so after recreation the values from
        // onSaveInstanceState are used, not the original extras. The fields are set before
        // super.onCreate.
        if (savedInstanceState!=null){
            orderNo = savedInstanceState.getString(Constant.KEY_ORDER_NO,"");
            orderMoney = savedInstanceState.getString(Constant.KEY_ORDER_MONEY,"");
            orderType = savedInstanceState.getString(Constant.KEY_ORDER_TYPE,"1");
        }else{
            Intent intent =getIntent();
            if(intent!=null){
                Bundle bundle = intent.getExtras();
                if(bundle!=null){
                    orderNo = bundle.getString(Constant.KEY_ORDER_NO, "");
                    orderMoney = bundle.getString(Constant.KEY_ORDER_MONEY, "");
                    orderType = bundle.getString(Constant.KEY_ORDER_TYPE, "1");
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        LinearLayout navigation_back = (LinearLayout)_$_findCachedViewById(R.id.navigation_back);
        h.a.a.c.a(navigation_back, new FinishOnClickListener());
        // Only an order with no number gets the pay-type pickers and the help icon. With an order
        // number, only the back button is wired.
        if ((orderNo == null) || (orderNo.equals("")))
        {
            // super.onCreate restores fragments after recreation, so the tag lookup prevents a
            // second copy from being added to the layout.
            if (getFm().findFragmentByTag(aliyTag) == null)
            {
                FragmentTransaction transaction = getFm().beginTransaction();
                Bundle arguments = new Bundle();
                // The "type" argument carries the PayType string, which is the only thing that
                // tells the two fragment instances apart.
                arguments.putString("type", PayType.AliPay.getType());
                transaction.a(R.id.alipayLayout, PayTypeFragment.newInstance(arguments), aliyTag);
                transaction.a();
            }
            if (getFm().findFragmentByTag(wxTag) == null)
            {
                FragmentTransaction transaction = getFm().beginTransaction();
                Bundle arguments = new Bundle();
                arguments.putString("type", PayType.WXPay.getType());
                transaction.a(R.id.wxpayLayout, PayTypeFragment.newInstance(arguments), wxTag);
                transaction.a();
            }
            LinearLayout right_layout = (LinearLayout)_$_findCachedViewById(R.id.right_layout);

            // The right-hand layout is made visible only in this branch. Otherwise it keeps
            // whatever visibility the layout file gives it.
            right_layout.setVisibility(View.VISIBLE);
            ImageView right_icon = (ImageView)_$_findCachedViewById(R.id.right_icon);
            h.a.a.d.a(right_icon, R.drawable.btn_paynopass_desc_bg);

            h.a.a.c.a(right_layout, new PaymentHelpClickListener());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the restored values fall back to
        // their defaults.
        outState.putString(Constant.KEY_ORDER_NO, orderNo);
        outState.putString(Constant.KEY_ORDER_MONEY, orderMoney);
        outState.putString(Constant.KEY_ORDER_TYPE, orderType);
    }

    /**
     * A Kotlin Function1 must return a Unit, so the listener returns Unit.INSTANCE after finishing
     * the activity.
     */
    class FinishOnClickListener implements Function1<View, Unit> {

        @Override
        public Unit invoke(View view) {
            finish();
            return Unit.INSTANCE;
        }
    }
    class PaymentHelpClickListener implements Function1<View, Unit> {
        @Override
        public Unit invoke(View view) {
            // The pairs hold a url to an HTML page bundled in the app's assets and a title string,
            // both keyed for ProtocolActivity.
            h.a.a.f.a.b(PaymentActivity.this,ProtocolActivity.class,new Pair[]{
                    TuplesKt.to("url","file:///android_asset/payment.html"),TuplesKt.to("title","小额免密支付说明")
            });
            return Unit.INSTANCE;
        }
    }

    /**
     * It is constructed only in the static initializer. The public constructor ignores its marker
     * argument and delegates to the private one.
     */
    public static final class ConstructorMarker
    {
        private ConstructorMarker() {}

        public ConstructorMarker(DefaultConstructorMarker marker) {
            this();
        }
    }
}
