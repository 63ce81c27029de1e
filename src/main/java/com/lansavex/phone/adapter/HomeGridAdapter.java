/*
 * Binds goods entities into grid cells that show an image, title, price and stock count, reusing
 * recycled cells through a holder stored in each cell's tag. The inherited inflater, context and
 * getItem come from CommonAdapter, and getItemResLayout tells it which cell layout to inflate.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.GoodsEntity;

import java.util.List;

public class HomeGridAdapter extends CommonAdapter<GoodsEntity> {

    public HomeGridAdapter(Activity context, List _dataList) {
        super(context, _dataList);
    }

    public HomeGridAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new cell looks up its four child views once and stores them with setTag, so a reused
        // cell skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(getItemResLayout(), null);

            holder = new ViewHolder();
            holder.mGoodsImgView = (ImageView) convertView.findViewById(R.id.goods_imgview);
            holder.mNameLabel = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mPriceLabel = (TextView) convertView.findViewById(R.id.price_label);
            holder.mStockLabel = (TextView) convertView.findViewById(R.id.stock_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GoodsEntity itemData = getItem(position);

        // The placeholder shows until the image arrives, which also covers a reused cell that
        // still holds an earlier item's image.
        Glide.with(context).load(itemData.getImg())
                .placeholder(R.drawable.bg_goods_default)
                .into(holder.mGoodsImgView);

        holder.mNameLabel.setText(itemData.getGtitle());
        // The price is shown as stored, prefixed with the yuan sign; for example, a price of 12.5
        // displays as ￥12.5.
        holder.mPriceLabel.setText("￥" + itemData.getPrice());
        // The stock_colon resource is used as a format pattern, with the stock count filled into
        // it.
        holder.mStockLabel.setText(String.format(context.getString(R.string.stock_colon), itemData.getGnum()));

        return convertView;
    }

    private class ViewHolder {
        ImageView mGoodsImgView;
        TextView mNameLabel;
        TextView mPriceLabel;
        TextView mStockLabel;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_cabinet_goods;
    }

}
