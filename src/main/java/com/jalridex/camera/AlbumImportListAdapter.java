/*
 * Binds album images into a selectable grid and tracks which file names are chosen, both by single
 * taps and by drag gestures. Taps change the static mSelectedImage set at once, after the host
 * activity's isAddImage check allows the addition. A drag calls touchMoveSelectImage on each move,
 * rebuilding two pending sets for the touched range, and onTouchMoveSelectionEnd then adds or
 * removes those pending names. convert draws each cell from the committed and pending sets
 * together, so pending changes are visible before they are committed.
 */
package com.jalridex.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalridex.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumImportListAdapter extends CommonAdapter<GalleryImage> {
	/**
	 * Static, so every adapter instance shares it and it keeps its contents when the adapter is
	 * recreated.
	 */
	public static Set<String> mSelectedImage = new HashSet<>(); //记录当前所有勾选图片
	private Set<String> mTempSelectedImage = new HashSet<>(); //记录触摸滑动的针对return true 的所有item
	private Set<String> mTempExcludeImage = new HashSet<>(); //记录触摸滑动的针对return false 的所有item
	private final AppAlbumActivity mActivity;
    private boolean mSelectOnePhoto = false;
    private OnSelectPhotoListener mOnSelectPhotoListener;

    public interface OnSelectPhotoListener {
        void onSelectPhoto();
    }

    public AlbumImportListAdapter(Context context, List<GalleryImage> datas, int layoutId, AppAlbumActivity activity) {
		super(context, datas, layoutId);
		mActivity = activity;
	}

	@Override
	public void convert(ViewHolder holder, final GalleryImage item) {
	    // In single-photo mode the checkbox is hidden and a tap selects and then notifies
	    // mOnSelectPhotoListener.
	    if (mSelectOnePhoto) {
	        holder.getView(R.id.id_item_select).setVisibility(View.GONE);
        }
	    else {
	        holder.getView(R.id.id_item_select).setVisibility(View.VISIBLE);
        }
		// Cells are reused, so the checkbox and colour filter are reset before this item's state
		// is applied.
		holder.setImageResource(R.id.id_item_select, R.drawable.app_checkbox_unchecked);
		holder.setImageByUrl(R.id.id_item_image, item.getFileName());
		final ImageView imageView = holder.getView(R.id.id_item_image);
		final ImageView selectView = holder.getView(R.id.id_item_select);

		imageView.setColorFilter(null);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedImage.contains(item.getFileName())) {
					mSelectedImage.remove(item.getFileName());
					selectView.setImageResource(R.drawable.app_checkbox_unchecked);
					imageView.setColorFilter(null);
					mActivity.isAddImage(false);
				} else {
                    if (!showTrialLimitPrompt()) {
                        if (mActivity != null) {
                            // The activity can refuse the addition by returning false, and then
                            // nothing changes.
                            if (!mActivity.isAddImage(true)) {
                                return;
                            }
                        }

                        mSelectedImage.add(item.getFileName());
                        selectView.setImageResource(R.drawable.app_checkbox_checked);
                        imageView.setColorFilter(Color.parseColor("#77000000"));
                        if (mSelectOnePhoto && mOnSelectPhotoListener != null) {
                            mOnSelectPhotoListener.onSelectPhoto();
                        }
                    }
				}
			}
		});

		//这里添加mTempExcludeImage的干涉
		if ((mSelectedImage.contains(item.getFileName()) || mTempSelectedImage.contains(item.getFileName()))
				&& !mTempExcludeImage.contains(item.getFileName())) {
			selectView.setImageResource(R.drawable.app_checkbox_checked);
			imageView.setColorFilter(Color.parseColor("#77000000"));
		} else {
			// Not selected and already uploaded shows a gray check; otherwise the cell keeps the
			// unchecked state set above.
			if (item.isUploaded()) {
				selectView.setImageResource(R.drawable.app_checkbox_checked_gray);
				imageView.setColorFilter(null);
			}
		}
	}

	/**
	 * 当前Item是否已经被选择
	 * 
	 * @param position Adapter的下标
	 */
	public boolean isSelected(int position) {
		// Pending additions count as selected, but pending exclusions are not considered here.
		String filePath = getItem(position).getFileName();
		Log.w("EasyChooseGridView", "isSelected:" + (mSelectedImage.contains(filePath) || mTempSelectedImage.contains(filePath)));
		return mSelectedImage.contains(filePath) || mTempSelectedImage.contains(filePath);
	}

    /**
     * 滑动选择多张（个）图片
     *
     * @param startIndex 起始下标
     * @param endIndex 结束下标
     * @param select 是否选择
     */
	public boolean touchMoveSelectImage(int startIndex, int endIndex, boolean select) {
		// Both pending sets are rebuilt from scratch on each call, so a drag that shrinks back
		// releases cells it left. For example, committed {a, b} and a select drag over a, c, d
		// gives pending {c, d}.
		mTempSelectedImage.clear();
		mTempExcludeImage.clear();
		// The loop stops at the first index outside the data, so a negative startIndex processes
		// nothing.
		for (int i = startIndex; i <= endIndex && i >= 0 && i < mDatas.size(); i++) {
			GalleryImage item = getItem(i);
			if (select) {
				// The import limit counts committed plus pending items. On reaching it the loop
				// stops, leaving pending items as they were, and returns false.
				if (mSelectedImage.size() + mTempSelectedImage.size() >= AppAlbumActivity.MAX_IMPORT_LIMIT) {
					ToastUtil.showMessage(mActivity, "批量导入的照片数量不能超过200张");
					notifyDataSetChanged();
					return false;
				}
				if (!mSelectedImage.contains(item.getFileName())) {
					mTempSelectedImage.add(item.getFileName());
				} 
			} else {
				if (mSelectedImage.contains(item.getFileName())) {
					mTempExcludeImage.add(item.getFileName());
				} 
			}
            // Reports the count the selection would have if the drag ended now: committed 2 plus
            // pending 2 minus excluded 0 gives 4.
            mActivity.onTouchMoveSelectChanged(mSelectedImage.size() + mTempSelectedImage.size() - mTempExcludeImage.size());
		}
		notifyDataSetChanged();
		return true;
	}
    
    public void onTouchMoveSelectionEnd(boolean isTouchMoveSelect) {
        Log.w("EasyChooseGridView", "selectMode:" + isTouchMoveSelect);
        // Only the set matching the drag direction is committed; the other is discarded by the
        // clears below.
        if (isTouchMoveSelect) {
            mSelectedImage.addAll(mTempSelectedImage);
        } else {
            mSelectedImage.removeAll(mTempExcludeImage);
        }
        Log.w("EasyChooseGridView", "mSelectedImage:" + mSelectedImage.size());
        mTempSelectedImage.clear();
        mTempExcludeImage.clear();
        notifyDataSetChanged();
    }

    public void setSelectOnePhoto(boolean mSelectOnePhoto) {
        this.mSelectOnePhoto = mSelectOnePhoto;
    }

    public void setOnSelectPhotoListener(OnSelectPhotoListener onSelectPhotoListener) {
        this.mOnSelectPhotoListener = onSelectPhotoListener;
    }

    private boolean showTrialLimitPrompt() {
        return false;
    }
}
