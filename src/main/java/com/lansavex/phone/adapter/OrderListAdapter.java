/*
 * Binds order summaries to item_myorders rows. Each row shows the order time, a nested list of its
 * goods through OrderGoodsItemAdapter, the sku, discount and order amounts, and buttons whose
 * visibility and style follow the order's pay and share flags. Payment, share and delete taps go
 * to the OnOrderItemListener set by setOnOrderItemListener, and do nothing while none is set. The
 * detail button opens OrderDtlActivity, and the chat button calls JumpSobotUtil directly. Holders
 * cached in the view tag let recycled rows skip the view lookups.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.activity.OrderDtlActivity;
import com.lansavex.phone.entity.OrderSummary;
import com.lansavex.phone.util.JumpSobotUtil;
import com.lansavex.phone.widget.NoScrollListView;
import com.lansavex.phone.widget.supertextview.SuperTextView;

public class OrderListAdapter extends CommonAdapter<OrderSummary> {

    /**
     * Stays null until setOnOrderItemListener is called, and every click handler checks it before
     * calling.
     */
    private OnOrderItemListener onOrderListener;
    private static final String TAG = OrderListAdapter.class.getName();

    /**
     * Receives the summary of the row whose pay, delete or share button was tapped.
     */
    public interface OnOrderItemListener {
        void payment(OrderSummary data);
        void delete(OrderSummary data);
        void share(OrderSummary data);
    }

    public OrderListAdapter(Activity context) {
        super(context);
    }

    public void setOnOrderItemListener(OnOrderItemListener onOrderListener) {
        this.onOrderListener = onOrderListener;
    }

    /**
     * The annotation tells lint the method needs API level 23 (M).
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mTimeLabel = (TextView)convertView.findViewById(R.id.time_label);
            holder.mCompleteImgView = (ImageView)convertView.findViewById(R.id.complete_image);
            holder.mDeleteBtn = convertView.findViewById(R.id.delete_button);
            holder.mGoodsListView = (NoScrollListView)convertView.findViewById(R.id.goodsListView);
            holder.mSkuMoneyLabel = (SuperTextView)convertView.findViewById(R.id.skumoney_label);
            holder.mCsMoneyLabel = (SuperTextView)convertView.findViewById(R.id.csmoney_label);
            holder.mOMoneyLabel = (SuperTextView)convertView.findViewById(R.id.omoney_label);

            holder.mPaymentBtn = (TextView)convertView.findViewById(R.id.pay_button);
            holder.mContainerBtn = convertView.findViewById(R.id.container_button);
            holder.mDetailBtn = (TextView)convertView.findViewById(R.id.detail_button);
            holder.mImBtn = (TextView)convertView.findViewById(R.id.im_button);
            holder.mShareBtn = (TextView)convertView.findViewById(R.id.share_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final OrderSummary summary = getItem(position);
        // 0：未支付，1：已支付
        final int ispay = summary.getIspay();
        // gopay -- 0：不可支付，1：立即支付
        final int gopay = summary.getGopay();
        // 0：已分享成功，1：分享，2：分享失败
        final int share = summary.getShare();

        holder.mTimeLabel.setText(summary.getO_addtime());
        // A new goods adapter is built on every bind, carrying this order's id so praise requests
        // from the nested rows name the right order.
        holder.mGoodsListView.setAdapter(new OrderGoodsItemAdapter(context, summary.getGoods(), summary.getOrderid()));
        holder.mSkuMoneyLabel.setRightString("¥" + summary.getSkumoney());
        // Sku and order totals get a ¥ prefix with no formatting, so 12.5 shows ¥12.5.
        holder.mOMoneyLabel.setRightString("¥" + summary.getO_money());

        String csmoney = summary.getCsmoney();
        // A null or empty csmoney, or any value at or below zero, hides the discount row; for
        // "2.5" the row shows -¥2.5. A non-numeric string makes Float.parseFloat throw
        // NumberFormatException.
        if(TextUtils.isEmpty(csmoney) || Float.parseFloat(csmoney) <= 0){
            holder.mCsMoneyLabel.setVisibility(View.GONE);
        }else {
            holder.mCsMoneyLabel.setVisibility(View.VISIBLE);
            holder.mCsMoneyLabel.setRightString("-¥" + summary.getCsmoney());
        }
        // Any ispay other than 0 is treated as completed.
        if (ispay == 0) { // 未支付
            holder.mCompleteImgView.setVisibility(View.GONE);
            holder.mDeleteBtn.setVisibility(View.GONE);
            holder.mContainerBtn.setVisibility(View.GONE);
            // Unpaid orders show only the pay button. gopay 1 gives it #FF2C2C text and makes it
            // clickable; gopay 0 greys it out and disables it.
            holder.mPaymentBtn.setVisibility(View.VISIBLE);
            if (gopay == 1) {
                holder.mPaymentBtn.setBackgroundResource(R.drawable.btn_order_pay_bg);
                holder.mPaymentBtn.setTextColor(Color.parseColor("#FF2C2C"));
                holder.mPaymentBtn.setClickable(true);
                holder.mPaymentBtn.setEnabled(true);
                // The listener is replaced on each bind, so a recycled button pays for the summary
                // now in its row.
                holder.mPaymentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onOrderListener != null) {
                            onOrderListener.payment(summary);
                        }
                    }
                });
            } else if(gopay == 0){
                holder.mPaymentBtn.setBackgroundResource(R.drawable.btn_order_delete_bg);
                holder.mPaymentBtn.setTextColor(Color.parseColor("#969696"));
                holder.mPaymentBtn.setClickable(false);
                holder.mPaymentBtn.setEnabled(false);
            }
        } else { // 交易完成
            holder.mCompleteImgView.setVisibility(View.VISIBLE);
            // Completed orders swap the pay button for the completion badge and the container
            // button.
            holder.mPaymentBtn.setVisibility(View.GONE);
            holder.mContainerBtn.setVisibility(View.VISIBLE);
            // Share 0 shows 已分享 and share 2 shows 分享, both grey and disabled. Only share 1 gets
            // the #FF2C2C clickable button that reports to the listener.
            if(share == 0 || share == 2){
                holder.mShareBtn.setText(share == 0 ?"已分享" :"分享");
                holder.mShareBtn.setTextColor(Color.parseColor("#969696"));
                holder.mShareBtn.setBackgroundResource(R.drawable.btn_order_delete_bg);
                holder.mShareBtn.setClickable(false);
                holder.mShareBtn.setEnabled(false);
            }else if(share == 1){
                holder.mShareBtn.setText("分享");
                holder.mShareBtn.setBackgroundResource(R.drawable.btn_order_pay_bg);
                holder.mShareBtn.setTextColor(Color.parseColor("#FF2C2C"));
                holder.mShareBtn.setClickable(true);
                holder.mShareBtn.setEnabled(true);
                holder.mShareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onOrderListener != null) {
                            onOrderListener.share(summary);
                        }
                    }
                });
            }

            // Delete is offered only for completed orders; unpaid ones hide it.
            holder.mDeleteBtn.setVisibility(View.VISIBLE);
            holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOrderListener != null) {
                        onOrderListener.delete(summary);
                    }
                }
            });
        }


        // The detail and chat buttons are wired for every order, whatever its pay state.
        holder.mDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 订单详情
                Intent intent = new Intent(context, OrderDtlActivity.class);
                // The detail screen receives the order number under the key "orderNo", and the
                // order id its praises send under "orderid".
                intent.putExtra("orderNo", summary.getOrderno());
                intent.putExtra("orderid", summary.getOrderid());
                context.startActivity(intent);
            }
        });

        holder.mImBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 联系客服
                JumpSobotUtil.jumpToSobot(context);
            }
        });

        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_myorders;
    }

    /**
     * Caches the row's views. mGoodsListView is typed as ListView, though a NoScrollListView is
     * stored in it.
     */
    private class ViewHolder {
        View mDeleteBtn;
        TextView mTimeLabel;
        ListView mGoodsListView;
        SuperTextView mSkuMoneyLabel;
        SuperTextView mCsMoneyLabel;
        SuperTextView mOMoneyLabel;
        View mContainerBtn;
        TextView mPaymentBtn;
        ImageView mCompleteImgView;
        TextView mDetailBtn;
        TextView mImBtn;
        TextView mShareBtn;
    }
}
