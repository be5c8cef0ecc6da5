/*
 * Runs a card-photo capture screen that gathers one or more cards, each with a front and an
 * optional back image, and returns their file paths to the caller as JSON. Once camera and storage
 * permissions are granted, CameraX binds a preview, a still-capture use case and a frame analyzer.
 * The analyzer runs OCRCut contour fitting on each frame, and when the shared cut context settles
 * on a result, that frame is saved as if the shutter had been pressed. The int field takeMode
 * drives the flow: taking front, front result, taking back, back result, or a single-shot mode.
 * Captured paths build up in current, then move into resultList, which collectResultAndFinish
 * serializes with result code 101.
 */
package com.jalridex.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.jalridex.R;
import com.jalridex.base.view.NoticeView;
import com.jalridex.util.CameraUtil;
import com.jalridex.view.PermissionsTopTipDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Screen logic runs on the main thread, except the analyzer callback, which runs on a pool thread
 * and talks back through runOnUiThread and the shared ocrCutContext.
 */
public class AppCameraActivityV2 extends ComponentActivity {
    private static final String TAG = "AppCameraActivity";
    private static final String OPENCV_TAG = "OpenCV";
    /**
     * Values 0 to 2 mean the camera is live and waiting for a shot. Values 3 and 4 mean the result
     * panel is showing a saved side.
     */
    private static final int TAKE_MODE_TAKING_FRONT = 0; // 拍摄模式下所处的位置
    private static final int TAKE_MODE_TAKING_BACK = 1; // 拍摄模式下所处的位置
    private static final int TAKE_MODE_TAKING_ONCE = 2; // 拍摄模式下所处的位置
    private static final int TAKE_MODE_FRONT_RESULT = 3; // 拍摄模式下所处的位置
    private static final int TAKE_MODE_BACK_RESULT = 4; // 拍摄模式下所处的位置
    /**
     * Stored in retake so that cancel() can return to the result panel of the side being reshot.
     * Zero means no retake is in progress; cancel() or the next saved shot ends one.
     */
    private static final int RETAKE_FRONT = 1;
    private static final int RETAKE_BACK = 2;
    private int takeMode = TAKE_MODE_TAKING_FRONT;
    /**
     * Finished cards, in capture order. collectResultAndFinish serializes this list, and its size
     * feeds the complete-button count and the 99-card limit.
     */
    private final List<CameraResult> resultList = new ArrayList<>();
    private LinearLayout llResult;
    private ImageView ivResult;
    private TextView tvAlbum;
    private TextView tvBottomLeft;
    private TextView tvComplete;
    private TextView tvTakeBack;
    private int retake = 0;
    /**
     * The path the retaken side had, put back when the retake is cancelled.
     */
    private String retakenPath;
    private OCRCutPositionView ocrCutPositionView;
    private ImageAnalysis imageAnalysis;
    /**
     * Shared by the analyzer thread and the UI thread. Its freeze flag is what stops frames from
     * being analysed while a shot is being saved or a result is shown.
     */
    private final OCRCut.OCRCutContext ocrCutContext = new OCRCut.OCRCutContext();
    /**
     * Set from the preview's layout bounds: rWidth takes the vertical extent and rHeight the
     * horizontal one. They are passed to the overlay's refresh.
     */
    private int rWidth = 0;
    private int rHeight = 0;
    /**
     * takePicture ignores presses within 500 ms of this time. For example, takeNext at t=1000 and
     * the shutter at t=1300 gives 300 < 500, so the press is dropped.
     */
    private long lastPressTakeNextTime = 0;
    /**
     * Created during construction, so it posts to the thread that built the activity. It only
     * carries the delayed auto-cut hint.
     */
    private Handler handler = new Handler();
    private TextView tvCloseAutoCutHint;
    private String invokeId;
    private ImageCapture imageCapture;
    /**
     * Kept as a field so the listener added in initView can read the resolved provider.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    //region opencv
    private final BaseLoaderCallback opencvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    Log.d(OPENCV_TAG, "OpenCV loaded successfully");
                    isInitOpenCV = true;
                    break;
                default:
                    Log.d(OPENCV_TAG, "OpenCV loaded failed");
                    super.onManagerConnected(status);
                    break;
            }
        }
    };
    private PermissionsTopTipDialog cameraPermissionsTipDialog;
    /**
     * The card being built. takeNext or complete moves it into resultList, and retake recreates it
     * if it is null.
     */
    private CameraResult current;

    private boolean isInitOpenCV = false;

    // endregion
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        Log.d(TAG, "onCreate");
        // A true takeOne extra switches to single-shot mode, where one image fills both sides and
        // the screen returns at once.
        final boolean takeOne = getIntent().getBooleanExtra("takeOne", false);
        invokeId = getIntent().getStringExtra("invokeId");
        if (takeOne) {
            takeMode = TAKE_MODE_TAKING_ONCE;
        }
        // The explanation dialog is shown only when camera permission is not yet held. Both
        // permission callbacks dismiss it.
        cameraPermissionsTipDialog = new PermissionsTopTipDialog(this,
                "相机和存储使用权限使用说明：",
                getString(R.string.camera_permission_explain));
        if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionsTipDialog.show();
        }
        // The camera is set up only after every permission is granted. A partial grant or a denial
        // ends the screen with RESULT_OK and no data.
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Log.d(TAG, "onGranted(): " + all);
                        cameraPermissionsTipDialog.dismiss();
                        if (all) {
                            initView();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Log.d(TAG, "onDenied()");
                        cameraPermissionsTipDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        // opencv init
        if (!OpenCVLoader.initDebug()) {
            Log.d(OPENCV_TAG, "no initDebug");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, opencvLoaderCallback);
        } else {
            Log.d(OPENCV_TAG, "initDebug");
            opencvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Called only from the permission-granted path, so views, listeners and camera binding don't
     * exist before that point.
     */
    private void initView() {
        final PreviewView pvCamera = findViewById(R.id.pv_camera);
        llResult = findViewById(R.id.ll_result);
        ivResult = findViewById(R.id.iv_result);
        tvAlbum = findViewById(R.id.tv_album);
        tvBottomLeft = findViewById(R.id.tv_bottom_left);
        tvComplete = findViewById(R.id.tv_complete);
        tvTakeBack = findViewById(R.id.tv_take_back);
        ocrCutPositionView = findViewById(R.id.pv_ocr);
        tvCloseAutoCutHint = findViewById(R.id.tv_close_auto_cut_hint);

        findViewById(R.id.iv_take_picture).setOnClickListener(v -> takePicture());
        findViewById(R.id.tv_bottom_left).setOnClickListener(v -> retake());
        findViewById(R.id.tv_take_next).setOnClickListener(v -> takeNext());
        findViewById(R.id.tv_complete).setOnClickListener(v -> complete());
        findViewById(R.id.tv_album).setOnClickListener(v -> openAlbum());
        findViewById(R.id.tv_cancel).setOnClickListener(v -> cancel());
        findViewById(R.id.iv_back).setOnClickListener(v -> back());
        findViewById(R.id.iv_back2).setOnClickListener(v -> back());
        tvTakeBack.setOnClickListener(v -> takeBack());
        // Consuming every touch on the result panel keeps taps from reaching the preview
        // underneath it.
        llResult.setOnTouchListener((v, event) -> true);
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The provider future resolves asynchronously. The listener runs on the main executor, so
        // bindPreview can touch views.
        cameraProviderFuture.addListener(() -> {
            try {
                Log.d(TAG, "cameraProviderFuture");
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider, pvCamera);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

        // rWidth takes the vertical extent and rHeight the horizontal one.
        pvCamera.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            rWidth = Math.abs(top - bottom);
            rHeight = Math.abs(left - right);
        });
    }

    private void bindPreview(ProcessCameraProvider cameraProvider, PreviewView previewView) {
        // Posting defers the work until the view is attached, so getDisplay() has a display to
        // read the rotation from.
        previewView.post(() -> {
            Preview preview = new Preview.Builder().build();
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            preview.setTargetRotation(Surface.ROTATION_90);
            // setTargetRotation is called twice on this builder. The later ROTATION_90 call is the
            // value that stays, and the same holds for the analysis builder.
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(previewView.getDisplay().getRotation())
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    .setJpegQuality(60)
                    .setTargetResolution(new Size(1024, 768))
                    .setTargetRotation(Surface.ROTATION_90)
                    .build();
            imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetRotation(previewView.getDisplay().getRotation())
                    .setTargetResolution(new Size(1024, 768))
                    .setTargetRotation(Surface.ROTATION_90)
                    .build();
            // Every exit path must close the ImageProxy, or CameraX stops delivering frames to
            // this analyzer.
            imageAnalysis.setAnalyzer(Executors.newCachedThreadPool(), new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy image) {
                    // Frames are skipped until OpenCV is loaded and whenever a shot or result has
                    // frozen the cut context.
                    if (!isInitOpenCV || ocrCutContext.getFreeze()) {
                        image.close();
                        return;
                    }
                    Bitmap bitmap = OCRCut.convertImageProxyToBitmap(image);
                    if (bitmap == null) {
                        image.close();
                        return;
                    }
                    // Both Mats are filled from the same frame and handed to findContoursFitting,
                    // which returns the fitted quad or null. They are released once it returns.
                    final Mat roi = new Mat();
                    final Mat result = new Mat();
                    Utils.bitmapToMat(bitmap, roi);
                    Utils.bitmapToMat(bitmap, result);
                    final OCRCut.OCRCutResult ocr = OCRCut.findContoursFitting(ocrCutContext, roi, result);
                    roi.release();
                    result.release();

                    if (ocr != null) {
                        Bitmap b = Bitmap.createBitmap(ocr.quad.width(), ocr.quad.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(ocr.quad, b);
                        // The overlay is a view, so the found quad is drawn on the UI thread with
                        // the preview size captured at layout time.
                        runOnUiThread(() -> {
                            if (ocrCutPositionView != null) {
                                ocrCutPositionView.refresh(ocr, rWidth, rHeight);
                            }
                        });
                        // compareResult returns non-null once the context picks a winning result.
                        // Freezing before saving makes later frames return early, so one result is
                        // saved only once.
                        final OCRCut.OCRCutResult ocrResult = ocrCutContext.compareResult(ocr);
                        if (ocrResult != null) {
                            // 切边完成，停止更新并保存结果
                            Log.d(TAG, "winner ocr result: " + ocrResult);
                            ocrCutContext.setFreeze(true);
                            onOCRCutSuccess(ocrResult);
                        }
                    } else {
                        // No contour in this frame. When punish() returns false, the overlay's
                        // lock marker is cleared.
                        if (!ocrCutContext.punish()) {
                            ocrCutPositionView.markAsUnLock();
                        }
                    }
                    image.close();
                }
            });
            // All three use cases are bound to this activity's lifecycle, so the camera stops and
            // restarts with it.
            Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);
            // 0.7 is a fraction of the device's zoom range, from 0 (minimum) to 1 (maximum).
            camera.getCameraControl().setLinearZoom(0.7f);
            // The factory spans a 1 x 1 surface, so the point (0.5, 0.5) is the frame centre.
            // Focus, exposure and white balance are metered there, and the metering is dropped
            // after 2 seconds.
            MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(1.0f, 1.0f);
            float centerWidth = 0.5f;
            float centerHeight = 0.5f;
            MeteringPoint autoFocusPoint = factory.createPoint(centerWidth, centerHeight);
            FocusMeteringAction focusAction = new FocusMeteringAction.Builder(autoFocusPoint,
                    FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE | FocusMeteringAction.FLAG_AWB)
                    .setAutoCancelDuration(2, TimeUnit.SECONDS)
                    .build();
            camera.getCameraControl().startFocusAndMetering(focusAction);
        });
    }

    private void takePicture() {
        if (imageCapture == null) {
            Log.e(TAG, "imageCapture == null");
            return;
        }
        // Guards against a double tap that follows "take next" from capturing the next card by
        // accident.
        if ((System.currentTimeMillis() - lastPressTakeNextTime) < 500) {
            return;
        }
        // Freezing stops the analyzer from auto-saving the same card while the still capture is in
        // flight. The hint timer is also cancelled.
        ocrCutContext.setFreeze(true);
        onCameraPause();
        // Files are named by the current time in milliseconds under the CameraUtil save folder.
        final File saveFile = new File(CameraUtil.getSavePath(this), new Date().getTime() + ".jpg");
        Log.d(TAG, "prepare save to " + saveFile);
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(saveFile).build();
        Executor executor = ContextCompat.getMainExecutor(this);
        // Callbacks run on the main executor, so the result handler can update views directly.
        imageCapture.takePicture(outputOptions, executor, new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                Uri savedUri = outputFileResults.getSavedUri();
                Log.d(TAG, "onImageSaved " + saveFile);
                // cutAndSaveFile writes the cut image back to saveFile. If it fails outside
                // single-shot mode, no result panel opens and analysis stays frozen.
                boolean result = CameraUtil.cutAndSaveFile(AppCameraActivityV2.this, savedUri, saveFile);
                if (result) {
                    Log.d(TAG, "save to " + saveFile);
                    onTakePictureSaveSuccess(savedUri, null, saveFile);
                } else {
                    Log.d(TAG, "cut fail: " + saveFile);
                    if (takeMode == TAKE_MODE_TAKING_ONCE) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException error) {
                Log.e(TAG, error.toString());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Called on the analyzer thread. The file name is chosen there, while the Mat-to-bitmap
     * conversion, the save and the state change run on the UI thread.
     */
    private void onOCRCutSuccess(OCRCut.OCRCutResult result) {
        File saveFile = new File(CameraUtil.getSavePath(this), new Date().getTime() + ".jpg");
        Log.d(TAG, "prepare save to " + saveFile);
        runOnUiThread(() -> {
            Bitmap b = Bitmap.createBitmap(result.quad.width(), result.quad.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result.quad, b);
            CameraUtil.saveImageFile(b, saveFile);
            Uri savedUri = Uri.fromFile(saveFile);
            onTakePictureSaveSuccess(savedUri, null, saveFile);
        });
    }

    /**
     * Moves takeMode forward from a taking state to its result state. A save that arrives while
     * takeMode is already in a result state is ignored.
     */
    private void onTakePictureSaveSuccess(Uri savedUri, Bitmap bitmap, File saveFile) {
        tvAlbum.setVisibility(View.GONE);
        retake = 0;
        // A front shot always starts a new card, replacing any card held in current.
        if (takeMode == TAKE_MODE_TAKING_FRONT) {
            takeMode = TAKE_MODE_FRONT_RESULT;
            current = new CameraResult();
            current.setFront(saveFile.getAbsolutePath());
        } else if (takeMode == TAKE_MODE_TAKING_BACK) {
            takeMode = TAKE_MODE_BACK_RESULT;
            if (current != null) {
                current.setBack(saveFile.getAbsolutePath());
            }
        } else if (takeMode == TAKE_MODE_TAKING_ONCE) {
            // 单图模式， 拍完直接返回
            current = new CameraResult();
            current.setFront(saveFile.getAbsolutePath());
            current.setBack(saveFile.getAbsolutePath());
            resultList.add(current);
            collectResultAndFinish();
            return;
        } else {
            return;
        }
        initResultView(savedUri, bitmap);
    }

    /**
     * With both arguments null, the image already in ivResult stays. cancel() relies on this to
     * re-show the previous shot.
     */
    private void initResultView(Uri savedUri, Bitmap bitmap) {
        if (savedUri != null) {
            ivResult.setImageURI(savedUri);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            ivResult.setImageBitmap(bitmap);
        }
        tvBottomLeft.setText(takeMode == TAKE_MODE_FRONT_RESULT ?
                R.string.retake_front :
                R.string.retake_back);
        // "Take back" is offered only after the front, so a card may be finished with the back
        // left empty.
        tvTakeBack.setVisibility(takeMode == TAKE_MODE_FRONT_RESULT ?
                View.VISIBLE :
                View.GONE);
        // The count includes the card now on screen. For example, two stored cards make the button
        // show 3.
        tvComplete.setText(getString(R.string.complete_fmt, resultList.size() + 1));
        llResult.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving with stored cards asks for confirmation first. With none, an empty list is returned
     * straight away.
     */
    private void back() {
        if (resultList != null && resultList.size() > 0) {
            showExitHint();
        } else {
            collectResultAndFinish();
        }
    }

    private void cancel() {
        // During a retake, cancel returns to the result panel of the side being reshot. Analysis
        // is frozen again because the camera view is being left.
        if (retake != 0) {
            if (retake == RETAKE_FRONT) {
                takeMode = TAKE_MODE_FRONT_RESULT;
                current.setFront(retakenPath);
            } else if (retake == RETAKE_BACK) {
                takeMode = TAKE_MODE_BACK_RESULT;
                current.setBack(retakenPath);
            }
            retake = 0;
            ocrCutContext.setFreeze(true);
            initResultView(null, null);
            return;
        }
        // Cancelling the back shot goes back to the front result. In other taking states it acts
        // like back().
        if (takeMode == TAKE_MODE_TAKING_BACK) {
            takeMode = TAKE_MODE_FRONT_RESULT;
            ocrCutContext.setFreeze(true);
            initResultView(null, null);
        } else if (resultList != null && resultList.size() > 0) {
            showExitHint();
        } else {
            collectResultAndFinish();
        }
    }

    private void showExitHint() {
        final NoticeView noticeView = new NoticeView();
        noticeView.setContent("确定要退出拍摄吗？");
        noticeView.setListener(new NoticeView.OnNoticeViewClickListener() {
            @Override
            public void onLeftClick() {
                noticeView.dismiss();
            }

            @Override
            public void onRightClick() {
                // Confirming the exit clears resultList, so the caller receives an empty JSON
                // list.
                noticeView.dismiss();
                resultList.clear();
                collectResultAndFinish();
            }
        });
        noticeView.show(this);
    }

    @Override
    public void onBackPressed() {
        if (resultList != null && resultList.size() > 0) {
            showExitHint();
        } else {
            collectResultAndFinish();
        }
    }

    /**
     * Resetting the context and the overlay lets analysis run again for the back side and drops
     * the front's quad.
     */
    private void takeBack() {
        takeMode = TAKE_MODE_TAKING_BACK;
        ocrCutContext.reset();
        ocrCutPositionView.reset();
        llResult.setVisibility(View.GONE);
        onCameraOpen();
    }

    /**
     * The retaken side's path is cleared first, so only the next saved shot fills it; cancel()
     * puts it back.
     */
    private void retake() {
        if (current == null) {
            current = new CameraResult();
        }
        if (takeMode == TAKE_MODE_FRONT_RESULT) {
            takeMode = TAKE_MODE_TAKING_FRONT;
            retake = RETAKE_FRONT;
            retakenPath = current.getFront();
            current.setFront(null);
        } else if (takeMode == TAKE_MODE_BACK_RESULT) {
            takeMode = TAKE_MODE_TAKING_BACK;
            retake = RETAKE_BACK;
            retakenPath = current.getBack();
            current.setBack(null);
        }
        ocrCutContext.reset();
        ocrCutPositionView.reset();
        tvAlbum.setVisibility(View.GONE);
        llResult.setVisibility(View.GONE);
        onCameraOpen();
    }

    /**
     * The auto-cut hint appears after 10 seconds of live camera. Removing earlier callbacks first
     * keeps only one timer pending.
     */
    private void onCameraOpen() {
        if (tvCloseAutoCutHint != null) {
            tvCloseAutoCutHint.setVisibility(View.GONE);
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (tvCloseAutoCutHint != null) {
                tvCloseAutoCutHint.setVisibility(View.VISIBLE);
            }
        }, 10000);
    }

    /**
     * Cancels the pending hint so it never appears while paused or while capturing.
     */
    private void onCameraPause() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
       onCameraOpen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onCameraPause();
    }

    /**
     * current is stored even before the limit check. At the 100th card, size 100 > 99 shows the
     * toast, and the screen stays on the result panel with current now null, which a second
     * press does not store.
     */
    private void takeNext() {
        lastPressTakeNextTime = System.currentTimeMillis();
        if (current != null) {
            resultList.add(current);
            current = null;
        }
        if (resultList.size() > 99) {
            // 超过99张时发出提示，不再进入下一张拍摄
            ToastUtil.showMessage(this, getString(R.string.camera_limit_hint));
            return;
        }
        takeMode = TAKE_MODE_TAKING_FRONT;
        ocrCutContext.reset();
        ocrCutPositionView.reset();
        llResult.setVisibility(View.GONE);
        onCameraOpen();
    }

    /**
     * A card in progress is kept even if its back side was never taken.
     */
    private void complete() {
        if (current != null) {
            resultList.add(current);
            current = null;
        }
        collectResultAndFinish();
    }

    /**
     * The list is serialized to JSON under "urls" together with invokeId, and returned with result
     * code 101. A trace event goes to the uni-app instance when one is registered.
     */
    private void collectResultAndFinish() {
        final AbsSDKInstance instance = AppCameraModule.globalSdk;

        try {
            Gson gson = new Gson();
            String json = gson.toJson(resultList, new GsonTypeTokenObjectUtil(List.class, new Type[]{CameraResult.class}));
            Intent intent = new Intent();
            intent.putExtra("urls", json);
            intent.putExtra("invokeId", invokeId);
            AppCameraActivityV2.this.setResult(AppCameraModule.RESULT_TAKE_PHOTO_SUCCESS, intent);
            if (instance != null) {
                Map<String, Object> webParams = new HashMap<>();
                webParams.put("eventName", "AppCameraActivityV2.collectResultAndFinish");
                instance.fireGlobalEventCallback("traceEvent", webParams);
            }
        } catch (Exception e) {
            if (instance != null) {
                Map<String, Object> webParams = new HashMap<>();
                webParams.put("eventName", "AppCameraActivityV2.collectResultAndFinish");
                webParams.put("error", e);
                instance.fireGlobalEventCallback("traceEvent", webParams);
            }
        }
        AppCameraActivityV2.this.finish();
    }

    private void openAlbum() {
        // Passes single-shot mode and the caller's earlier selections to the album screen.
        final String[] prevUrls = getIntent().getStringArrayExtra("prevSelectedUrls");
        AppAlbumActivity.open(this, (takeMode == TAKE_MODE_TAKING_ONCE), prevUrls);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SELECT_PHOTO_SUCCESS means the album returned a selection. Each URL becomes a
        // card with only a front, or with both sides in single-shot mode. The cards are appended
        // after any already captured, and the screen then finishes.
        if (resultCode == AppCameraModule.RESULT_SELECT_PHOTO_SUCCESS) {
            // album select ok
            ocrCutContext.setFreeze(true);
            final String[] urls = data.getStringArrayExtra("urls");
            for (final String url : urls) {
                final CameraResult r = new CameraResult();
                r.setFront(url);
                if (takeMode == TAKE_MODE_TAKING_ONCE) {
                    r.setBack(url);
                }
                resultList.add(r);
            }
            collectResultAndFinish();
        }
    }
}
