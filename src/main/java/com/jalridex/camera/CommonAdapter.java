/*
 * Adapts a list to a BaseAdapter for a list or grid view. getCount, getItem and getItemId read the
 * list directly. getView gets each row's holder from ViewHolder and passes it with the row's item
 * to the subclass's convert, which fills the row.
 */
package com.jalridex.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用 Adapter：每行由 ViewHolder 取得，再交给 convert 绑定数据
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected final Context mContext;
    /**
     * Held as passed, not copied, so items changed here after construction show up when the view
     * next asks for rows.
     */
    protected final List<T> mDatas;
    private final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = datas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids change whenever items are inserted or removed before
        // a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every getView call runs convert, also for a recycled row, so convert must set every view
        // it uses or a reused row keeps the previous item's values.
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item);
}
