/*
 * Builds one row per reserve order, with time, a nested goods list, status text, transaction id,
 * name, cabinet code and amount. The order's type picks which single action area is visible:
 * pay/cancel, a pickup hint, or pickup plus confirm-receipt. Clicks on those controls all come to
 * this adapter's onClick. It dispatches by view id, forwards cancel, pay and receipt to the
 * OnOrderChangeListener with the order stored in the view's tag, and opens a rules dialog for the
 * pickup labels.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.constant.Constant;
import com.lansavex.phone.dialog.ReserveRulesDialog;
import com.lansavex.phone.entity.ReserveOrderSummary;
import com.lansavex.phone.widget.DrawableTextView;
import com.lansavex.phone.widget.NoScrollListView;
import com.lansavex.phone.widget.supertextview.SuperTextView;

public class ReserveOrderListAdapter extends CommonAdapter<ReserveOrderSummary> implements View.OnClickListener {

    /**
     * Used by onClick for cancel, pay and receipt without a null check, so it must be set before
     * those buttons can be tapped.
     */
    private OnOrderChangeListener onOrderChangeListener;

    /**
     * Type codes compared with ReserveOrderSummary.getType(). Only 2, 3 and 4 open an action area,
     * so 1, 5 or any other value leaves all three hidden.
     */
    public static final int S_ALL = 1;

    public static final int S_FOR_PAY = 2;

    public static final int S_FOR_SEND = 3;

    public static final int S_FOR_RECEIPT = 4;

    public static final int S_COMPLETE = 5;

    public ReserveOrderListAdapter(Activity context) {
        super(context);
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_reserve_orderlist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(getItemResLayout(), null);

            holder.mTimeLabel = (TextView)convertView.findViewById(R.id.time_label);
            holder.mListView = (NoScrollListView)convertView.findViewById(R.id.listview);
            holder.mOrderIdLabel = (SuperTextView)convertView.findViewById(R.id.orderid_label);
            holder.mAddressLabel = (TextView)convertView.findViewById(R.id.address_label);
            holder.mCodeLabel = (DrawableTextView)convertView.findViewById(R.id.code_label);
            holder.mOMoneyLabel = (SuperTextView)convertView.findViewById(R.id.omoney_label);
            holder.mStatusLabel = (TextView)convertView.findViewById(R.id.status_label);

            //待支付
            holder.mPayLayout = (LinearLayout)convertView.findViewById(R.id.pay_layout);
            holder.mPaymentBtn = (TextView) convertView.findViewById(R.id.pay_button);
            holder.mCancelBtn = (TextView) convertView.findViewById(R.id.cancel_button);

            //待发货
            holder.mPickupLabel = (TextView) convertView.findViewById(R.id.pickup_label);
            //待收货
            holder.mReceiptLayout = (LinearLayout)convertView.findViewById(R.id.receipt_layout);
            holder.mPickup2Label = (TextView) convertView.findViewById(R.id.pickup2_label);
            holder.mReceiptBtn = (TextView) convertView.findViewById(R.id.receipt_button);

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows keep the panel shown for their previous order. Hiding all three first
        // stops a row reused from an unpaid order from showing pay buttons for a completed one.
        restore(holder);

        final ReserveOrderSummary entity = getItem(position);
        int status = entity.getType();

        switch (status) {
            case S_FOR_PAY:
                holder.mPayLayout.setVisibility(View.VISIBLE);
                break;
            case S_FOR_SEND:
                holder.mPickupLabel.setVisibility(View.VISIBLE);
                break;
            case S_FOR_RECEIPT:
                holder.mReceiptLayout.setVisibility(View.VISIBLE);
                break;
        }

        holder.mTimeLabel.setText(entity.getAddtime());
        // A new item adapter is built on every bind over this order's goods list.
        holder.mListView.setAdapter(new ReserveOrderGoodsItemAdapter(context, entity.getSkus()));
        holder.mStatusLabel.setText(entity.getO_status());
        holder.mOrderIdLabel.setRightString(entity.getTransaction_id());
        holder.mAddressLabel.setText(entity.getD_name());
        // The code is wrapped in a label, so a sim of "A12" reads "(编号：A12)".
        holder.mCodeLabel.setText("(编号：" + entity.getSim() + ")");
        holder.mOMoneyLabel.setRightString(Constant.RMB + entity.getO_money());
        // Tapping the code's right-hand drawable opens the rules dialog of the cabinet-number
        // type.
        holder.mCodeLabel.setDrawableRightClick(new DrawableTextView.DrawableRightClickListener() {
            @Override
            public void onDrawableRightClickListener(View view) {
                new ReserveRulesDialog(context, ReserveRulesDialog.TYPE_CABINET_NO).show();
            }
        });

        // Visibility here reflects only the switch above, so wiring follows the order type. The
        // tag carries the order because onClick is shared by every row and can identify the order
        // only through the clicked view.
        if (holder.mPayLayout.getVisibility() == View.VISIBLE) {
            holder.mCancelBtn.setOnClickListener(this);
            holder.mCancelBtn.setTag(entity);

            holder.mPaymentBtn.setOnClickListener(this);
            holder.mPaymentBtn.setTag(entity);
        }

        if (holder.mPickupLabel.getVisibility() == View.VISIBLE) {
            // No tag is set because the pickup dialog needs no order data.
            holder.mPickupLabel.setOnClickListener(this);
        }

        if (holder.mReceiptLayout.getVisibility() == View.VISIBLE) {
            holder.mPickup2Label.setOnClickListener(this);
            holder.mReceiptBtn.setOnClickListener(this);
            holder.mReceiptBtn.setTag(entity);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // View ids are the same in every row, so the id only selects the action; the order comes
        // from the tag set in getView.
        switch (v.getId()) {
            case R.id.cancel_button:
                onOrderChangeListener.cancelOrder((ReserveOrderSummary) v.getTag());
                break;
            case R.id.pay_button:
                onOrderChangeListener.paymentOrder((ReserveOrderSummary) v.getTag());
                break;
            case R.id.pickup_label:
            // Both pickup labels open the same pickup rules dialog.
            case R.id.pickup2_label:
                new ReserveRulesDialog(context, ReserveRulesDialog.TYPE_PICKUP).show();
                break;
            case R.id.receipt_button:
                onOrderChangeListener.receiptOrder((ReserveOrderSummary) v.getTag());
                break;
        }
    }

    private class ViewHolder {
        TextView mTimeLabel;
        ListView mListView;
        SuperTextView mOrderIdLabel;
        TextView mAddressLabel;
        DrawableTextView mCodeLabel;
        SuperTextView mOMoneyLabel;
        TextView mStatusLabel;
        TextView mPickupLabel;

        LinearLayout mPayLayout;
        TextView mPaymentBtn;
        TextView mCancelBtn;

        LinearLayout mReceiptLayout;
        TextView mPickup2Label;
        TextView mReceiptBtn;
    }

    /**
     * GONE removes the areas from layout entirely, so a row with no action area collapses to its
     * base height.
     */
    private void restore(ViewHolder holder) {
        if (holder != null) {
            holder.mPayLayout.setVisibility(View.GONE);
            holder.mPickupLabel.setVisibility(View.GONE);
            holder.mReceiptLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the screen that owns the list; each method receives the order whose button
     * was tapped.
     */
    public interface OnOrderChangeListener {
        //取消订单
        void cancelOrder(ReserveOrderSummary orderSummary);

        //立即支付
        void paymentOrder(ReserveOrderSummary orderSummary);

        //确认收货
        void receiptOrder(ReserveOrderSummary orderSummary);
    }

    public void setOnOrderChangeListener(OnOrderChangeListener onOrderChangeListener) {
        this.onOrderChangeListener = onOrderChangeListener;
    }
}
