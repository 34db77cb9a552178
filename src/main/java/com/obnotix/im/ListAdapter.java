/*
 * Generic BaseAdapter that keeps its rows in a list, merges incoming items by equals, and inflates
 * one layout per view type from the constructor's layout ids. Subclasses make a holder from each
 * row view and bind it with the row's item and the item above it. sort is an empty hook that runs
 * before each refresh.
 */
package com.obnotix.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：每种视图类型一个布局，行数据按equals合并
 */
public abstract class ListAdapter<T> extends BaseAdapter {
    protected Context mcontext;
    protected List<T> mList = new ArrayList<T>();
    /**
     * Indexed by getItemViewType, so there must be a layout for every type the subclass returns;
     * BaseAdapter's default type is 0.
     */
    private int[] mlayouts;

    public ListAdapter(Context context, int... layouts) {
        mcontext = context;
        mlayouts = layouts;
    }

    public abstract ViewHolder onCreateViewHolder(View convertView);

    public abstract void onBindViewHolder(ViewHolder holder, T item, T previousItem);

    public void sort() {
    }

    /**
     * 加入或替换（按equals）数据项
     *
     * @param refresh 是否排序并刷新列表
     */
    public void setItems(List<T> items, boolean refresh) {
        for (T item : items) {
            // indexOf uses equals, so an equal item replaces the old one in place instead of being
            // added twice. For example, [A, B] merged with [B', C] becomes [A, B', C].
            int i = mList.indexOf(item);
            if (i < 0)
                mList.add(item);
            else
                mList.set(i, item);
        }
        // Without refresh the list changes but no notify happens, so the list view sees the change
        // only after a later notify.
        if (refresh) {
            sort();
            notifyDataSetChanged();
        }
    }

    public void updateItems(List<T> items, boolean refresh) {
        setItems(items, refresh);
    }

    public void updateItem(T item, boolean refresh) {
        List<T> items = new ArrayList<T>();
        items.add(item);
        setItems(items, refresh);
    }

    public void removeItems(List<T> items) {
        // removeAll also matches by equals, and every equal entry is removed.
        mList.removeAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mcontext).inflate(mlayouts[getItemViewType(position)], parent, false);
        // A holder is built on every call, including for recycled views.
        ViewHolder holder = onCreateViewHolder(convertView);
        // Passing the previous item lets the binder compare neighbouring rows; the first row gets
        // null.
        onBindViewHolder(holder, getItem(position), position > 0 ? getItem(position - 1) : null);
        return convertView;
    }
}
