/*
 * Runs a ListView of image folders that slides in and out as a folder chooser. The constructor
 * sets an adapter that shows each folder's name, first image, image count and check mark, then
 * adds a click listener. A click informs the OnImageDirSelected listener, marks only the clicked
 * folder as selected and refreshes the rows. About 100 ms later, a handler message triggers
 * withdrawChooser. stretchChooser and withdrawChooser only attach slide animations and tell the
 * OperateFolderChooser; the caller handles showing and hiding the list.
 */
package com.jalridex.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalridex.R;

import java.util.List;

public class ImageFolderChooser {
    /**
     * The no-argument Handler binds to the looper of the thread that creates the chooser, so
     * withdrawChooser runs on that thread; only message 0 is handled.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                withdrawChooser();
            }
        }
    };
    private final Context mContext;
    private final ListView mLv;
    private final List<ImageFolder> mFolders;
    private OperateFolderChooser mOperateFolderChooser;
    private CommonAdapter<ImageFolder> mAdapter;//上下的泛型统一
    private OnImageDirSelected mImageDirSelected;

    public ImageFolderChooser(Context context, ListView lv, List<ImageFolder> folders) {
        this.mContext = context;
        this.mLv = lv;
        this.mFolders = folders;
        initData();
        initEvent();           //初始化事件
    }

    public void initData() {
        mAdapter = new CommonAdapter<ImageFolder>(mContext, mFolders, R.layout.list_dir_item) {
            // Called for each visible row; the check mark is shown only for the selected folder.
            public void convert(ViewHolder holder, ImageFolder imageFolder) {
                holder.setText(R.id.id_dir_item_name, imageFolder.getName());
                holder.setImageByUrl(R.id.id_dir_item_image, imageFolder.getFirstImagePath());
                holder.setText(R.id.id_dir_item_count, imageFolder.getCount() + "张");//动态地绑定数据到listview中去。
                holder.setVisibility(R.id.iv_choose, imageFolder.isSelected());
            }
        };
        mLv.setAdapter(mAdapter);
    }

    public void setOnImageDirSelected(OnImageDirSelected mOnImageDirSelected) {
        mImageDirSelected = mOnImageDirSelected;
    }

    public void initEvent() {        //初始化事件（ImageFolderChooser 选中时的事件）；
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener the selection flags stay as they were, but the chooser is
                // still withdrawn below.
                if (mImageDirSelected != null) {
                    mImageDirSelected.selected(mFolders.get(position));
                    mFolders.get(position).setSelected(true);
                    // This loop clears the previous selection, so exactly the clicked folder
                    // remains selected.
                    for (int i = 0; i < mFolders.size(); i++) {
                        mFolders.get(i).setSelected(i == position);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // The thread only queues a delayed message, so the list withdraws about 100 ms
                // after the click, on the handler's thread.
                new Thread() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessageDelayed(0, 100);
                    }
                }.start();
            }
        });
    }

    public void setOperateFolderChooser(OperateFolderChooser operateFolderChooser) {
        mOperateFolderChooser = operateFolderChooser;
    }

    public void stretchChooser() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in);     //可以将一个xml文件生成一个Animation对象。
        // setAnimation only attaches the animation; it does not change the list's visibility.
        mLv.setAnimation(animation);
        if (mOperateFolderChooser != null) {
            mOperateFolderChooser.onStretchChooser();
        }
    }

    public void withdrawChooser() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out);
        mLv.setAnimation(animation);
        if (mOperateFolderChooser != null) {
            mOperateFolderChooser.onWithdrawChooser();
        }
    }

    public interface OnImageDirSelected {
        void selected(ImageFolder folder);
    }

    interface OperateFolderChooser {    //接口
        void onStretchChooser();            //弹框去展示所有的folder（文件夹）
        void onWithdrawChooser();
    }
}
