/*
 * Lets the user browse JPEG and PNG images on external storage, grouped by folder, pick some, and
 * return compressed copies to the caller. Once storage permission is granted, getImages queries
 * MediaStore on a worker thread and fills mAllPathList and mImageFolders, then posts
 * MESSAGE_REQUEST_RESOLVE_DUPLICATE. resolveDuplicate then lists the images on a second thread
 * and marks paths from the "prevSelectedUrls" extra as uploaded, while each
 * MESSAGE_RESOLVE_SUCCESS carries a copy of that list, which refills mImgs and rebinds the grid on
 * the main thread. Selection lives in the static AlbumImportListAdapter.mSelectedImage set, which
 * is shared with the adapter and cleared in onDestroy. Confirming runs MySaveTask, which copies each pick into CameraUtil's save path and
 * finishes with result code 102.
 */
package com.jalridex.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSONArray;
import com.jalridex.R;
import com.jalridex.util.CameraUtil;
import com.jalridex.util.SystemUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Implements OnImageDirSelected so the folder chooser can call selected() when the user taps a
 * folder or the all-images entry.
 */
public class AppAlbumActivity extends ComponentActivity implements ImageFolderChooser.OnImageDirSelected {

    private static final String TAG = "AppAlbumActivity";
    /**
     * Type codes are compared against the "type" intent extra in isAddImage and onOkSelectPhoto.
     * The open() helper never sets that extra, so getType() returns -1 for activities started
     * through it.
     */
    public static final int PIC_CHOOSE_LOCAL = 0;
    public static final int PIC_CHOOSE_QR = 1;
    public static final int PIC_CHOOSE_BACK = 2;
    public static final int PIC_CHOOSE_CLOUD = 4;
    /**
     * Cap on the selection: isAddImage refuses a new pick once the set already holds 200, and
     * onOkSelectPhoto refuses to save when the set holds more than 200.
     */
    public static final int MAX_IMPORT_LIMIT = 200;

    /**
     * Message codes posted from worker threads to mHandler, so all view and dialog work runs on
     * the main thread.
     */
    public static final int MESSAGE_SCAN_NO_DATA = 0x01;
    public static final int MESSAGE_REQUEST_RESOLVE_DUPLICATE = 0x110;
    public static final int MESSAGE_RESOLVE_SUCCESS = 0x111;

    private GridView mGridView;
    private AlbumImportListAdapter mAdapter;
    /**
     * Backs the grid adapter. Only the main thread refills it in place, from the latest resolve
     * thread's copies, so the adapter keeps the same list reference across folder switches.
     */
    private final List<GalleryImage> mImgs = new ArrayList<>();

    private ProgressDialog mProgressDialog;

    private RelativeLayout mBottomLy;

    private TextView mChooseDir;
    private TextView mImageCount;
    private View mListBg;

    private ListView mListView;
    private ImageFolderChooser mFolderChooser;
    /**
     * Confirm button label captured once in initEvent; the current selection count is appended as
     * "(n)".
     */
    private String mTopRightString;

    /**
     * Largest per-folder image count seen during the scan. Together with mImgDir it tracks the
     * folder that holds the most images.
     */
    private int mPicsSize;
    /**
     * Folder shown when not in all-images mode; both the scan and selected() set it. data2View
     * stops with a toast while it is still null, which happens when no scanned folder listed any
     * matching file.
     */
    private File mImgDir;
    private Button mConfirmView;

    /**
     * The latest resolve thread. A new request interrupts it before starting another, and the
     * interrupt checks in resolveDuplicateInterval then stop it from adding further items.
     */
    private Thread mOnGoingResolveThread;

    /**
     * Ensures each parent directory is listed and counted once during the scan; it is set to null
     * when the scan ends.
     */
    private HashSet<String> mDirPaths = new HashSet<>();
    private final List<ImageFolder> mImageFolders = new ArrayList<>();

    /**
     * Sum of per-folder counts from listing each folder on disk, so it can differ from
     * mAllPathList.size(), which counts MediaStore rows.
     */
    private int totalCount = 0;
    private final List<String> mAllPathList = new ArrayList<>();
    /**
     * True shows every path in mAllPathList; false lists only the files in mImgDir.
     */
    private boolean mIsShowAll = true;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * the main thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SCAN_NO_DATA:
                    ToastUtil.showMessage(getApplicationContext(), "没有合适的图片");
                    mProgressDialog.dismiss();
                    finish();
                    break;
                case MESSAGE_REQUEST_RESOLVE_DUPLICATE:
                    resolveDuplicate();
                    break;
                case MESSAGE_RESOLVE_SUCCESS:
                    // Arrives several times per resolve: at every 100th item and once at the end.
                    // A copy from a resolve thread that a newer one replaced is dropped. The
                    // adapter is created on the first arrival and only notified afterwards,
                    // while the chooser is rebuilt each time.
                    Pair<?, ?> resolved = (Pair<?, ?>) msg.obj;
                    if (resolved.first != mOnGoingResolveThread) {
                        break;
                    }
                    mImgs.clear();
                    mImgs.addAll((List<GalleryImage>) resolved.second);
                    data2View();
                    initImageFolderChooser();
                    mProgressDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        SystemUtil.setStatusColorResId(this, R.color.yn_top_bar_bg_color);
        // The image loader is initialised with defaults before the adapter can request thumbnails.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        // The views, the scan and the listeners are set up only after every requested permission
        // is granted. initView must run first, because the handler messages the scan triggers
        // touch those views.
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Log.d(TAG, "onGranted(): " + all);
                        if (all) {
                            initView();
                            getImages();
                            initEvent();
                        } else {
                            // On a partial grant the activity finishes with RESULT_OK and no data,
                            // so the caller receives no "urls" extra.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Lists the images for the current mode (all images or one folder) on a background thread. Both
     * the scan's end and selected() request it through the handler.
     */
    private void resolveDuplicate() {
        // The running thread is read into a local before being interrupted and replaced by a fresh
        // thread.
        Thread onGoingThread = mOnGoingResolveThread;
        if (Objects.nonNull(onGoingThread)) {
            try {
                onGoingThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mOnGoingResolveThread = null;
        }
        mOnGoingResolveThread = new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    // The items gather here, and each flush hands a copy to the main thread, so
                    // the list the adapter reads is never changed off the main thread.
                    List<GalleryImage> imgs = new ArrayList<>();
                    Runnable flush = () -> mHandler.obtainMessage(MESSAGE_RESOLVE_SUCCESS, Pair.create(this, new ArrayList<>(imgs))).sendToTarget();
                    Intent intent = getIntent();
                    String[] prevSelectedUrls = intent.getStringArrayExtra("prevSelectedUrls");
                    // A missing or empty extra yields an empty set, so no item is marked uploaded.
                    HashSet<String> prevSelectedUrlSet = Objects.isNull(prevSelectedUrls) || prevSelectedUrls.length == 0 ? new HashSet<>() : new HashSet<>(Arrays.asList(prevSelectedUrls));
                    if (mIsShowAll) {
                        int i = 0;
                        for (String path : mAllPathList) {
                            // The index drives the periodic flush. For 250 paths, flushes fire at
                            // i = 0, 100 and 200, and the final message follows after the loop.
                            resolveDuplicateInterval(imgs, prevSelectedUrlSet, path, i, flush);
                            ++ i;
                        }
                    } else {
                        // Folder mode lists mImgDir on disk rather than using MediaStore. It
                        // filters by extension without regard to case, so "A.JPG" is accepted.
                        File[] files = mImgDir.listFiles((dir, filename) -> {
                            if (TextUtils.isEmpty(filename)) {
                                return false;
                            }
                            String lowerCaseName = filename.toLowerCase();
                            return lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".png") || lowerCaseName.endsWith(".jpeg");
                        });
                        if (Objects.nonNull(files)) {
                            // Sorts newest first, matching the DATE_MODIFIED desc order of the
                            // all-images query.
                            Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                            int i = 0;
                            for (File file : files) {
                                resolveDuplicateInterval(imgs, prevSelectedUrlSet, file.getAbsolutePath(), i, flush);
                                ++ i;
                            }
                        }
                    }
                    // This final flush shows the last partial batch. It is sent even after an
                    // interrupt, and then the main thread drops it.
                    flush.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mOnGoingResolveThread.start();
    }

    /**
     * Appends one GalleryImage for the path to imgs and flushes the grid every 100th index. Once
     * the current thread is interrupted, it adds nothing further and does not flush.
     */
    private void resolveDuplicateInterval(List<GalleryImage> imgs, Set<String> prevSelectedUrls, String path, int i, Runnable onAutoFlush) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // File.lastModified returns 0 for a path that no longer exists, so such an item still gets
        // added, with time 0.
        long fileLastModifiedTime = new File(path).lastModified();
        GalleryImage adapterDataItem = new GalleryImage();
        adapterDataItem.setFileName(path);
        adapterDataItem.setLastModifiedTime(fileLastModifiedTime);
        // Matching is by exact path string against the caller's earlier selection.
        if (prevSelectedUrls.contains(path)) {
            adapterDataItem.setUploaded(true);
        }
        if (!Thread.currentThread().isInterrupted()) {
            imgs.add(adapterDataItem);
        }
        // refresh the grid every 100 items while resolving
        if (i % 100 == 0) {
            if (Objects.nonNull(onAutoFlush) && !Thread.currentThread().isInterrupted()) {
                onAutoFlush.run();
            }
        }
    }

    /**
     * Binds mImgs to the grid. It creates the adapter once and afterwards only notifies it,
     * because mImgs is mutated in place.
     */
    private void data2View() {
        if (mImgDir == null) {
            ToastUtil.showMessage(getApplicationContext(), "没有图像");
            return;
        }
        if (mAdapter == null) {
            mAdapter = new AlbumImportListAdapter(getApplicationContext(), mImgs, R.layout.grid_item, this);
            // With "selectOne" set, the adapter reports a pick straight to onOkSelectPhoto through
            // the listener below.
            mAdapter.setSelectOnePhoto(getSelectOnePhoto());
            mAdapter.setOnSelectPhotoListener(this::onOkSelectPhoto);
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // The total is written only in all-images mode; in folder mode, selected() writes that
        // folder's count.
        if (mIsShowAll) {
            mImageCount.setText(totalCount + "张");
        }
    }

    /**
     * Builds the chooser over mImageFolders. Its expand and collapse callbacks show and hide the
     * list and its dimmed background together.
     */
    private void initImageFolderChooser() {
        mFolderChooser = new ImageFolderChooser(getApplicationContext(), mListView, mImageFolders);
        mFolderChooser.setOnImageDirSelected(this);
        mFolderChooser.setOperateFolderChooser(new ImageFolderChooser.OperateFolderChooser() {

            @Override
            public void onWithdrawChooser() {
                mListView.setVisibility(View.GONE);
                mListBg.setVisibility(View.GONE);
            }

            @Override
            public void onStretchChooser() {
                mListView.setVisibility(View.VISIBLE);
                mListBg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Scans MediaStore once and builds the all-images path list and the folder entries. Its
     * completion starts the first resolve.
     */
    private void getImages() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showMessage(getApplicationContext(), "SD卡未找到");
            return;
        }
        // The dialog is shown on the main thread before the worker starts. A SCAN_NO_DATA or
        // RESOLVE_SUCCESS message dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, "加载中");
        new Thread(() -> {
            Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = getContentResolver();
            // Selects JPEG or PNG rows ordered by DATE_MODIFIED descending, so the first row is
            // the newest image and becomes the all-images cover.
            Cursor cursor = contentResolver.query(imgUri, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            // A null cursor posts SCAN_NO_DATA, which shows a toast and finishes the activity.
            if (cursor == null) {
                Log.d(TAG, "cursor = null");
                mHandler.sendEmptyMessage(MESSAGE_SCAN_NO_DATA);
                return;
            } else {
                Log.d(TAG, "cursor = " + cursor.getCount());
            }
            try {
                int columnIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The DATA column holds the file path. A missing column gives index -1 and aborts
                // the scan, and the finally block still closes the cursor.
                if (columnIdx < 0) {
                    mHandler.sendEmptyMessage(MESSAGE_SCAN_NO_DATA);
                    return;
                }
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnIdx);
                    if (path == null) {
                        continue;
                    }
                    // Every non-null path enters the all-images list, including those whose folder
                    // has already been seen.
                    mAllPathList.add(path);
                    File parentFile = new File(path).getParentFile();
                    if (parentFile == null) {
                        continue;
                    }
                    String dir = parentFile.getAbsolutePath();
                    // Because rows arrive newest first, the first path seen for a folder, the
                    // folder's newest image, becomes its cover.
                    if (mDirPaths.contains(dir)) {
                        continue;
                    } else {
                        mDirPaths.add(dir);
                    }
                    int picSize = 0;
                    // The folder count comes from listing the directory on disk, not from counting
                    // rows. It therefore includes files MediaStore may not have indexed.
                    String[] list = parentFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (TextUtils.isEmpty(filename)) {
                                return false;
                            }
                            String lowerCaseName = filename.toLowerCase();
                            return lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".jpeg") || lowerCaseName.endsWith(".png");
                        }
                    });
                    if (list != null && list.length > 0) {
                        picSize = list.length;
                    }
                    totalCount += picSize;

                    ImageFolder imageFolder = new ImageFolder();
                    imageFolder.setDir(dir);
                    imageFolder.setFirstImagePath(path);
                    imageFolder.setCount(picSize);
                    // A folder whose listing returns null or nothing is left out of the chooser.
                    // Its zero count adds nothing to totalCount.
                    if (picSize != 0) {
                        mImageFolders.add(imageFolder);
                    }

                    // Strict greater-than keeps the earlier folder on a tie. If A and B both hold
                    // 10 images and A is met first, A stays mImgDir.
                    if (picSize > mPicsSize) {
                        mPicsSize = picSize;
                        mImgDir = parentFile;
                    }
                }
                // 第一个位置搞成 全部的图片
                ImageFolder imageFolder = new ImageFolder();
                // A null dir marks the all-images entry. selected() treats an empty dir as a
                // switch to all mode, and the entry is inserted at index 0 so it heads the list.
                imageFolder.setDir(null);
                if (mAllPathList.size() > 0) {
                    imageFolder.setFirstImagePath(mAllPathList.get(0));
                }
                imageFolder.setName("所有图片");
                imageFolder.setCount(mAllPathList.size());
                mImageFolders.add(0, imageFolder);

                // The resolve starts on the main thread via the handler once the folder data is
                // complete.
                mHandler.sendEmptyMessage(MESSAGE_REQUEST_RESOLVE_DUPLICATE);
            } finally {
                cursor.close();
                // mDirPaths is released after the scan, so the scan is meant to run once per
                // activity instance.
                mDirPaths = null;
            }
        }).start();

    }

    private void initView() {
        mGridView = findViewById(R.id.id_gridView);
        mChooseDir = findViewById(R.id.id_choose_dir);
        mImageCount = findViewById(R.id.id_total_count);
        mBottomLy = findViewById(R.id.id_bottom_ly);
        mListView = findViewById(R.id.id_list_dir);
        mListBg = findViewById(R.id.list_bg);
    }

    /**
     * Wires the bottom bar, back button, list background and confirm button, and reads the confirm
     * label used for counts.
     */
    private void initEvent() {
        // The bottom bar toggles the folder list. Taps are ignored until the first resolve creates
        // the chooser.
        mBottomLy.setOnClickListener(v -> {
            if (mFolderChooser == null) {
                return;
            }
            if (mListView != null && mListView.getVisibility() != View.VISIBLE) {
                mFolderChooser.stretchChooser();
            } else {
                mFolderChooser.withdrawChooser();
            }
        });
        // An open folder list collapses first. Otherwise, the activity named by the "class" extra
        // is started if present, and then this one finishes. A class name that cannot be found
        // skips finish, so the activity stays.
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (mListView.getVisibility() == View.VISIBLE) {
                mFolderChooser.withdrawChooser();
            } else {
                try {
                    String clazz = getIntent().getStringExtra("class");
                    if (!TextUtils.isEmpty(clazz)) {
                        Class<?> aClass = Class.forName(clazz);
                        startActivity(new Intent(this, aClass));
                    }
                    finish();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        mListBg.setOnClickListener(v -> {
            mFolderChooser.withdrawChooser();
        });
        mConfirmView = findViewById(R.id.btn_confirm);
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            // Guards against repeat confirms. It takes onOkSelectPhoto's result: true when nothing
            // was started, such as an empty or oversized selection, so the user may tap again, and
            // false once the save task has started, so later taps do nothing.
            boolean is = true;

            @Override
            public void onClick(View v) {
                // Confirm is ignored while the folder list is open.
                if (mListView.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (is) {
                    is = false;
                    is = onOkSelectPhoto();
                }
            }
        });
        mTopRightString = mConfirmView.getText().toString();
        // In single-pick mode the confirm button is hidden, and the adapter's listener confirms
        // instead.
        if (getSelectOnePhoto()) {
            mConfirmView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the adapter before it changes a pick; is means one more image is being added. For
     * example, with 3 selected and is true, the label becomes "(4)". The limit is enforced only
     * on additions, and only for the four known type codes.
     */
    public boolean isAddImage(boolean is) {
        int type = getType();
        if (type == PIC_CHOOSE_BACK || type == PIC_CHOOSE_QR || type == PIC_CHOOSE_LOCAL || type == PIC_CHOOSE_CLOUD) {
            if (is && AlbumImportListAdapter.mSelectedImage.size() >= MAX_IMPORT_LIMIT) {
                ToastUtil.showMessage(getApplicationContext(), "批量导入的照片数量不能超过" + MAX_IMPORT_LIMIT + "张");
                return false;
            }
        }
        String string = mTopRightString + "(" + (AlbumImportListAdapter.mSelectedImage.size() + (is ? 1 : 0)) + ")";
        mConfirmView.setText(string);
        return true;
    }

    /**
     * Sets the label straight to the count the adapter reports during a drag selection.
     */
    public void onTouchMoveSelectChanged(int count) {
        String string = mTopRightString + "(" + count + ")";
        mConfirmView.setText(string);
    }

    /**
     * Returns true when nothing was started, meaning the selection is empty or over the limit, and
     * false after the save task is launched.
     */
    private boolean onOkSelectPhoto() {
        if (AlbumImportListAdapter.mSelectedImage == null || AlbumImportListAdapter.mSelectedImage.size() == 0) {
            ToastUtil.showMessage(getApplicationContext(), "请选择照片");
            return true;
        }

        int type = getType();
        // The size check covers only the LOCAL and CLOUD types.
        if (type == PIC_CHOOSE_LOCAL || type == PIC_CHOOSE_CLOUD) {
            if (AlbumImportListAdapter.mSelectedImage.size() > MAX_IMPORT_LIMIT) {
                ToastUtil.showMessage(getApplicationContext(), "批量导入的照片数量不能超过" + MAX_IMPORT_LIMIT + "张");
                return true;
            }
        }
        // The adapter is passed to MySaveTask, which skips all work when that adapter is null.
        if (mGridView.getAdapter() != null && AlbumImportListAdapter.mSelectedImage != null && !AlbumImportListAdapter.mSelectedImage.isEmpty()) {
            startCloudUpload();
        }
        return false;
    }

    private void startCloudUpload() {
        new MySaveTask().execute(AppAlbumActivity.this, AlbumImportListAdapter.mSelectedImage, mGridView.getAdapter());
    }

    /**
     * An empty dir switches to all mode, and that switch returns early if already in it. Picking a
     * folder always re-resolves, even when it is the folder already shown.
     */
    @Override
    public void selected(ImageFolder folder) {
        if (TextUtils.isEmpty(folder.getDir())) {
            if (mIsShowAll) {
                return;
            }
            mIsShowAll = true;
        } else {
            mIsShowAll = false;
            mImgDir = new File(folder.getDir());
        }
        mHandler.sendEmptyMessage(MESSAGE_REQUEST_RESOLVE_DUPLICATE);
        // Folder counts come from the on-disk listing made during the scan.
        mImageCount.setText(folder.getCount() + "张");
        // 更新选择文件名
        mChooseDir.setText(folder.getName());
    }

    /**
     * Back collapses an open folder list and otherwise finishes. Every key, back included, returns
     * true except the collapse case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mListView.getVisibility() == View.VISIBLE) {
                mFolderChooser.withdrawChooser();
                return false;
            } else {
                finish();
            }
        }
        return true;
    }

    /**
     * The selection set is static and outlives this activity, so it is cleared here to make the
     * next opening start empty.
     */
    @Override
    protected void onDestroy() {
        if (AlbumImportListAdapter.mSelectedImage != null) {
            AlbumImportListAdapter.mSelectedImage.clear();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean getSelectOnePhoto() {
        Intent intent = getIntent();
        return intent.getBooleanExtra("selectOne", false);
    }

    /**
     * Returns -1 when the "type" extra is absent.
     */
    public int getType() {
        return getIntent().getIntExtra("type", -1);
    }

    /**
     * Starts the picker for a result with request code 0; the context must be an Activity because
     * of the cast. The previous selection is attached only when it is non-empty.
     */
    public static void open(Context context, boolean isSelectOne, String[] prevSelectedUrls) {
        Intent intent = new Intent(context, AppAlbumActivity.class);
        intent.putExtra("selectOne", isSelectOne);

        if (Objects.nonNull(prevSelectedUrls) && prevSelectedUrls.length > 0) {
            intent.putExtra("prevSelectedUrls", prevSelectedUrls);
        }
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /**
     * params[0] is the Context used for the save path and params[1] the HashSet of selected paths.
     * params[2] is the adapter, checked only for null.
     */
    class MySaveTask extends AsyncTask<Object, Void, JSONArray> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(AppAlbumActivity.this, null, "正在压缩");
        }

        @Override
        protected JSONArray doInBackground(Object... params) {
            HashSet<String> paths = (HashSet<String>) params[1];
            JSONArray uploads = new JSONArray();
            if (Objects.nonNull(params[2]) && Objects.nonNull(paths) && paths.size() > 0) {
                // Iterates over a copy so the loop does not walk the shared static set directly.
                HashSet<String> finalPaths = new HashSet<>(paths);
                Log.w(TAG, "finalPaths: " + finalPaths.size() + ", paths: " + paths.size());
                for (String path : finalPaths) {
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File sourceFile = new File(path);
                    // Each copy is named from the current time in milliseconds and placed in
                    // CameraUtil's save directory.
                    File destFile = new File(CameraUtil.getSavePath((Context) params[0]), new Date().getTime() + ".jpg");
                    // Only successful saves are collected, and failures are logged and skipped.
                    // urls can therefore hold fewer entries than originUrls.
                    if (CameraUtil.saveImageFile(Uri.fromFile(sourceFile), destFile)) {
                        uploads.add(destFile.getAbsolutePath());
                        continue;
                    }
                    Log.e(TAG, "compress fail: " + path);
                }
            }
            return uploads;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent();
            // Each element added in doInBackground is a path String, so the array conversion
            // holds.
            String[] urls = result.toArray(new String[0]);
            intent.putExtra("urls", urls);
            String[] originUrls = AlbumImportListAdapter.mSelectedImage.toArray(new String[0]);
            intent.putExtra("originUrls", originUrls);
            // The result carries the saved copies as "urls" and the selected source paths as
            // "originUrls".
            setResult(AppCameraModule.RESULT_SELECT_PHOTO_SUCCESS, intent);
            finish();
        }
    }

}
