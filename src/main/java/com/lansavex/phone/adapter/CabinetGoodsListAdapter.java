/*
 * Binds GoodsEntity items to rows of item_cabinet_goods, loading each image with Glide and
 * building a row of coloured tag views from the item's labels. It extends CommonAdapter for
 * storage and inflation. Tags are rebuilt from scratch on every bind, and all tags share one
 * LayoutParams instance, created once in the constructor, that gives them a 5 dp right margin.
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
import com.lansavex.phone.entity.GoodsEntity;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.TextViewBorder;

import java.util.ArrayList;
import java.util.List;

/**
 * 货柜商品数据适配器
 */
public class CabinetGoodsListAdapter extends CommonAdapter<GoodsEntity> {
    /**
     * The same LayoutParams object is reused for every tag added by getView.
     */
    private LinearLayout.LayoutParams lp=null;

    public CabinetGoodsListAdapter(Activity context) {
        super(context);
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin= (int) Utils.dp2px(5);
    }

    /**
     * Takes an untyped list, which CommonAdapter stores without copying.
     */
    public CabinetGoodsListAdapter(Activity context,List _dataList ) {
        super(context, _dataList);
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin= (int) Utils.dp2px(5);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if (convertView == null) {
            convertView = inflater.inflate(getItemResLayout(), null);

            holder=new ViewHolder();
            holder.mGoodsImgView= (ImageView) convertView.findViewById(R.id.goods_imgview);
            holder.mTagsView= (LinearLayout) convertView.findViewById(R.id.tag_layout);
            holder.mNameLabel = (TextView) convertView.findViewById(R.id.name_label);
            holder.mPriceLabel = (TextView) convertView.findViewById(R.id.price_label);
            holder.mLikeLabel = (TextView) convertView.findViewById(R.id.like_label);

            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }

        GoodsEntity itemData = getItem(position);
        int isLike=itemData.getIslike();
        // The placeholder drawable shows until Glide finishes loading, which also covers a
        // recycled row showing its old image.
        Glide.with(context).load(itemData.getImg()).placeholder(R.drawable.bg_goods_default).into(holder.mGoodsImgView);
        holder.mNameLabel.setText(itemData.getGtitle());
        holder.mPriceLabel.setText(itemData.getPrice());
        holder.mLikeLabel.setText(String.valueOf(itemData.getLikenum()));
        // An islike of 0 shows the normal icon; any other value shows the pressed one.
        holder.mLikeLabel.setCompoundDrawablesWithIntrinsicBounds(isLike==0?R.drawable.icon_praised_normal:R.drawable.icon_praised_pressed,0,0,0);

        // Recycled rows still hold the previous item's tags, so these are removed before new ones
        // are added.
        holder.mTagsView.removeAllViews();
        ArrayList<GoodsEntity.GoodsLabel> labels=itemData.getLabel();
        if(labels!=null&&labels.size()>0){
            for(GoodsEntity.GoodsLabel label:labels){
                // The label's lcolor must be a string Color.parseColor accepts, or it throws
                // IllegalArgumentException.
                holder.mTagsView.addView(createTag(label.getLname(),Color.parseColor(label.getLcolor())),lp);
            }
        }else{
            // With no labels, a blank white tag is added so the tag row is never left empty.
            holder.mTagsView.addView(createTag("", Color.parseColor("#ffffff")),lp);
        }

        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_cabinet_goods;
    }

    /**
     * Builds a tag whose border and text share the given color, with 10 dp text and 5 dp padding
     * on the left and right.
     */
    private TextViewBorder createTag(String text,int color){
        int padding= (int) Utils.dp2px(5);
        TextViewBorder tvBorder=new TextViewBorder(context,null);
        tvBorder.setBorderColor(color);
        tvBorder.setText(text);
        tvBorder.setTextColor(color);
        tvBorder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tvBorder.setPadding(padding, 0, padding, 0);
        return tvBorder;
    }

    private class ViewHolder {
        ImageView mGoodsImgView;
        LinearLayout mTagsView;
        TextView mNameLabel;
        TextView mPriceLabel;
        TextView mLikeLabel;
    }
}
