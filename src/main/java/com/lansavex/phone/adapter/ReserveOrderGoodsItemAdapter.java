/*
 * Read-only rows for the goods inside one reserve order: image, title, an "x" count and a price.
 * The price prefers the presale price and falls back to the item price when the presale value is
 * empty. The list constructor lets a caller supply the data up front, as ReserveOrderListAdapter
 * does for each order's nested goods list.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lansavex.phone.R;
import com.lansavex.phone.constant.Constant;
import com.lansavex.phone.entity.ReserveGoodsEntity;

import java.util.List;

public class ReserveOrderGoodsItemAdapter extends CommonAdapter<ReserveGoodsEntity> {

    public ReserveOrderGoodsItemAdapter(Activity context) {
        super(context);
    }

    /**
     * Takes the goods list directly, so the adapter is ready to show without a later data call.
     */
    public ReserveOrderGoodsItemAdapter(Activity context, List<ReserveGoodsEntity> dataList) {
        super(context, dataList);
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_reserve_orderinfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(getItemResLayout(), null);

            holder.mGoodsImgView = (SimpleDraweeView) convertView.findViewById(R.id.goods_imgview);
            holder.mNameLabel = (TextView)convertView.findViewById(R.id.name_label);
            holder.mNumLabel = (TextView)convertView.findViewById(R.id.num_label);
            holder.mPriceLabel = (TextView)convertView.findViewById(R.id.price_label);

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }
        ReserveGoodsEntity entity = getItem(position);

        holder.mGoodsImgView.setImageURI(entity.getSku_img());
        holder.mNameLabel.setText(entity.getSku_title());
        // A count of 3 is shown as "x3".
        holder.mNumLabel.setText("x" + entity.getCount());
        // TextUtils.isEmpty is true for null or "", so with no presale price and an item price of
        // "12.5" the label reads "¥12.5"; otherwise the presale price is shown.
        holder.mPriceLabel.setText(Constant.RMB + (TextUtils.isEmpty(entity.getPresell_price()) ? entity.getSku_price()
                        : entity.getPresell_price()));

        return convertView;
    }

    private class ViewHolder {
        SimpleDraweeView mGoodsImgView;
        TextView mNameLabel;
        TextView mNumLabel;
        TextView mPriceLabel;
    }

}
