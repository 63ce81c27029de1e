/*
 * Abstract base for the list adapters here: it holds the Activity, a LayoutInflater and a List<T>,
 * and leaves row layout and binding to subclasses. The list may be null until something is added,
 * and every mutator creates it on demand and calls notifyDataSetChanged so the attached view
 * redraws.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器基类
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Activity context;
    protected LayoutInflater inflater;
    protected List<T> dataList;

    public CommonAdapter(Activity context) {
        // Starts with a null list; getCount then reports 0 until add or addItem creates one.
        this(context,null);
    }

    public CommonAdapter(Activity context,List<T> _dataList) {
        this.context = context;
        // The caller's list is stored without copying, so later add or clear calls change that
        // same list.
        this.dataList=_dataList;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or removed.
        return position;
    }

    /**
     * item布局资源
     * */
    public abstract int getItemResLayout();

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * 追加新数据到尾部
     * @param _dataList
     */
    public void add(List<T> _dataList){
        if(dataList==null){
            dataList=new ArrayList<>();
        }
        dataList.addAll(_dataList);
        notifyDataSetChanged();
    }

    /**
     * 插入新数据
     * @param location
     * @param _dataList
     */
    public void add(int location,List<T> _dataList){
        if(dataList==null){
            dataList=new ArrayList<>();
        }
        // location must be between 0 and the current size, or List.addAll throws
        // IndexOutOfBoundsException.
        dataList.addAll(location,_dataList);
        notifyDataSetChanged();
    }

    /**
     * 添加新数据到尾部
     * @param itemData
     */
    public void addItem(T itemData){
        if(dataList==null){
            dataList=new ArrayList<>();
        }
        dataList.add(itemData);
        notifyDataSetChanged();
    }

    /**
     * 添加新数据到指定位置
     * @param location
     * @param itemData
     */
    public void addItem(int location,T itemData){
        if(dataList==null){
            dataList=new ArrayList<>();
        }
        dataList.add(location,itemData);
        notifyDataSetChanged();
    }

    /**
     * 移除指定项
     * @param itemData
     */
    public void removeItem(T itemData){
        if(dataList!=null){
            if(dataList.contains(itemData)){
                // List.remove(Object) removes only the first element equal to itemData, and the
                // view is refreshed only when something was found.
                dataList.remove(itemData);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 清空所有数据
     */
    public void clear(){
        if(dataList!=null)dataList.clear();
        // The refresh runs even when the list was null, so the view redraws either way.
        notifyDataSetChanged();
    }
}
