/*
 * Shows recharge options as item_recharge rows, each a RechargeChoiceView holding a pay line and a
 * card line built from the RechargeModel. For paymoney 100 and cardmoney 110 the row reads 充100元
 * and 得：110元.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.RechargeModel;
import com.lansavex.phone.widget.RechargeChoiceView;

import java.util.List;

public class RechargeAdapter extends CommonAdapter<RechargeModel> {

    private List<Boolean> isSeletedList;
    /**
     * Assigned only by the two-argument constructor and left null by the one-argument one.
     */
    private List<RechargeModel> list;
    public RechargeAdapter(Activity context) {
        super(context);
    }

    /**
     * The raw List is passed on unchecked, so nothing here checks that its elements are
     * RechargeModel.
     */
    public RechargeAdapter(Activity context, List _dataList) {
        super(context, _dataList);
        list = _dataList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final  ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated only for a missing convertView; recycled rows reuse the tagged holder.
            convertView = inflater.inflate(getItemResLayout(), null);
            holder.itemView = (RechargeChoiceView) convertView.findViewById(R.id.itemView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final RechargeModel rechargeModel = getItem(position);
        holder.itemView.setPayMoneyTextView("充" + rechargeModel.getPaymoney() +"元");
        holder.itemView.setCartMoneyTextView("得：" + rechargeModel.getCardmoney() + "元");
        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_recharge;
    }

    private class ViewHolder {
        RechargeChoiceView itemView;
    }
}
