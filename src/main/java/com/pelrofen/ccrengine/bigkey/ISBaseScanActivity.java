/*
 * Runs a full-screen portrait camera preview that looks for a card inside a guide rectangle and
 * stops scanning once a frame is recognized. onResume opens the back camera and hands it to
 * PreviewLayout, whose surface callbacks pick a preview size and start the preview.
 * BorderOverlayView draws the guide and, once sized, triggers addOverlayViews for the tip text and
 * buttons. Frames arrive one at a time through the one-shot preview callback and are queued to
 * BorderDetectThread, which calls detectBorder and recognizeCard, pushes the result to the overlay
 * and re-arms the callback. The camera field is shared by the UI handler, the layout and the
 * detection thread, and onPause sets it to null before releasing it.
 */
package com.pelrofen.ccrengine.bigkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrofen.ccrengine.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Base scan screen in which detectBorder and recognizeCard are the per-frame hooks that the
 * detection thread calls; here they report no border and no recognition.
 */
public class ISBaseScanActivity extends Activity implements PreviewCallback {
    /**
     * Intent extra keys read in onCreate. The colours are ARGB ints, the orientation value is one
     * of the two ORIENTATION_ strings, and the show-close flag turns on both the close and flash
     * buttons.
     */
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    public static final String EXTRA_KEY_DEBUG_MODE = "EXTRA_KEY_DEBUG_MODE";
    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";
    public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL";
    /**
     * Tip shown above or beside the guide; it is null when the extra is absent, which leaves the
     * TextView empty.
     */
    private String tipText = null;

    private PreviewLayout previewLayout;
    /**
     * Package-visible so the handler, click listeners and detection thread can reach it; null
     * while paused or after a failed open.
     */
    Camera camera;

    private int cameraCount;
    /**
     * Last back-facing camera id found in onCreate; it stays 0 when no camera faces back.
     */
    private int backCameraId;
    boolean isSetupDone = false;
    /**
     * True only for ORIENTATION_VERTICAL; it chooses the guide shape in both the overlay and the
     * detection thread, and the overlay button layout.
     */
    boolean isVertical = false;
    private RelativeLayout rootLayout;

    /**
     * These initial values apply only when there is no intent, because onCreate replaces both with
     * its own defaults whenever an intent is present.
     */
    private int borderColorNormal = 0xff2a7df3;
    private int borderColorMatch = 0xff01d2ff;

    /**
     * Guards addOverlayViews, which is called on every overlay size change, so the views are added
     * at most once.
     */
    private boolean overlaysAdded = false;
    private boolean showCloseButton = false;

    /**
     * Tracks the flash button state only; it is not reset when the camera is reopened.
     */
    boolean flashOn = false;
    /**
     * Tells onResume whether to replay the surface callbacks; surfaceDestroyed clears it so a
     * recreated surface starts the preview through its own callbacks.
     */
    boolean hasResumed = false;

    /**
     * Autofocus loop driven by message 100: each message triggers one autoFocus and schedules the
     * next after 2000 ms, and the chain ends at the first message that finds camera null.
     */
    Handler autoFocusHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                try {
                    if (camera != null)
                        camera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (camera != null)
                    autoFocusHandler.sendEmptyMessageDelayed(100, 2000);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked, so the sideways layout is made by rotating views, and the detection
        // thread's preview-to-portrait mapping relies on this.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, which follows further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // API 12 to 18 can only hide the navigation bar; 19 and up also hide the status bar with
        // sticky immersive mode, so a swipe reveals the bars only briefly.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Translucent bars on 19 and up let the preview draw under the status and navigation
        // areas.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        Intent it = getIntent();
        String orien = null;
        if (it != null) {
            orien = it.getStringExtra(EXTRA_KEY_ORIENTATION);
            // These defaults differ from the field initializers: white when matched and green
            // otherwise.
            borderColorMatch = it.getIntExtra(EXTRA_KEY_COLOR_MATCH, 0xffffffff);
            borderColorNormal = it.getIntExtra(EXTRA_KEY_COLOR_NORMAL, 0xff00ff00);
            tipText = it.getStringExtra(EXTRA_KEY_TIPS);
            showCloseButton = it.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false);
        }
        if (orien != null && orien.equals(ORIENTATION_VERTICAL)) {
            isVertical = true;
        }

        // The preview layout is the only child at first; the overlay views are added later by
        // addOverlayViews, once the guide rectangle's top is known.
        previewLayout = new PreviewLayout(this);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(0xaa666666);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(previewLayout, previewParams);

        setContentView(root);
        this.rootLayout = root;

        // Checks every camera and keeps the highest-index back-facing one; for example, ids 0 and
        // 2 both facing back gives 2.
        cameraCount = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
                backCameraId = i;
        }

        String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Creates a bcs folder on external storage; the mkdir result is not checked, so an
        // existing folder or a failure passes silently.
        File file = new File(extDir + "/bcs");
        file.mkdir();

        // A tap requests a single autofocus on top of the periodic one and does nothing while the
        // camera is closed.
        previewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (camera == null)
                        return;
                    camera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the tip text and, when the close extra is set, close and flash buttons. rectTop is the
     * guide's top in overlay coordinates and places the text 32 dp above it in vertical mode;
     * otherwise the text is rotated 90 degrees and the buttons go to the right edge. Each flash
     * tap flips the icon and flashOn and calls the static torch helpers with the current camera,
     * which do nothing when it is null.
     */
    final void addOverlayViews(int rectTop) {

        if (overlaysAdded) {
            return;
        }

        TextView instructionText = new TextView(this);

        instructionText.setTextSize(16);
        instructionText.setTextColor(0xffffffff);

        instructionText.setText(tipText);

        RelativeLayout.LayoutParams instructTextParams = null;

        final ImageView closeImageView = new ImageView(this);
        final ImageView flashImageView = new ImageView(this);

        RelativeLayout.LayoutParams closeParams = null;
        RelativeLayout.LayoutParams flashParams = null;
        if (isVertical || Build.VERSION.SDK_INT < 11) {
            instructTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            instructionText.setGravity(Gravity.CENTER_HORIZONTAL);
            instructTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            float density = getResources().getDisplayMetrics().density;
            // Example: rectTop 600 with density 3 gives a top margin of 600 - 96 = 504 px.
            instructTextParams.topMargin = (int) (rectTop - 32 * density);

            if (showCloseButton) {

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    Bitmap closeBitmap = decodeAsset("cui_close.png", opts);
                    closeImageView.setImageBitmap(closeBitmap);

                    closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                    closeParams.leftMargin = (int) (20 * density);
                    closeParams.topMargin = (int) (30 * density);

                    closeImageView.setFocusableInTouchMode(false);
                    closeImageView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            Log.e("closeImageViewonClick", "onClick");

                            // Close reports RESULT_CANCELED to the caller and ends the activity.
                            ISBaseScanActivity.this.setResult(RESULT_CANCELED);
                            ISBaseScanActivity.this.finish();
                        }
                    });


                    BitmapFactory.Options opts1 = new BitmapFactory.Options();
                    opts1.inSampleSize = 1;
                    final Bitmap flashOnBitmap = decodeAsset("cui_flash.png", opts1);
                    final Bitmap flashOffBitmap = decodeAsset("cui_flash_close.png", opts1);

                    if (flashOnBitmap == null)
                        return;

                    if (flashOffBitmap == null)
                        return;

                    flashImageView.setImageBitmap(flashOffBitmap);
                    flashParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                    flashParams.rightMargin = (int) (20 * density);
                    flashParams.topMargin = (int) (30 * density);

                    flashImageView.setFocusableInTouchMode(false);

                    flashImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (flashOn) {
                                flashImageView.setImageBitmap(flashOffBitmap);
                                turnLightOff(camera);
                                flashOn = false;
                            } else {
                                flashImageView.setImageBitmap(flashOnBitmap);
                                turnLightOn(camera);
                                flashOn = true;
                            }

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } else {
            int displayWidth = getResources().getDisplayMetrics().widthPixels;

            // The text box is as wide as the screen before rotation, so rotating it 90 degrees
            // about its centre turns it into a column as tall as the screen width.
            instructTextParams = new RelativeLayout.LayoutParams(displayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            instructionText.setRotation(90);
            instructionText.setGravity(Gravity.CENTER);
            instructTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            float density = getResources().getDisplayMetrics().density;
            instructTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // The negative margin pushes the unrotated box past the right edge so that, after
            // rotation about its centre, the text column sits 20 dp in. Example: width 1080 and
            // density 3 give 60 - 540 = -480, so the box runs from 480 to 1560 and its centre is
            // at 1020, 60 px from the right edge.
            instructTextParams.rightMargin = (int) (20 * density) - displayWidth / 2;


        if (showCloseButton) {

            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                Bitmap closeBitmap = decodeAsset("cui_close.png", opts);
                closeImageView.setImageBitmap(closeBitmap);

                closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                Log.e("density", density + "");
                Log.e("width", displayWidth + "");
                closeParams.rightMargin = (int) (20 * density);
                closeParams.bottomMargin = (int) (30 * density);

                closeImageView.setFocusableInTouchMode(false);
                closeImageView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        Log.e("closeImageViewonClick", "onClick");

                        ISBaseScanActivity.this.setResult(RESULT_CANCELED);
                        ISBaseScanActivity.this.finish();
                    }
                });

                BitmapFactory.Options opts1 = new BitmapFactory.Options();
                opts1.inSampleSize = 1;
                final Bitmap flashOnBitmap = decodeAsset("cui_flash.png", opts1);
                final Bitmap flashOffBitmap = decodeAsset("cui_flash_close.png", opts1);

                if (flashOnBitmap == null)
                    return;

                if (flashOffBitmap == null)
                    return;

                flashImageView.setImageBitmap(flashOffBitmap);

                flashParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                flashParams.addRule(RelativeLayout.ALIGN_TOP, -1);
                flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                Log.e("density", density + "");
                Log.e("width", displayWidth + "");
                flashParams.rightMargin = (int) (20 * density);
                flashParams.topMargin = (int) (30 * density);

                flashImageView.setFocusableInTouchMode(false);

                flashImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (flashOn) {
                            flashImageView.setImageBitmap(flashOffBitmap);
                            turnLightOff(camera);
                            flashOn = false;
                        } else {
                            flashImageView.setImageBitmap(flashOnBitmap);
                            turnLightOn(camera);
                            flashOn = true;
                        }

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        }

        // The text view is always added, even with a null tip. The close button is added once its
        // params are built, and the flash button only when both flash icons decoded.
        rootLayout.addView(instructionText, instructTextParams);

        if (showCloseButton) {
            if (closeParams != null) {
                rootLayout.addView(closeImageView, closeParams);
            }

            if (flashParams != null) {

                rootLayout.addView(flashImageView, flashParams);
            }

        }

        overlaysAdded = true;
    }

    /**
     * Decodes a bitmap from the app's assets with the given options and closes the stream even
     * when decoding throws. A missing asset throws IOException, and data that BitmapFactory cannot
     * decode gives null.
     */
    private Bitmap decodeAsset(String name, BitmapFactory.Options opts) throws IOException {
        InputStream in = getAssets().open(name);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /**
     * Switches the camera to torch mode when torch is listed and not already active. A null
     * camera, null parameters or a null flash-mode list (no flash) make it a no-op. It is static,
     * so it works only on the camera passed in.
     */
    public static void turnLightOn(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes
                    .contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Counterpart of turnLightOn for FLASH_MODE_OFF. Parameters are written only when the mode
     * actually changes, and it logs instead when off mode is not listed.
     */
    public static void turnLightOff(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes
                    .contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } else {
                Log.d("turnLightOff", "FLASH_MODE_OFF not supported");
            }
        }
    }

    /**
     * Hook called on the detection thread for each NV21 landscape frame, with the guide rectangle
     * in landscape preview coordinates. A non-null result must hold four corner points as eight
     * ints (x0, y0 … x3, y3) in those coordinates; null means no border, which is what this class
     * returns.
     */
    public int[] detectBorder(byte[] data, int width, int height,
                              int rectLeft, int rectTop, int rectRight, int rectBottom) {
        return null;
    }

    /**
     * Hook called only for a frame whose border matched the guide. A positive result ends the
     * detection thread and stops frame requests, while zero or less keeps scanning; this class
     * returns 0.
     */
    public int recognizeCard(byte[] data, int width, int height) {
        return 0;
    }

    /**
     * Sends the stop frame so the detection thread leaves its blocking take, and drops any pending
     * autofocus message.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detectThread != null) {
            detectThread.stopDetecting();
        }
        autoFocusHandler.removeMessages(100);

    }

    /**
     * Reopens the camera on every resume, because onPause always releases it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Camera.open throws when the camera cannot be connected; the error dialog then
            // finishes the activity, and hasResumed is left as it was.
            camera = Camera.open(backCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            showCameraError();
            return;
        }

        previewLayout.setCamera(camera);
        // Must come after the open, because it sets the display orientation on the camera field.
        CameraInfo cameraInfo = getCameraInfo(backCameraId);

        try {
            // The detection thread re-arms this callback after each frame, so frames are delivered
            // one at a time. Once it has ended on a recognized card, no frame is asked for.
            if (detectThread == null || detectThread.isAlive())
                camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On the first resume the surface callbacks have not fired yet and will start the preview
        // themselves. On later resumes the surface may still exist, so its callbacks are replayed
        // by hand with the newly opened camera.
        if (hasResumed) {
            previewLayout.surfaceCreated(previewLayout.surfaceHolder);
            previewLayout.surfaceChanged(previewLayout.surfaceHolder, 0,
                    previewLayout.surfaceView.getWidth(), previewLayout.surfaceView.getHeight());
        }
        // Autofocus is restarted because its loop stopped when onPause cleared camera (a message
        // still pending is replaced). Before the first frame, that frame starts it.
        if (detectThread != null) {
            autoFocusHandler.removeMessages(100);
            autoFocusHandler.sendEmptyMessageDelayed(100, 100);
        }
        hasResumed = true;
    }

    /**
     * Non-cancelable dialog whose only button finishes the activity; used when opening the camera
     * or attaching the preview surface fails.
     */
    final void showCameraError() {
        new AlertDialog.Builder(this)
                .setMessage(Resource.getCameraErrorString())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * True only when the list is non-null and contains value, so a null list from the camera API
     * yields false.
     */
    public boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    /**
     * Sets the camera display orientation to match the screen rotation.
     */
    CameraInfo getCameraInfo(int cameraId) {
        // Offsets the sensor orientation by the screen rotation. Sensor 90 with ROTATION_0 gives
        // 90, and sensor 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps
        // the value non-negative before the modulo.
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = (cameraInfo.orientation - degrees + 360) % 360;
        try {
            // Uses the camera field, so this must run after the camera is opened; a failure is
            // only logged.
            camera.setDisplayOrientation(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraInfo;
    }

    /**
     * Clears the field before releasing, so the autofocus loop, tap handler and detection thread
     * see null on their next check. The frame callback is detached before release.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            Camera c = camera;
            camera = null;

            try {
                c.setOneShotPreviewCallback(null);
                previewLayout.setCamera(null);
                c.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on the first preview frame and never replaced, so a thread that ended after a
     * recognition stays here, and onResume then requests no more frames.
     */
    private BorderDetectThread detectThread;

    /**
     * Runs once per one-shot request, on the thread that opened the camera. The first frame starts
     * the detection thread and, 100 ms later, the autofocus loop; each frame, with the current
     * preview size, goes into the thread's single-slot queue.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Parameters params = camera.getParameters();
        Size size = params.getPreviewSize();

        int previewWidth = size.width;
        int previewHeight = size.height;
        if (detectThread == null) {
            detectThread = new BorderDetectThread();
            detectThread.start();
            autoFocusHandler.sendEmptyMessageDelayed(100, 100);
        }
        detectThread.enqueueFrame(data, previewWidth, previewHeight);
    }

    /**
     * Holds the SurfaceView with the overlay on top of it. It picks a preview size during measure,
     * fits both children to that size's portrait aspect during layout, and starts the preview when
     * the surface changes.
     */
    final class PreviewLayout extends ViewGroup implements SurfaceHolder.Callback {
        SurfaceHolder surfaceHolder;
        SurfaceView surfaceView;
        private List<Camera.Size> supportedSizes;
        private Size previewSize;
        private Camera camera;
        private BorderOverlayView borderOverlay;
        private ISBaseScanActivity activity;

        PreviewLayout(Context context) {
            super(context);
            activity = ISBaseScanActivity.this;

            surfaceView = new SurfaceView(context);
            // Added first, so getChildAt(0) in onLayout is the surface and the overlay draws over
            // it.
            addView(surfaceView);


            borderOverlay = new BorderOverlayView(context);
            addView(borderOverlay);


            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }

        /**
         * Caching the supported sizes and requesting layout lets onMeasure pick a preview size
         * before surfaceChanged needs one; passing null keeps the previously cached sizes.
         */
        public void setCamera(Camera camera) {
            this.camera = camera;
            if (this.camera != null) {
                try {
                    supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
                    requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 计算最佳的预览大小：高度最接近 targetHeight 的尺寸
         */
        private Size chooseBestPreviewSize(
                List<Size> sizes, int viewHeight, int viewWidth, int targetHeight) {
            // Sizes must be within 0.2 of the target ratio and also within 0.02 of 1.77 (about
            // 16:9); the one whose height is closest to targetHeight wins. For a 1080x1920 view,
            // 1920x1080 has a ratio of about 1.778 and height 1080, so it is chosen. Returns null
            // only for a null list.
            final double ASPECT_TOLERANCE = 0.2;
            double targetRatio = (double) viewHeight / viewWidth;
            if (sizes == null) {
                return null;
            }
            Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;

                // Try to find an size match aspect ratio and size
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    if (Math.abs(ratio - 1.77f) < 0.02) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                // Fallback that ignores aspect ratio and picks the size whose height is closest to
                // targetHeight. It is the first such size on a tie, and null only if the list is
                // empty.
                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Fills whatever space the parent allows, then picks previewSize. The target height is the
         * view width when that lies in 721 to 1080, and 720 otherwise: width 1080 targets 1080,
         * and width 1440 targets 720.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int suggestedWidth = getSuggestedMinimumWidth();
            int suggestedHeight = getSuggestedMinimumHeight();
            int w = resolveSize(suggestedWidth, widthMeasureSpec);
            int h = resolveSize(suggestedHeight, heightMeasureSpec);
            setMeasuredDimension(w, h);

            Log.e("ISCardScanActivity", "xxxx onMesaure " + w + " " + h);
            //choose preferred preview size
            if (supportedSizes != null) {
                int targetHeight = 720;
                if (w > 720 && w <= 1080) {
                    targetHeight = w;
                }
                // The arguments are (h, w, targetHeight), so the target ratio is viewHeight /
                // viewWidth. That matches a landscape preview size's width / height while the view
                // is in portrait.
                previewSize = chooseBestPreviewSize(supportedSizes, h, w, targetHeight);
            }
        }

        /**
         * Swaps previewSize's sides because it is landscape while the view is portrait, then fits
         * the surface and overlay to that aspect, centred, and only when the bounds changed.
         * Example: a 1080x2160 view with a 1920x1080 preview gives 1080*1920 < 2160*1080, so both
         * children span the full width and are 1920*1080/1080 = 1920 tall, from y 120 to 2040.
         */
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed && getChildCount() > 0) {
                View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;
                if (previewSize != null) {
                    previewWidth = previewSize.height;
                    previewHeight = previewSize.width;
                }

                // Center the child SurfaceView within the parent.
                if (width * previewHeight > height * previewWidth) {
                    // This branch is for a view wider than the preview aspect: the children are
                    // narrowed to previewWidth*height/previewHeight and centred horizontally.
                    final int scaledChildHeight = previewWidth * height / previewHeight;
                    child.layout((width - scaledChildHeight) / 2, 0,
                            (width + scaledChildHeight) / 2, height);
                    borderOverlay.layout((width - scaledChildHeight) / 2, 0,
                            (width + scaledChildHeight) / 2, height);
                } else {
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledChildHeight) / 2,
                            width, (height + scaledChildHeight) / 2);
                    borderOverlay.layout(0, (height - scaledChildHeight) / 2,
                            width, (height + scaledChildHeight) / 2);
                }
            }
        }

        /**
         * Attaches the surface to the camera. It is skipped while no camera is open, and any
         * failure shows the error dialog.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (camera == null)
                    return;
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                activity.showCameraError();

                Log.e("ISCardScanActivity", "IOException caused by setPreviewDisplay()", e);
            }
        }

        /**
         * Stops the preview and clears hasResumed, so the next onResume does not replay callbacks
         * on a surface that is gone; the new surface's own callbacks set it up instead.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            hasResumed = false;
        }

        /**
         * Applies previewSize with the NV21 format that the detection hooks receive, passes the
         * size to the overlay and starts the preview. previewSize comes from onMeasure; any
         * exception here is only logged, and the preview is then not started.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.e("ISCardScanActivity", "xxxx surfaceChanged " + w + ", " + h);
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    requestLayout();

                    //set boundary when get preview size
                    borderOverlay.setPreviewSize(previewSize.width, previewSize.height);

                    camera.setParameters(parameters);
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called from the detection thread; postInvalidate is the call that may be made off the UI
         * thread to request the redraw that recolours the corners.
         */
        public void setBorder(int[] pts, boolean matched) {
            borderOverlay.borderPoints = pts;
            borderOverlay.matched = matched;
            borderOverlay.postInvalidate();
        }
    }

    /**
     * Draws a dimmed mask outside a rounded guide rectangle, plus four corner brackets. The
     * rectangle uses the same fractions of the view size that the detection thread applies to the
     * preview, so both describe the same area.
     */
    final class BorderOverlayView extends View {
        int previewWidth;
        int previewHeight;
        int[] borderPoints;
        boolean matched;
        private ISBaseScanActivity activity;
        private Path borderPath = new Path();
        private RectF borderRect = new RectF();
        private Paint strokePaint;
        private Paint maskPaint;
        /**
         * Scaled by density in the constructor; strokeWidth is replaced outright by 4 dp.
         */
        private float cornerRadius = 12f;
        private float cornerLength = 30.0f;
        private float strokeWidth = 8.0f;
        public BorderOverlayView(Context context) {
            super(context);
            activity = ISBaseScanActivity.this;

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            cornerRadius = cornerRadius * density;
            strokePaint.setTextSize(16 * density);
            if (Build.VERSION.SDK_INT > 11) {
                // Software layer so that the clipPath in onDraw is drawn in software rather than
                // through hardware acceleration.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            maskPaint = new Paint();
            maskPaint.setColor(0xcceeeeee);
            maskPaint.setAntiAlias(true);

            cornerLength = cornerLength * density;
            strokeWidth = 4 * density;
        }

        public void setPreviewSize(int width, int height) {
            this.previewWidth = width;
            this.previewHeight = height;
        }

        /**
         * Recomputes the guide whenever the overlay is resized, then asks the activity to add its
         * overlay views at the new top. Vertical uses 5% side margins and a height of 0.618 times
         * the width. Example, 1080x1920: left 54, right 1026, height 600.7, top 659.65, bottom
         * 1260.35.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Log.e("onDraw", "getWidth:" + getWidth() + ",getHeight:" + getHeight());
            Log.e("onDraw", "previewHeight:" + previewHeight + ",previewWidth:" + previewWidth);
            //draw the guide rectangle
            float left = 0.0f;
            float right = 0.0f;
            float top = 0.0f;
            float bottom = 0.0f;

            if (activity.isVertical) {
                left = 0.05f * getWidth();
                right = getWidth() - left;
                top = (getHeight() - (right - left) * 0.618f) / 2;
                bottom = getHeight() - top;
            } else {
                left = 0.125f * getWidth();
                right = getWidth() - left;
                // Horizontal example for 1080x1920: left 135, right 945, height 810 / 0.618 =
                // 1310.7, top 304.7, bottom 1615.3.
                top = (getHeight() - (right - left) / 0.618f) / 2;
                bottom = getHeight() - top;
            }
            borderPath.reset();
            borderRect.set(left, top, right, bottom);
            borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
            activity.addOverlayViews((int) borderRect.top);
        }

        /**
         * Darkens everything outside the guide by clipping the rounded path out, then draws two
         * strokes per corner, each cornerLength long. Offsetting by half the stroke width keeps
         * the strokes inside the rectangle.
         */
        @Override
        public void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipPath(borderPath, Region.Op.DIFFERENCE);
            canvas.drawColor(0xaa000000);
            canvas.restore();

            // matched comes from setBorder, so the corners take the match colour for frames that
            // scored as matched.
            if (matched)
                strokePaint.setColor(activity.borderColorMatch);
            else
                strokePaint.setColor(activity.borderColorNormal);

            float cLeft = cornerLength;
            float cWidth = strokeWidth;
            strokePaint.setStrokeWidth(cWidth);

            //top-left
            canvas.drawLine(borderRect.left, borderRect.top + cWidth / 2, borderRect.left + cLeft + cWidth / 2, borderRect.top + cWidth / 2, strokePaint);
            canvas.drawLine(borderRect.left + cWidth / 2, borderRect.top + cWidth / 2, borderRect.left + cWidth / 2, borderRect.top + cLeft + cWidth / 2, strokePaint);

            //top-right
            canvas.drawLine(borderRect.right - cLeft - cWidth / 2, borderRect.top + cWidth / 2, borderRect.right, borderRect.top + cWidth / 2, strokePaint);
            canvas.drawLine(borderRect.right - cWidth / 2, borderRect.top + cWidth / 2, borderRect.right - cWidth / 2, borderRect.top + cLeft + cWidth / 2, strokePaint);

            //bottom-right
            canvas.drawLine(borderRect.right - cLeft - cWidth / 2, borderRect.bottom - cWidth / 2, borderRect.right, borderRect.bottom - cWidth / 2, strokePaint);
            canvas.drawLine(borderRect.right - cWidth / 2, borderRect.bottom - cLeft - cWidth / 2, borderRect.right - cWidth / 2, borderRect.bottom - cWidth / 2, strokePaint);

            //bottom-left
            canvas.drawLine(borderRect.left, borderRect.bottom - cWidth / 2, borderRect.left + cLeft + cWidth / 2, borderRect.bottom - cWidth / 2, strokePaint);
            canvas.drawLine(borderRect.left + cWidth / 2, borderRect.bottom - cLeft - cWidth / 2, borderRect.left + cWidth / 2, borderRect.bottom - cWidth / 2, strokePaint);
        }
    }

    /**
     * Takes frames from a one-slot queue, maps the guide rectangle into preview coordinates,
     * scores the detected corners against it and calls recognizeCard on a match. It loops until a
     * one-byte stop frame, a positive recognition or an exception.
     */
    final class BorderDetectThread extends Thread {
        private ISBaseScanActivity activity;
        /**
         * Capacity 1: add throws IllegalStateException if a frame is still waiting. Frames come
         * only from the one-shot callback, which this thread re-arms after finishing each one.
         */
        private ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(1, false);
        private int previewWidth;
        private int previewHeight;
        /**
         * Count of matching frames in a row. A scored frame of 2 or less resets it; frames with no
         * detected border leave it unchanged.
         */
        private int consecutiveHits = 0;

        BorderDetectThread() {
            activity = ISBaseScanActivity.this;
        }

        /**
         * The one-byte array is the stop signal, and the -1 sizes leave the stored preview size
         * unchanged.
         */
        public final void stopDetecting() {
            enqueueFrame(new byte[1], -1, -1);
        }

        public final void run() {
            try {
                // Guide rectangle in portrait preview coordinates; -1 means not yet computed, and
                // it is computed only once, from the first frame's size.
                float cardRectRight = -1, cardRectLeft = -1;
                float cardRectBottom = -1;
                float cardRectTop = -1;
                while (true) {
                    byte[] data = frameQueue.take();

                    // a one-byte frame is the stop signal
                    if (data.length == 1)
                        break;

                    if (cardRectRight < 0) {
                        int pw = previewWidth;
                        int ph = previewHeight;
                        // the guide rectangle in rotated (portrait) coordinates
                        if (activity.isVertical) {
                            cardRectLeft = ph * 0.05f;
                            cardRectRight = ph - cardRectLeft;
                            //decide the height of card
                            cardRectTop = (pw - (cardRectRight - cardRectLeft) * 0.618f) / 2;
                            cardRectBottom = pw - cardRectTop;
                        } else {
                            // Same fractions as the overlay, using ph as the portrait width and pw
                            // as its height. Example pw 1920, ph 1080, horizontal: left 135, right
                            // 945, top 304.7, bottom 1615.3.
                            cardRectLeft = ph * 0.125f;
                            cardRectRight = ph - cardRectLeft;
                            cardRectTop = (pw - (cardRectRight - cardRectLeft) / 0.618f) / 2;
                            cardRectBottom = pw - cardRectTop;
                        }
                    }

                    Log.e("ISCardScanActivity", "XXXXXXX " + previewWidth + ", " + previewHeight + "- [ " +
                            cardRectTop + ", " + (previewHeight - cardRectRight)
                            + ", " + cardRectBottom + ", " + (previewHeight - cardRectLeft) + "]");

                    long t11 = System.currentTimeMillis();
                    // detectBorder takes the guide rectangle in landscape preview coordinates,
                    // while the cardRect values are portrait ones, so each edge is rotated back:
                    // left = portrait top, top = ph - portrait right, right = portrait bottom,
                    // bottom = ph - portrait left. With pw 1920, ph 1080 and a vertical card, the
                    // portrait rect (54, 668, 1026, 1251) is passed as (668, 54, 1251, 1026).
                    int ret[] = activity.detectBorder(data, previewWidth, previewHeight,
                            (int) cardRectTop, (int) (previewHeight - cardRectRight), (int) cardRectBottom,
                            (int) (previewHeight - cardRectLeft));
                    long t12 = System.currentTimeMillis();
                    Log.e("ISCardScanActivity", "DetectCard retXX " + ret + "  " + (t12 - t11) + "           " + Arrays.toString(ret));

                    boolean matched = false;
                    if (ret != null) {
                        // rotate the detected corner points into portrait coordinates
                        for (int ii = 0; ii < 4; ++ii) {
                            int xtmp = ret[0 + 2 * ii];
                            ret[0 + 2 * ii] = previewHeight - ret[1 + 2 * ii];
                            ret[1 + 2 * ii] = xtmp;
                        }
                        // A corner counts when both of its coordinates are within 120 px of the
                        // matching guide corner.
                        int otherSideLenTopLimit = 120;
                        int shortSideLenTopLimit = 120;
                        int[] rectBound = {(int) cardRectLeft, (int) cardRectTop,
                                (int) cardRectRight, (int) cardRectBottom};

                        {
                            int match_score = 0;
                            // After rotation, ret[6..7] is checked against the top-left, ret[0..1]
                            // the top-right, ret[2..3] the bottom-right and ret[4..5] the
                            // bottom-left, so detectBorder's point order has to fit this.
                            if (Math.abs(rectBound[0] - ret[6]) < otherSideLenTopLimit &&
                                    Math.abs(rectBound[1] - ret[7]) < otherSideLenTopLimit) {
                                ++match_score;
                            }
                            if (Math.abs(rectBound[2] - ret[0]) < otherSideLenTopLimit &&
                                    Math.abs(rectBound[1] - ret[1]) < otherSideLenTopLimit) {
                                ++match_score;
                            }
                            if (Math.abs(rectBound[2] - ret[2]) < shortSideLenTopLimit &&
                                    Math.abs(rectBound[3] - ret[3]) < shortSideLenTopLimit) {
                                ++match_score;

                            }
                            if (Math.abs(rectBound[0] - ret[4]) < shortSideLenTopLimit &&
                                    Math.abs(rectBound[3] - ret[5]) < shortSideLenTopLimit) {
                                ++match_score;
                            }
                            Log.e("ISCardScanActivity", "inside " + Arrays.toString(ret) +
                                    " <>" + rectBound[0]
                                    + ", " + rectBound[1] + ", " + rectBound[2] + ", " +
                                    rectBound[3]
                                    + "           " + match_score
                            );


                            // At least three of the four corners must fit. consecutiveHits is
                            // always above 0 after the increment, so a single matching frame sets
                            // matched.
                            if (match_score > 2) {
                                ++consecutiveHits;  // match
                                if (consecutiveHits > 0) {
                                    matched = true;
                                }
                            } else {
                                consecutiveHits = 0;  // not match
                            }
                        }
                    }
                    // Also called with null when no border was found, so the overlay returns to
                    // the normal colour.
                    activity.previewLayout.setBorder(ret, matched);
                    if (matched) {
                        int recognizeResult = activity.recognizeCard(data, previewWidth, previewHeight);
                        // A positive result leaves the loop without re-arming the callback, so no
                        // further frames are requested.
                        if (recognizeResult > 0) {
                            break;
                        }
                    }

                    // Requests exactly one next frame; skipped once the camera is closed or the
                    // activity is finishing, and in the closed case onResume re-arms it.
                    if (activity.camera != null && !activity.isFinishing()) {
                        try {
                            activity.camera.setOneShotPreviewCallback(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted take, ends the thread after it is
                // logged.
                e.printStackTrace();
            }

        }

        /**
         * Called on the UI thread; it stores the size only when width is positive, then puts the
         * frame into the single slot.
         */
        public final void enqueueFrame(byte[] data, int width, int height) {
            Log.e("ISCardScanActivity", "xxx adddetect " + width + " " + height);
            if (width > 0) {
                previewWidth = width;
                previewHeight = height;
            }

            frameQueue.add(data);
        }
    }
}
