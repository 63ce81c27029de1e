/*
 * Single-choice list of feedback types built on ArrayAdapter but backed by its own list, with
 * getCount and getItem overridden so the ArrayAdapter's internal storage stays empty. A parallel
 * isChecked list holds one flag per entry, and flag holds the chosen index. A row click sets
 * isChecked and flag and redraws every row. getPositionFlag turns the choice into the selected
 * entry's fno, or "-1" when nothing is chosen.
 */
package com.lansavex.phone.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.FeedbackTypeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈类型适配器
 */
public class FeedbackAdapter extends ArrayAdapter<FeedbackTypeEntity> {
    Context mContext;
    List<FeedbackTypeEntity> list ;
    /**
     * One Boolean per list entry, filled with false in the constructor and by add; getView reads it
     * at each row position.
     */
    List<Boolean> isChecked;
    /**
     * Index of the chosen entry, or -1 before any click.
     */
    int flag=-1;

    public FeedbackAdapter(@NonNull Context context, int resource,List<FeedbackTypeEntity> _list) {
        // No items are passed to ArrayAdapter; the counts and items come from list instead.
        super(context, resource);
        this.mContext = context;
        this.list=_list;
        isChecked=new ArrayList<>();
        // list must be non-null here, since its size sets how many false flags are created.
        for(int i=0;i<list.size();i++){
            isChecked.add(false);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FeedbackTypeEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.feedback_choice_view, parent,false);
            holder.itemView = convertView.findViewById(R.id.item_view);
            holder.itemImage = (ImageView) convertView.findViewById(R.id.item_check);
            holder.itemTextView = (TextView) convertView.findViewById(R.id.item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FeedbackTypeEntity feedbackTypeEntity= list.get(position);
        holder.itemTextView.setText(feedbackTypeEntity.getFtitle());
        // Checked rows get the feedbak_checked background and checked icon; all others are reset
        // to white, since a recycled row may carry the old look.
        if (isChecked.get(position)){
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.feedbak_checked));
            holder.itemImage.setImageResource(R.drawable.feedback_item_checked);
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.itemImage.setImageResource(R.drawable.feedback_item_uncheck);
        }

        // A new listener is set on every bind, so it always holds this binding's position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All flags are cleared before one is set, which keeps at most one entry selected;
                // for example, clicking row 2 after row 0 leaves only index 2 true.
                for (int i=0 ;i<isChecked.size();i++){
                    isChecked.set(i,false);
                }
                isChecked.set(position,true);
                flag = position;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    class ViewHolder {
        View itemView;
        ImageView itemImage;
        TextView itemTextView;
    }

    @Override
    public void clear(){
        // The flags and the choice go with the entries.
        if(list!=null)list.clear();
        isChecked.clear();
        flag=-1;
        notifyDataSetChanged();
    }

    /**
     * 加载数据列表，将数据添加到data中，并刷新数据
     * @param feedbackTypeEntityList
     */
    public void add(List<FeedbackTypeEntity> feedbackTypeEntityList){
        if(list==null){
            list=new ArrayList<>();
        }
        list.addAll(feedbackTypeEntityList);
        for(int i=0;i<feedbackTypeEntityList.size();i++){
            isChecked.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 获取选中的值
     * @return
     */
    public String getPositionFlag(){
        // With flag 3, this returns the fno of the fourth entry.
        return flag==-1?"-1":list.get(flag).getFno();
    }
}
