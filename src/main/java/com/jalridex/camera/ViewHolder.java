/*
 * Caches a list row's inflated view and its child views so an adapter can reuse them. get either
 * inflates a new row and tags the holder onto it, or recovers the holder from a recycled row's tag
 * and updates its position. getView looks each child up once and keeps it in a SparseArray by id.
 * The setters return this so calls can be chained.
 */
package com.jalridex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * ViewHolder 通用类
 */
@SuppressWarnings("unused")
public class ViewHolder {

    private final SparseArray<View> mViews;
    private int mPosition;
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this.mPosition = position;
        this.mViews = new SparseArray<>();
        // attachToRoot is false, so the parent only supplies layout parameters and the adapter
        // adds the row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
                false);
        mConvertView.setTag(this);
    }

    /**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            // The recycled view must have been created by this class, because its tag is cast to
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
            holder.mPosition = position;
        }
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }


    /**
     * 通过控件的Id获取对于的控件，如果没有则加入views
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // A missing id stores null, so the lookup is repeated on the next call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }


    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setVisibility(int viewId, boolean isVisible) {
        // The id must name an ImageView, since the result is cast to it; GONE also removes the
        // view from layout.
        ImageView view = getView(viewId);
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return this;
    }

    public ViewHolder setImageByUrl(int viewId, String pathFileName) {
        ImageView imageView = getView(viewId);
        ImageLoader.getInstance().displayImage("file://" + pathFileName,
                imageView, ImageLoadConfigFactory.GALLERY_IMAGE);
        return this;
    }

    public int getPosition() {
        return mPosition;
    }
}
