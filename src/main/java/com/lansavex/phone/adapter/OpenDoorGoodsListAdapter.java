/*
 * Binds scanned goods to item_opendoor_goods rows. Glide loads the picture with a default
 * placeholder, name and price are set as text, and up to two bordered labels are built in code and
 * added to the label layout. Holders cached in the view tag let recycled rows skip the view
 * lookups.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.ScanGoodsHttpEntity;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.BorderTextView;

/**
 * 开门
 *
 */

public class OpenDoorGoodsListAdapter extends CommonAdapter<ScanGoodsHttpEntity.ScanGoods> {

    public OpenDoorGoodsListAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(getItemResLayout(), null);
            holder = new ViewHolder();
            holder.mGoodsImgView = (ImageView)convertView.findViewById(R.id.goods_imgview);
            holder.mNameLabel = (TextView)convertView.findViewById(R.id.goods_name);
            holder.mPriceLabel = (TextView)convertView.findViewById(R.id.goods_price);
            holder.mLabelLayout = (LinearLayout) convertView.findViewById(R.id.label_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final ScanGoodsHttpEntity.ScanGoods itemData = getItem(position);
        Glide.with(context).load(itemData.img).placeholder(R.drawable.bg_goods_default).into(holder.mGoodsImgView);
        holder.mNameLabel.setText(itemData.gtitle);
        holder.mPriceLabel.setText(itemData.price);
        if (itemData.label != null && itemData.label.size() > 0) {
            // The label layout of a recycled row still holds the previous item's labels, so it is
            // cleared before new ones are added.
            holder.mLabelLayout.removeAllViews();
            holder.mLabelLayout.setVisibility(View.VISIBLE);
            // At most two labels are shown: with three labels count is 2, with one it is 1.
            int count = itemData.label.size() > 2 ? 2 : itemData.label.size();
            for (int i = 0; i < count; i++) {
                // Color.parseColor throws IllegalArgumentException for an lcolor it can't parse,
                // so every shown label needs a valid color string.
                BorderTextView tempTv = new BorderTextView(context, Color.parseColor(itemData.label.get(i).lcolor));
                tempTv.setText(itemData.label.get(i).lname);
                tempTv.setTextColor(Color.parseColor(itemData.label.get(i).lcolor));
                // getDimension already returns pixels, so the size is applied in px units to avoid
                // scaling it twice.
                tempTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textsize_10sp));

                LinearLayout.LayoutParams lp  = null;
                // A 5 dp right margin separates a label from the next one. The test uses the full
                // label count, so with three labels both shown ones get the margin, while with two
                // only the first does.
                if(i < itemData.label.size() -1) {
                    lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0,0, (int) Utils.dp2px(5),0);
                    tempTv.setLayoutParams(lp);
                }
                holder.mLabelLayout.addView(tempTv);
            }
        } else {
            // INVISIBLE rather than GONE keeps the space the layout takes.
            holder.mLabelLayout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_opendoor_goods;
    }

    private class ViewHolder {
        ImageView mGoodsImgView;
        TextView mNameLabel;
        TextView mPriceLabel;
        LinearLayout mLabelLayout;
    }

}
