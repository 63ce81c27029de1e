/*
 * Lists the goods of one order as item_myorders_goods rows, each with picture, title, price,
 * quantity and a praise label whose look depends on the item's praise status. Tapping a praisable
 * label calls parise, which posts the order id and sku id to the praise endpoint. On a zero
 * response code it marks the item praised and restyles the tapped view. The order id comes from
 * the three-argument constructor and is sent with every praise request; with the two-argument
 * constructor it stays the empty string.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.OrderGoodsEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderGoodsItemAdapter extends CommonAdapter<OrderGoodsEntity> {
    private String orderid = "";
    public OrderGoodsItemAdapter(Activity context, List<OrderGoodsEntity> _dataList) {
        super(context, _dataList);
    }

    public OrderGoodsItemAdapter(Activity context, List<OrderGoodsEntity> _dataList,String orderid) {
        super(context, _dataList);
        this.orderid = orderid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mGoodImgView = (ImageView)convertView.findViewById(R.id.goods_imgview);
            holder.mNameLabel = (TextView)convertView.findViewById(R.id.goods_name);
            holder.mExtraLable = (TextView)convertView.findViewById(R.id.extra_label);
            holder.mPriceLabel = (TextView)convertView.findViewById(R.id.goods_price);
            holder.mNumLabel = (TextView)convertView.findViewById(R.id.goods_num);
            holder.mPraiseLabel = (TextView) convertView.findViewById(R.id.praise_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // final because the praise listener keeps it and passes it to parise.
        final OrderGoodsEntity goodsItem = getItem(position);
        Glide.with(context).load(goodsItem.getSku_img()).placeholder(R.drawable.bg_goods_default).into(holder.mGoodImgView);
        holder.mNameLabel.setText(goodsItem.getSku_title());
        // Price and count are shown as they come, so sku price 3.50 and num 2 give ¥3.50 and x2.
        holder.mPriceLabel.setText("¥" + goodsItem.getSku_price());
        holder.mNumLabel.setText("x" + goodsItem.getSku_num());
        final String praiseStatus = goodsItem.getPraise_status();
        // Status "1" shows the pressed icon with clicks off, and "0" shows the normal icon with a
        // listener. Anything else, null included, hides the label but keeps its space.
        if ("1".equals(praiseStatus)) { // 1: 已赞过
            holder.mPraiseLabel.setVisibility(View.VISIBLE);
            holder.mPraiseLabel.setText("已赞");
            holder.mPraiseLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_praised_pressed, 0, 0, 0);
            holder.mPraiseLabel.setClickable(false);
        } else if ("0".equals(praiseStatus)) { // 0: 可赞
            holder.mPraiseLabel.setVisibility(View.VISIBLE);
            holder.mPraiseLabel.setText("赞一个");
            holder.mPraiseLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_praised_normal, 0, 0, 0);
            holder.mPraiseLabel.setClickable(true);
            // A new listener is set on every bind, so a recycled label always praises the item
            // currently in its row.
            holder.mPraiseLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parise(v,goodsItem);
                }
            });
        } else { // 其他：不可赞
            holder.mPraiseLabel.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_myorders_goods;
    }

    private class ViewHolder {
        ImageView mGoodImgView;
        TextView mNameLabel;
        TextView mExtraLable;
        TextView mPriceLabel;
        TextView mNumLabel;
        TextView mPraiseLabel;
    }

    /**
     * Posts a praise request for the item's sku. When the network is unavailable, it shows a toast and
     * sends nothing.
     */
    private void parise(final View tv, final OrderGoodsEntity goodsItem) {
        // Without a network no request is sent and the label keeps its praisable state.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("orderid",orderid);
            params.put("skuid", goodsItem.getSkuid());
            // The label stays unchanged until the response arrives.
            OkHttpUtils.getInstance().post(context, UrlManager.praiseOrderSku(), params, new BaseCallback<String>() {
                @Override
                public void onFailure(int code, Exception e) {
                    // A failed request is only logged, so the label stays praisable and the user
                    // sees nothing.
                    LogUtils.d(e.toString());
                }

                @Override
                public void onSuccess(String responseString) {
                    // The response is read as JSON: code 0 means success, and otherwise msg is
                    // shown as a toast.
                    JSONObject jsonObj = JSON.parseObject(responseString);
                    int code = jsonObj.getIntValue("code");
                    String msg = jsonObj.getString("msg");
                    if(code == 0){
                        // The item is marked praised, so a rebind of its row keeps the label off.
                        goodsItem.setPraise_status("1");
                        // The cast is guarded because tv is typed as View; the label passed in
                        // from getView is a TextView.
                        if(tv instanceof TextView) {
                            ((TextView) tv).setText("已赞");
                            ((TextView)tv).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_praised_pressed,0,0,0);
                            tv.setClickable(false);
                        }
                    } else{
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
