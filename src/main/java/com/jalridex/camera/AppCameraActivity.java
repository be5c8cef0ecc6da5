/*
 * Runs a full-screen camera screen that shoots photos one at a time and collects them as
 * front/back pairs. A result is returned to the caller, either as shots or as picks from an album
 * screen. Camera and storage permission must both be granted before initView binds a back-lens
 * CameraX preview and capture. takeMode moves each shot through a capture state and then a review
 * state; current holds the open pair and resultList the finished ones. With the takeOne extra, a
 * single shot fills both sides and ends the screen. collectResultAndFinish serializes resultList
 * with Gson into the "urls" extra, beside the caller's invokeId.
 */
package com.jalridex.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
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

public class AppCameraActivity extends ComponentActivity {

    private static final String TAG = "AppCameraActivity";

    /**
     * Modes 0 to 2 mean the camera is waiting for a shot, and modes 3 and 4 mean the last saved
     * shot is under review. They decide where the next saved file goes and what the result view
     * offers.
     */
    private static final int TAKE_MODE_TAKING_FRONT = 0;

    private static final int TAKE_MODE_TAKING_BACK = 1;

    private static final int TAKE_MODE_TAKING_ONCE = 2;

    private static final int TAKE_MODE_FRONT_RESULT = 3;

    private static final int TAKE_MODE_BACK_RESULT = 4;

    private static final int RETAKE_FRONT = 1;
    private static final int RETAKE_BACK = 2;

    /**
     * Starts at front capture unless onCreate finds the takeOne extra, which switches it to
     * one-shot mode.
     */
    private int takeMode = TAKE_MODE_TAKING_FRONT;

    /**
     * 0 means no retake is under way; retake() sets it, and cancel() or the next saved shot ends
     * it.
     */
    private int retake = 0;

    /**
     * The path the retaken side had, put back when the retake is cancelled.
     */
    private String retakenPath;

    /**
     * Finished pairs only; the pair being built stays in current until takeNext or complete moves
     * it here.
     */
    private final List<CameraResult> resultList = new ArrayList<>();

    /**
     * Pair being built; takeNext and complete null it once it is moved into resultList.
     */
    private CameraResult current;

    private PermissionsTopTipDialog cameraPermissionsTipDialog;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private ImageCapture imageCapture;

    private LinearLayout llResult;
    private ImageView ivResult;
    private TextView tvAlbum, tvBottomLeft, tvComplete, tvTakeBack;

    /**
     * Echoed back unchanged in the result intent.
     */
    private String invokeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // requestWindowFeature has to run before setContentView adds content, so this order must
        // be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        Log.d(TAG, "onCreate");

        boolean takeOne = getIntent().getBooleanExtra("takeOne", false);
        invokeId = getIntent().getStringExtra("invokeId");

        if (takeOne) {
            takeMode = TAKE_MODE_TAKING_ONCE;
        }

        // The explanation dialog is shown only while camera permission is missing, and both
        // permission callbacks dismiss it.
        cameraPermissionsTipDialog = new PermissionsTopTipDialog(this, "相机和存储使用权限使用说明：", getString(R.string.camera_permission_explain));
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionsTipDialog.show();
        }
        // initView runs only when every requested permission is granted. A partial grant or a
        // denial finishes with RESULT_OK and no data intent, so the caller receives no "urls".
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        Log.d(TAG, "onGranted(): " + allGranted);
                        cameraPermissionsTipDialog.dismiss();
                        if (allGranted) {
                            initView();
                        } else {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        Log.d(TAG, "onDenied()");
                        cameraPermissionsTipDialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Binds every button to its step in the mode machine, then waits for the camera provider
     * before binding the preview.
     */
    private void initView() {
        PreviewView camera = findViewById(R.id.pv_camera);
        llResult = findViewById(R.id.ll_result);
        ivResult = findViewById(R.id.iv_result);
        tvAlbum = findViewById(R.id.tv_album);
        tvBottomLeft = findViewById(R.id.tv_bottom_left);
        tvComplete = findViewById(R.id.tv_complete);
        tvTakeBack = findViewById(R.id.tv_take_back);

        ImageView takePicture = findViewById(R.id.iv_take_picture);
        takePicture.setOnClickListener(v -> takePicture());
        findViewById(R.id.tv_bottom_left).setOnClickListener(v -> retake());
        findViewById(R.id.tv_take_next).setOnClickListener(v -> takeNext());
        findViewById(R.id.tv_complete).setOnClickListener(v -> complete());
        findViewById(R.id.tv_album).setOnClickListener(v -> openAlbum());
        findViewById(R.id.tv_cancel).setOnClickListener(v -> cancel());
        findViewById(R.id.iv_back).setOnClickListener(v -> back());
        findViewById(R.id.iv_back2).setOnClickListener(v -> back());

        tvTakeBack.setOnClickListener(v -> takeBack());
        // Swallow touches so the preview underneath stays inert while a result is shown
        llResult.setOnTouchListener((v, event) -> true);

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread. If the provider future fails, the error is only
        // printed, imageCapture stays null, and takePicture then logs and returns.
        cameraProviderFuture.addListener(() -> {
            Log.d(TAG, "cameraProviderFuture");
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider, camera);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider, PreviewView camera) {
        // Binding is posted to the preview view's queue, and imageCapture is assigned only when
        // the posted block runs, so a tap before then finds it null.
        camera.post(() -> {
            Preview preview = new Preview.Builder()
                    .build();

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            preview.setSurfaceProvider(camera.getSurfaceProvider());
            preview.setTargetRotation(Surface.ROTATION_90);

            // setTargetRotation is called twice on the builder. The later ROTATION_90 call
            // replaces the display rotation, so captures use the fixed rotation.
            imageCapture =
                    new ImageCapture.Builder()
                            .setTargetRotation(camera.getDisplay().getRotation())
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                            .setJpegQuality(60)
                            .setTargetResolution(new Size(1024, 768))
                            .setTargetRotation(Surface.ROTATION_90)
                            .build();
            // Bound to this activity's lifecycle, so CameraX starts and stops the preview and
            // capture along with the screen.
            Camera cameraX = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    imageCapture,
                    preview);
            //设置默认缩放
            CameraControl cameraControl = cameraX.getCameraControl();
            // Linear zoom runs from 0 (minimum) to 1 (maximum), so 0.4 starts the preview partly
            // zoomed in.
            cameraControl.setLinearZoom(0.4f);
        });
    }

    /**
     * Saves one JPEG into CameraUtil's save folder, named by the current time in milliseconds, and
     * hands the result to the mode machine.
     */
    private void takePicture() {
        if (imageCapture == null) {
            Log.e(TAG, "imageCapture == null");
            return;
        }
        // Create output options object which contains file + metadata
        File file = new File(CameraUtil.getSavePath(this), new Date().getTime() + ".jpg");
        Log.d(TAG, "prepare save to " + file);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // Set up image capture listener, which is triggered after photo has
        // been taken
        imageCapture.takePicture(
                outputFileOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Uri savedUri = outputFileResults.getSavedUri();
                        Log.d(TAG, "onImageSaved " + file);
                        // If cutAndSaveFile fails outside one-shot mode, nothing changes and the
                        // camera stays ready for another shot.
                        if (CameraUtil.cutAndSaveFile(AppCameraActivity.this, savedUri, file)) {
                            Log.d(TAG, "save to " + file);
                            onTakePictureSaveSuccess(savedUri, file);
                        } else {
                            Log.d(TAG, "cut fail: " + file);
                            if (takeMode == TAKE_MODE_TAKING_ONCE) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        Log.e(TAG, e.toString());
                        // A capture error ends the screen with no data intent, so pairs already
                        // collected are not returned.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Advances the mode for the saved file: a front shot opens a new pair, and a back shot fills
     * the open pair when one exists. A one-shot capture stores the same path as both sides and
     * finishes at once, without showing the result view.
     */
    private void onTakePictureSaveSuccess(Uri uri, File file) {
        tvAlbum.setVisibility(View.GONE);
        // Any saved shot ends a pending retake, so a later cancel cannot restore the old path.
        retake = 0;

        if (takeMode == TAKE_MODE_TAKING_FRONT) {
            takeMode = TAKE_MODE_FRONT_RESULT;
            current = new CameraResult();
            current.setFront(file.getAbsolutePath());
        } else if (takeMode == TAKE_MODE_TAKING_BACK) {
            takeMode = TAKE_MODE_BACK_RESULT;
            if (current != null) {
                current.setBack(file.getAbsolutePath());
            }
        } else if (takeMode == TAKE_MODE_TAKING_ONCE) {
            current = new CameraResult();
            current.setFront(file.getAbsolutePath());
            current.setBack(file.getAbsolutePath());
            resultList.add(current);
            collectResultAndFinish();
            return;
        }

        initResultView(uri);
    }

    /**
     * Builds the review view for the side just shot. The "take back" button appears only after a
     * front shot.
     */
    private void initResultView(Uri uri) {
        if (uri != null) {
            ivResult.setImageURI(uri);
        }

        tvBottomLeft.setText(takeMode == TAKE_MODE_FRONT_RESULT ? R.string.retake_front : R.string.retake_back);
        tvTakeBack.setVisibility(takeMode == TAKE_MODE_FRONT_RESULT ? View.VISIBLE : View.GONE);
        // The count includes the open pair: with two finished pairs, the button reads 3.
        tvComplete.setText(getString(R.string.complete_fmt, resultList.size() + 1));
        llResult.setVisibility(View.VISIBLE);
    }

    /**
     * With finished pairs present it asks for confirmation. Otherwise it finishes at once,
     * returning resultList without adding the open pair in current.
     */
    private void back() {
        if (resultList != null && resultList.size() > 0) {
            showExitHint();
        } else {
            collectResultAndFinish();
        }
    }

    /**
     * Undoes the most recent step. A pending retake restores the old path and its review view.
     * Back capture returns to the front review of the same pair. Anything else behaves like
     * back().
     */
    private void cancel() {
        if (retake != 0) {
            if (retake == RETAKE_FRONT) {
                takeMode = TAKE_MODE_FRONT_RESULT;
                current.setFront(retakenPath);
            } else if (retake == RETAKE_BACK) {
                takeMode = TAKE_MODE_BACK_RESULT;
                current.setBack(retakenPath);
            }
            retake = 0;
            // A null uri leaves ivResult showing the shot it last displayed, whose path is back.
            initResultView(null);
            return;
        }

        if (takeMode == TAKE_MODE_TAKING_BACK) {
            takeMode = TAKE_MODE_FRONT_RESULT;
            initResultView(null);
        } else {
            if (resultList != null && resultList.size() > 0) {
                showExitHint();
            } else {
                collectResultAndFinish();
            }
        }
    }

    /**
     * The right button clears resultList before finishing, so confirming the exit returns an empty
     * list. The left button only closes the dialog.
     */
    private void showExitHint() {
        NoticeView noticeView = new NoticeView();
        noticeView.setContent("确定要退出拍摄吗？");
        noticeView.setListener(new NoticeView.OnNoticeViewClickListener() {
            @Override
            public void onLeftClick() {
                noticeView.dismiss();
            }

            @Override
            public void onRightClick() {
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
     * The pair stays open in current, so the next saved shot is written as its back.
     */
    private void takeBack() {
        takeMode = TAKE_MODE_TAKING_BACK;
        llResult.setVisibility(View.GONE);
    }

    /**
     * Keeps the reviewed side's path in retakenPath and clears it until a new shot or cancel fills
     * it again. Outside the two review modes, retake stays 0 and only the views are hidden.
     */
    private void retake() {
        if (current == null) {
            current = new CameraResult();
        }

        if (takeMode == TAKE_MODE_FRONT_RESULT) {
            retake = RETAKE_FRONT;
            takeMode = TAKE_MODE_TAKING_FRONT;
            retakenPath = current.getFront();
            current.setFront(null);
        } else if (takeMode == TAKE_MODE_BACK_RESULT) {
            retake = RETAKE_BACK;
            takeMode = TAKE_MODE_TAKING_BACK;
            retakenPath = current.getBack();
            current.setBack(null);
        }

        tvAlbum.setVisibility(View.GONE);
        llResult.setVisibility(View.GONE);
    }

    /**
     * Closes the open pair and returns to front capture for a new pair.
     */
    private void takeNext() {
        if (current != null) {
            resultList.add(current);
            current = null;
        }
        // The pair is kept even past the limit; with 100 entries the hint is shown and the result
        // view stays, so only complete() or exit remain, and they add no empty pair.
        if (resultList.size() > 99) {
            ToastUtil.showMessage(this, getString(R.string.camera_limit_hint));
            return;
        }

        takeMode = TAKE_MODE_TAKING_FRONT;
        llResult.setVisibility(View.GONE);
    }

    private void complete() {
        if (current != null) {
            resultList.add(current);
            current = null;
        }
        collectResultAndFinish();
    }

    /**
     * Always finishes, even if serialization throws. In that case setResult is never reached and
     * the trace event carries the exception instead.
     */
    private void collectResultAndFinish() {
        AbsSDKInstance instance = AppCameraModule.globalSdk;
        try {
            // Gson gets List.class with CameraResult.class as its argument type, so both sides of
            // each pair are written out.
            String result = new Gson().toJson(resultList, new GsonTypeTokenObjectUtil(List.class, new Type[]{CameraResult.class}));
            Intent intent = new Intent();
            intent.putExtra("urls", result);
            intent.putExtra("invokeId", invokeId);
            setResult(AppCameraModule.RESULT_TAKE_PHOTO_SUCCESS, intent);

            // The trace event is sent only when the module has stored a global SDK instance.
            if (instance != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("eventName", "AppCameraActivity.collectResultAndFinish");
                instance.fireGlobalEventCallback("traceEvent", map);
            }
        } catch (Exception e) {
            if (instance != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("eventName", "AppCameraActivity.collectResultAndFinish");
                map.put("error", e);
                instance.fireGlobalEventCallback("traceEvent", map);
            }
        }
        finish();
    }

    /**
     * Passes on the caller's previous selections and switches the album to single mode when this
     * screen is in one-shot mode.
     */
    private void openAlbum() {
        String[] urls = getIntent().getStringArrayExtra("prevSelectedUrls");
        boolean singleMode = false;
        if (takeMode == TAKE_MODE_TAKING_ONCE) {
            singleMode = true;
        }
        AppAlbumActivity.open(this, singleMode, urls);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album returns its picks with RESULT_SELECT_PHOTO_SUCCESS; each returned path becomes
        // one pair, and the screen finishes with all collected pairs.
        if (resultCode == AppCameraModule.RESULT_SELECT_PHOTO_SUCCESS) {
            String[] result = data.getStringArrayExtra("urls");
            for (String item : result) {
                CameraResult cameraResult = new CameraResult();
                cameraResult.setFront(item);
                // In one-shot mode each pick fills both sides, matching what a one-shot capture
                // returns. Other result codes are ignored and the camera stays open.
                if (takeMode == TAKE_MODE_TAKING_ONCE) {
                    cameraResult.setBack(item);
                }
                resultList.add(cameraResult);
            }
            collectResultAndFinish();
        }
    }

}
