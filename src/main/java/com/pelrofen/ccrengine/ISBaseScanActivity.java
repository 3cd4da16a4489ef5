/*
 * Runs a full-screen, portrait-locked camera preview for card scanning and passes its frames one
 * at a time to a background thread that calls detectBorder and then recognizeCard, both of which
 * are empty defaults here. onResume opens the back camera, sets its display rotation and focus
 * modes, and arms a one-shot preview callback; onPreviewFrame puts each frame into a single-slot
 * queue, and the worker thread asks for the next frame until recognizeCard returns a positive
 * code. PreviewView picks a preview size, centers the SurfaceView to match it and starts the
 * preview when the surface changes, while OverlayView dims the area outside a rounded card frame
 * and draws its corners. A main-thread Handler runs delayed focus requests, and onPause clears the
 * camera field before releasing it, so the handler, the touch listener and the worker thread all
 * check for null before using the camera.
 */
package com.pelrofen.ccrengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Camera preview activity that hands preview frames to card border detection and recognition.
 */
public class ISBaseScanActivity extends Activity implements PreviewCallback {

    /**
     * Intent extra keys read in onCreate; the orientation extra takes ORIENTATION_VERTICAL to turn
     * on the vertical layout, and any other value, or none, leaves the horizontal one.
     */
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    public static final String EXTRA_KEY_DEBUG_MODE = "EXTRA_KEY_DEBUG_MODE";
    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";
    public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL";
    public static final String EXTRA_SHOW_EXPIRE = "EXTRA_SHOW_EXPIRE";

    private String tips  = null;
	Camera camera;
    private int cameraCount;
    /**
     * Index of the last back-facing camera found in onCreate; it stays 0 when no camera reports
     * CAMERA_FACING_BACK.
     */
    private int backCameraId;
    boolean previewActive = false;
    /**
     * Chooses the card frame shape in both OverlayView and the worker thread: true gives a wide
     * frame (height 0.618 of its width) and false a tall one (height = width / 0.618), with the
     * tips text rotated.
     */
    boolean vertical = false;
    private RelativeLayout rootLayout;
    private int colorNormal = Color.GREEN;
    private int colorMatch = Color.WHITE;
    private PreviewView previewView;
    private boolean showCardSample = false;
    private ImageView flashButton;
    /**
     * Subclasses must set this before onResume for the torch button to be created; it is built
     * once, only when the camera lists FLASH_MODE_TORCH.
     */
    protected boolean flashEnabled = false;
    
    private boolean showExpire = true;

    /**
     * Guards addTips, which OverlayView calls on every size change, so the tips text view is added
     * to the layout once.
     */
    private boolean tipsAdded = false;

    /**
     *
     * @param top top of the frame
     */
    final void addTips(int top) {
        if (tipsAdded) {
            return;
        }
        TextView tipsText = new TextView(this);
        tipsText.setTextSize(16);
        tipsText.setTextColor(Color.WHITE);
        tipsText.setText(tips);
        LayoutParams tipsParams;

        // Horizontal mode rotates the text 90 degrees, and View.setRotation only exists from API
        // level 11, so older devices fall back to the plain layout below.
        if (!vertical && Build.VERSION.SDK_INT >= 11) {
            int width = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            tipsParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            // The view is as wide as the screen and pinned to the right, so a negative margin of
            // half the width moves its center to 20dp from the right edge before the rotation.
            // With width 1080 and density 3: 60 - 540 = -480, so the view spans 480 to 1560 and
            // its center sits at 1020.
            tipsParams.rightMargin = (int) (20 * density) - width / 2;
            tipsText.setRotation(90);
            tipsText.setGravity(Gravity.CENTER);

            tipsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            tipsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        } else {
            tipsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tipsText.setGravity(Gravity.CENTER_HORIZONTAL);

            tipsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Places the text 32dp above the top of the card frame; with frame top 700 and density
            // 3 the margin is 700 - 96 = 604.
            tipsParams.topMargin = (int) (top - 32 * getResources().getDisplayMetrics().density);
        }

        // Adding after the PreviewView puts the text on top of the preview and the overlay.
        rootLayout.addView(tipsText, tipsParams);
        tipsAdded = true;
    }

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);

		// The layout math in PreviewView.onLayout swaps the preview width and height, which relies
		// on this fixed portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        String orientation = null;
        if (intent != null) {
            // Missing extras keep their defaults: white for match, green for normal, no tips text,
            // and the expiry line shown.
            orientation = intent.getStringExtra(EXTRA_KEY_ORIENTATION);
            colorMatch = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH, Color.WHITE);
            colorNormal = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL, Color.GREEN);
            tips = intent.getStringExtra(EXTRA_KEY_TIPS);
            
            showExpire = intent.getBooleanExtra(EXTRA_SHOW_EXPIRE, true);
        }

        if (orientation != null && orientation.equals(ORIENTATION_VERTICAL)) {
            vertical = true;
        }

        previewView = new PreviewView(this);
        float density = getResources().getDisplayMetrics().density;

        rootLayout = new RelativeLayout(this);
        // The same translucent grey that OverlayView paints outside the card frame, so any area
        // the centered preview leaves uncovered looks the same.
        rootLayout.setBackgroundColor(0xaa666666);

        LayoutParams previewParams = new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
        rootLayout.addView(previewView, previewParams);
        // requestWindowFeature above must run before setContentView, which the platform requires.
        setContentView(rootLayout);

        // 背面カメラ検査
        cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The loop does not stop at the first match, so with several back cameras the highest
		// index wins.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
		    Camera.getCameraInfo(camIdx, cameraInfo);
		    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = camIdx;
            }
		}

        // Creates a "bcs" folder in external storage; mkdir returns false when it already exists
        // or cannot be made, and that result is not checked.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String parent = path + "/bcs";
        (new File(parent)).mkdir();

        previewView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The camera field is null between onPause and a successful open in onResume, so
                // touches then do nothing.
                if (ISBaseScanActivity.this.camera != null) {
                    try {
                        // A tap switches from continuous focus to the mode chosen in onResume
                        // (auto, or the camera's current mode) and runs one autofocus pass.
                        Parameters cameraPara = ISBaseScanActivity.this.camera.getParameters();

                        // 现在是否自动聚焦状态
                        if (!TextUtils.equals(focusMode, cameraPara.getFocusMode())) {
                            cameraPara.setFocusMode(focusMode);
                            ISBaseScanActivity.this.camera.setParameters(cameraPara);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ISBaseScanActivity.this.camera.autoFocus(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 连续自动聚焦
                    if (continuousFocusSupported) {
                        // Removing the pending message first means repeated taps keep pushing back
                        // the return to continuous focus; it happens 3 seconds after the last tap.
                        handler.removeMessages(101);
                        handler.sendEmptyMessageDelayed(101, 3000);
                    }
                }
                // Returning false leaves the touch unconsumed, so other handlers still see it.
                return false;
            }
        });
	}

    /**
     * Called by the worker thread with the NV21 frame and the card frame bounds in preview pixels;
     * this default returns null, and the thread discards the result. The method is public and not
     * final, so subclasses can override it.
     */
    public int[] detectBorder(byte[] data, int previewWidth, int previewHeight, int left, int top, int right, int bottom) {
        return null;
    }

    private FrameProcessorThread frameProcessor;

	@Override protected void onDestroy() {
		super.onDestroy();
		// signalStop queues the one-byte stop frame that ends the worker loop.
		if (frameProcessor != null) {
			frameProcessor.signalStop();
		}
		// Drops a pending one-shot autofocus request so it does not run after destroy.
		handler.removeMessages(100);
	}

	/**
	 * Sets the flag that OverlayView.onDraw checks to draw the sample card number and expiry text
	 * inside the frame.
	 */
	protected final void showCardSample(int effectSampleId) {
        showCardSample = true;
	}

	/**
	 * Focus mode used after a tap: FOCUS_MODE_AUTO when the camera supports it, otherwise the mode
	 * the camera reported when opened in onResume.
	 */
	private String focusMode = null;
	
	/**
	 * Set in onResume when continuous-picture focus is supported; it turns on the delayed return
	 * to that mode after a tap.
	 */
	private boolean continuousFocusSupported = false;
	
	@Override
	protected void onResume() {
		super.onResume();

        try {
        	// Camera.open throws RuntimeException when the camera is in use or cannot be reached;
        	// the dialog then finishes the activity and nothing else in onResume runs.
        	camera = Camera.open(backCameraId);
		} catch (RuntimeException ex) {
			ex.printStackTrace(); // 打开摄像头失败
			showCameraError();
			return;
		}

        // Gives PreviewView the supported preview sizes and triggers a new measure so a preview
        // size is chosen.
        previewView.setCamera(camera);

        int rotation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(backCameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }

        // Subtracting the display rotation from the sensor mounting angle gives the clockwise turn
        // for setDisplayOrientation; adding 360 keeps it non-negative. A sensor at 90 with the
        // display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
        rotation = (info.orientation - degrees + 360) % 360;

        try {
        	camera.setDisplayOrientation(rotation);
        	Parameters parameters = camera.getParameters();

        	// 预设对焦模式
        	focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			// isSupported returns false for a null list, so a camera that lists no focus modes
			// keeps its current mode.
			if (!isSupported(focusMode, supportedFocusModes)) {
				focusMode = parameters.getFocusMode();
			}

			// 持续自动聚焦
			String continueAutoFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			// Continuous-picture focus replaces the default mode right away, and a tap only leaves
			// it for a while.
			if (isSupported(continueAutoFocus, supportedFocusModes)) {
			    continuousFocusSupported = true;
			    parameters.setFocusMode(continueAutoFocus);
			    camera.setParameters(parameters);
			}


        } catch(Exception e) {
        	e.printStackTrace();
        }

			try {
                // A one-shot callback delivers a single frame. FrameProcessorThread re-arms it
                // after each frame it processes; once it has ended on a read card, none is asked for.
                if (frameProcessor == null || frameProcessor.isAlive())
                    camera.setOneShotPreviewCallback(this);
			} catch (Exception ex) {
				ex.printStackTrace(); // 打开摄像头预览失败
			}

		// the surface already exists when resuming, so attach it to the new camera again
		if (previewReady) {
            previewView.surfaceCreated(previewView.holder);
            previewView.surfaceChanged(previewView.holder, 0, previewView.surfaceView.getWidth(), previewView.surfaceView.getHeight());
			// Message 100 runs one autofocus pass 100 ms after the surface is attached again to
			// the reopened camera.
			handler.sendEmptyMessageDelayed(100, 100);
		}

		// From here on, a later resume whose surface still exists attaches it itself;
		// surfaceDestroyed sets this back to false so that the surface callbacks do it instead.
		previewReady = true;

        // Creates the torch button only once, on the first resume with a camera that lists
        // FLASH_MODE_TORCH; later resumes reuse it.
        if (flashEnabled && flashButton == null && camera != null) {
            Parameters parameters = camera.getParameters();
            if (parameters == null) {
                Log.d("ISCardScanActivity", "fail to get camera Parameters");
                return;
            }

            List<String> flashModes = parameters.getSupportedFlashModes();
            // The button starts with the off icon, and the early return leaves no button when the
            // icon bytes do not decode.
            if (flashModes != null && flashModes.size() > 0 && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                LayoutParams flashButtonLayoutParameters = new LayoutParams (
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                flashButtonLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                flashButtonLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                Bitmap bitmap = null;
                flashButton = new ImageView(ISBaseScanActivity.this);

                try {
                    bitmap = BitmapFactory.decodeByteArray(FlashIconResoure.flashoffIcon, 0, FlashIconResoure.flashoffIcon.length);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (bitmap == null) {
                    Log.d("ISCardScanActivity", "bitmap == null");
                    return;
                }

                flashButton.setImageBitmap(bitmap);
                rootLayout.addView(flashButton,flashButtonLayoutParameters);

                flashButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (camera == null) {
                            Log.d("ISCardScanActivity", "fail to open camera");
                            return;
                        }

                        Parameters parameters = camera.getParameters();
                        if (parameters == null) {
                            Log.d("ISCardScanActivity", "parameters is empty");
                            return;
                        }

                        // The toggle reads the camera's current flash mode each time, so the icon
                        // follows the real state after a reopen instead of a stored flag.
                        if (Parameters.FLASH_MODE_TORCH.equals(
                                parameters.getFlashMode())) {
                            // turn off
                            try {
                                // Pending autofocus is cancelled before the parameters change, and
                                // its failure is ignored so the mode switch still runs.
                                camera.cancelAutoFocus();
                            } catch(Exception e) {
                            }

                            try {
                                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                                camera.setParameters(parameters);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(FlashIconResoure.flashoffIcon, 0, FlashIconResoure.flashoffIcon.length);
                                flashButton.setImageBitmap(bitmap);
                            } catch(Exception e) {
                                Log.d("ISCardScanActivity", "turn off ", e);
                            }
                        } else {
                            // turn on
                            try {
                                camera.cancelAutoFocus();
                            } catch(Exception e) {
                            }

                            try {
                                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(FlashIconResoure.flashonIcon, 0, FlashIconResoure.flashonIcon.length);
                                flashButton.setImageBitmap(bitmap);
                            } catch(Exception e) {
                                Log.d("ISCardScanActivity", "turn on ", e);
                            }
                        }
                    }

                });
            }
        }
	}

    final void showCameraError() {
        // Shown when the camera cannot be opened or attached to the surface; it cannot be
        // dismissed except with OK, and OK finishes the activity.
        Builder builder = new AlertDialog.Builder(ISBaseScanActivity.this);
        builder.setMessage(Resource.getCameraErrorString())
           .setCancelable(false)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                	ISBaseScanActivity.this.finish();
               }
           });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
    public   boolean isSupported(String value, List<String> supported) {
        // List.indexOf uses equals, so the match is exact and case-sensitive.
        return supported != null && supported.indexOf(value) >= 0;
    }

	@Override protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The field is cleared before release so that the handler, the touch listener and the
			// worker thread, which all read it, stop using the camera being released.
			Camera cam = camera;
			camera = null;
			try {
				// Clearing the one-shot callback stops a frame being delivered to this activity
				// after release.
				cam.setOneShotPreviewCallback(null);
	            previewView.setCamera(null);
	            cam.release();
			} catch(Exception e) {
				e.printStackTrace(); // 释放失败
			}
		}
	}

	private boolean previewReady = false;

	public void onPreviewFrame(byte[] data, Camera camera) {

        // The preview size is read from the camera parameters on each frame, so the worker thread
        // always gets the size currently set by surfaceChanged.
        Parameters parameters = camera.getParameters();
        Size size = parameters.getPreviewSize(); //获取预览大小

        // The worker thread starts lazily on the first frame and is not replaced afterwards, even
        // after it ends.
        if (frameProcessor == null) {
            frameProcessor = new FrameProcessorThread();
            frameProcessor.start();
        }

        // ArrayBlockingQueue.add throws IllegalStateException when its single slot already holds a
        // frame.
        frameProcessor.submitFrame(data, size.width, size.height);
	}

    /**
     * Called by the worker thread after detectBorder; a positive result ends the thread and stops
     * asking for frames. This default returns 0, which keeps the scan going.
     */
    public int recognizeCard(byte[] data, int previewWidth, int previewHeight) {
        return 0;
    }

    final class FrameProcessorThread extends Thread {
        /**
         * A single-slot hand-off between the camera callback and this thread; take blocks until a
         * frame arrives.
         */
        private ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);
        private int previewWidth;
        private int previewHeight;
        private ISBaseScanActivity activity = ISBaseScanActivity.this;

        public final void signalStop() {
            // A one-byte array stands for stop because real NV21 frames are far longer; passing -1
            // sizes leaves the stored dimensions unchanged, since submitFrame only updates them
            // for a positive width.
            submitFrame(new byte[1], -1, -1);
        }

        public final void run() {
            try {
                // the frame bounds are computed once, from the first frame's size
                float frameTop = -1;
                float frameLeft = -1;
                float frameBottom = -1;
                float frameRight = -1;

                while (true) {

                    byte[] data = queue.take();

                    if (data.length == 1) {
                        break;
                    }

                    // Frames from the one device model named here are turned 180 degrees before
                    // analysis.
                    if ("Nexus 5X".equals(Build.MODEL)) {
                        data = rotateNV21(data, previewWidth, previewHeight, 180);
                    }

                    // Vertical mode uses a 5% top and bottom margin and a wide frame; with a
                    // 1280x720 preview, top is 36, bottom 684, and width 648 * 0.618 = 400.5, so
                    // left is about 439.8 and right about 840.2.
                    if (frameTop < 0) {
                        if (activity.vertical) {
                            // 切り抜きエリア設定
                            frameTop = previewHeight * 0.05f;
                            frameBottom = previewHeight - frameTop;
                            frameLeft = (previewWidth - (previewHeight - frameTop - frameTop) * 0.618f) / 2;
                            frameRight = previewWidth - frameLeft;
                        } else {
                            // Horizontal mode uses a 12.5% margin and a tall frame; with 1280x720,
                            // top is 90, bottom 630, and width 540 / 0.618 = 873.8, so left is
                            // about 203.1 and right about 1076.9.
                            frameTop = previewHeight * 0.125f;
                            frameBottom = previewHeight - frameTop;
                            frameLeft = (previewWidth - (previewHeight - frameTop - frameTop) / 0.618f) / 2;
                            frameRight = previewWidth - frameLeft;
                        }
                    }

                    // BCR SDKにより、名刺領域を取得する
                    // The vertical coordinates are mirrored as previewHeight minus the bound.
                    // Because the margins are symmetric, the values are unchanged: 720-684=36,
                    // 720-36=684.
                    detectBorder(data, previewWidth, previewHeight,
                            (int)frameLeft, (int)(previewHeight - frameBottom),
                            (int)frameRight, (int)(previewHeight - frameTop));

                    int code = recognizeCard(data, previewWidth, previewHeight);

                    // Returning ends run without asking for another frame, so no more frames
                    // arrive and the thread is no longer alive; onResume then arms no callback
                    // either.
                    if (code > 0) {
                        return;
                    }

                    // request the next preview frame
                    Camera nextCamera = activity.camera;
                    // After onPause the camera field is null and no frame is requested; the next
                    // onResume arms the callback again while this thread is alive.
                    if (nextCamera != null && !activity.isFinishing()) {
                        try {
                            nextCamera.setOneShotPreviewCallback(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void submitFrame(byte[] data, int currentPreviewWidth, int currentPreviewHeight) {
            // The size is stored before the frame is queued, so the thread reads dimensions that
            // match the frame it takes.
            if (currentPreviewWidth > 0) {
                previewWidth = currentPreviewWidth;
                previewHeight = currentPreviewHeight;
            }
            queue.add(data);
        }
    }

	// deliver UI request
	Handler handler = new Handler() {
		@Override public final void handleMessage(Message message) {

			// Message 100 runs one autofocus pass; it is sent from onResume after a surface is
			// attached again.
			if (message.what == 100) {
				try {
					if (camera != null)
						camera.autoFocus(null);
				} catch (Exception e) {
					e.printStackTrace();  // 自动对焦本身不要求功能，失败了就失败了
				}
            } else if (message.what == 101) {
                if (camera != null) {
                    try {

                        Parameters p = camera.getParameters();
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(p);

                    } catch (Exception e) {
                    }

                    try {
                        // Cancelling ends any autofocus pass started by the tap, so continuous
                        // focus can take over.
                        camera.cancelAutoFocus();
                    } catch(Exception e) {
                    }
                }
            }

			super.handleMessage(message);
		}
	};

	/**
	 * Holds the camera SurfaceView as child 0 and OverlayView on top of it, sizes both to the
	 * preview aspect ratio, and as the surface holder callback it attaches the camera to the
	 * surface and starts the preview.
	 */
	final class PreviewView extends ViewGroup implements SurfaceHolder.Callback {
		Camera camera;
		SurfaceHolder holder;
		SurfaceView surfaceView;
		private OverlayView overlayView;
		private List<Size> supportedSizes;
		private Size previewSize;

		PreviewView(Context context) {
			super(context);
			surfaceView = new SurfaceView(context);
			addView(surfaceView);
			overlayView = new OverlayView(context);
			addView(overlayView);

			holder = surfaceView.getHolder();
			holder.addCallback(this);
		}

		/**
		 * Storing the supported sizes and asking for layout makes onMeasure choose previewSize
		 * before surfaceChanged needs it; null only clears the reference.
		 */
		public final void setCamera(Camera cam) {
            camera = cam;
            if (camera != null) {
                try {
                    supportedSizes = camera.getParameters().getSupportedPreviewSizes();
                    requestLayout();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
		}

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view takes the size its parent offers; with MATCH_PARENT that is the full root
            // layout.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
            Log.e("ISCardScanActivity", "xxxx onMesaure " + width + " " + height);

            if (supportedSizes == null) {
                return;
            }

            // The target preview height is the view width when it lies in 721..1080, else 720: a
            // 1080-wide view targets 1080, while 720- and 1440-wide views target 720.
            int targetHeight = width > 720 && width <= 1080 ? width : 720;
            previewSize = chooseOptimalSize ( supportedSizes, height, width, targetHeight);
        }

        @Override
        protected final void onLayout(boolean changed, int l, int t, int r, int b) {

            // Layout is redone only when the bounds change; a requestLayout with the same bounds
            // leaves the children where they are.
            if (!changed || getChildCount() <= 0) {
                return;
            }

            // Child 0 is the SurfaceView, added first in the constructor; the overlay is laid out
            // to the same rectangle.
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            if (previewSize != null) {
                // Camera sizes are landscape while the view is portrait, so width and height swap:
                // 1280x720 gives 720 wide by 1280 high.
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }

            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                // The view is wider than the preview ratio, so the child fills the height and is
                // centered horizontally. Otherwise it fills the width: a 1080x2160 view with a
                // 1080x1920 portrait preview gets height 1920 * 1080 / 1080 = 1920, placed from
                // 120 to 2040.
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
                overlayView.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
                overlayView.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);

            }
        }

        public final void surfaceCreated(SurfaceHolder h) {
            try {
				// Without a camera the surface is not attached; onResume calls this method again
				// with the stored holder once a camera is open.
				if (camera == null)
					return;

                camera.setPreviewDisplay(h);
            } catch(Exception e) {
                showCameraError();
				Log.e("ISCardScanActivity", "IOException caused by setPreviewDisplay()", e);
            }
        }

        public final void surfaceDestroyed(SurfaceHolder h) {
        	// Surface will be destroyed when we return, so stop the preview.
        	if (camera != null) {
        		
        		try {
           		 camera.stopPreview();
        		} catch(Exception e) {
        			 e.printStackTrace();  // 释放失败
        		}
        	}

        	// Tells the next onResume that the surface is gone, so it waits for surfaceCreated
        	// instead of attaching the stored holder.
        	previewReady = false;
        }

        /**
         * The view's height over its width is the target ratio, to compare against the
         * landscape sensor sizes. For a 1080x1920 view the target is 1.778, and a 1920x1080 size
         * with height 1080 matches exactly.
         */
        private Size chooseOptimalSize(final List<Size> sizes, final int viewHeight, final int viewWidth, final int targetHeight) {
            final double ASPECT_TOLERANCE = 0.2;

            // Tall views give ratios above 1, matching landscape sizes read as width over height.
            final double targetRatio = (double) viewHeight / viewWidth;
            if (sizes == null)
                return null;

            Size optimalSize = null;

            double minDiff = Double.MAX_VALUE;

            for (final Size size : sizes) {
                // Prefer the size with a matching aspect ratio whose height is closest to
                // targetHeight
                final double ratio = (double) size.width / size.height;
                // A ratio within 0.2 of the target qualifies. Among those, the size whose height
                // is closest to targetHeight wins, and ties keep the earlier entry.
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                // The strict less-than keeps the earlier size when two heights are equally close
                // to the target.
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find one within tolerance? Take a closer one
            if (optimalSize == null) {
                // With no size within the ratio tolerance, the second pass picks on height
                // closeness alone, so any non-empty list yields a size.
                minDiff = Double.MAX_VALUE;
                for (final Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            return optimalSize;
        }

        /**
         * Sets the chosen preview size and the NV21 format, which rotateNV21 and the analysis
         * methods read as their frame layout, then starts the preview.
         */
        public final void surfaceChanged(SurfaceHolder h, int format, int _w, int _h) {
			Log.e("ISCardScanActivity", "xxxx surfaceChanged " + _w + ", " + _h);
            if (camera != null) {
                try {
        			Parameters parameters = camera.getParameters();

                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setPreviewFormat(ImageFormat.NV21);

                    // Lays the children out again so onLayout scales them to the preview size just
                    // set.
                    requestLayout();

                    overlayView.previewWidth = previewSize.width;
                    overlayView.previewHeight = previewSize.height;

                    // Parameters are applied before startPreview, so the first frames already use
                    // the chosen size and format.
                    camera.setParameters(parameters);

                    // Start updating the preview surface.
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();  // 摄像头预览失败
				}
            }
        }
    }

    /**
     * Covers the preview with a translucent mask that has a rounded hole at the card frame, draws
     * corner marks in colorNormal, and can draw sample card text inside the frame.
     */
    final class OverlayView extends View {

        private Path maskPath = new Path();
        private Paint borderPaint;
        private Paint maskPaint;
        private RectF frameRect = new RectF();
        /**
         * Radius, corner length and stroke width are in dp and are multiplied by the screen
         * density in the constructor.
         */
        private float cornerRadius = 12;
        private float cornerLength = 30;
        private float strokeWidth = 8;
        private float textSize;
        private ISBaseScanActivity activity = ISBaseScanActivity.this;

        public OverlayView(Context context) {
            super(context);
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            cornerRadius *= density;

            borderPaint.setTextSize(16*density);

            // Draws this view through a software layer on API levels above 11.
            if(Build.VERSION.SDK_INT > 11)
                setLayerType(LAYER_TYPE_SOFTWARE, null);

            maskPaint = new Paint();
            maskPaint.setColor(0xcceeeeee);
            maskPaint.setAntiAlias(true);

            textSize = 30 * density;
            cornerLength = 30 * density;
            strokeWidth = 8 * density;
        }

        @Override
        protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            final float frameLeft;
            final float frameRight;
            final float frameTop;
            final float frameBottom;
            final float frameWidth;
            final float frameHeight;

            // Unlike the worker thread, the frame here is measured from the view width: vertical
            // mode leaves 5% at each side, so a 1080-wide view gives left 54, right 1026, width
            // 972 and height 972 * 0.618 ≈ 600.7, centered vertically.
            if (activity.vertical) {
                frameLeft = 0.05f * getWidth();
                frameRight = getWidth() - frameLeft;
                frameWidth = frameRight - frameLeft;
                frameHeight = frameWidth * 0.618f;
                frameTop = (getHeight() - frameHeight) / 2;
                frameBottom = getHeight() - frameTop;

            } else {
                frameLeft = 0.125f * getWidth();
                frameRight = getWidth() - frameLeft;
                frameWidth = frameRight - frameLeft;
                // Horizontal mode leaves 12.5% per side: a 1080-wide view gives width 810 and
                // height 810 / 0.618 ≈ 1310.7, centered vertically.
                frameHeight = frameWidth / 0.618f;
                frameTop = (getHeight() - frameHeight) / 2;
                frameBottom = getHeight() - frameTop;
            }



            maskPath.reset();
            frameRect.set(frameLeft, frameTop, frameRight, frameBottom);
            // The rounded rectangle becomes the hole that onDraw leaves undimmed.
            maskPath.addRoundRect(frameRect, cornerRadius, cornerRadius, Path.Direction.CW);

            // Passes the frame top so the tips sit above the frame; only the first call adds them.
            addTips((int)this.frameRect.top);
        }

        private void drawSampleText(Canvas canvas, float frameWidth, float frameHeight, Paint paint, float textSize) {
            // Positions are fractions of the frame: the number line sits 35/54 of the way down and
            // the expiry line a sixth of the height lower. A 600-high frame gives about 388.9 and
            // 488.9.
            float ty = 35 * frameHeight / 54;
            float tx = frameWidth / 2;

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            paint.setAlpha(96);

            // The paint is the grey mask paint at alpha 96, so the sample text shows faintly over
            // the preview.
            canvas.drawText(" 1234  5678 9012  3456", tx, ty, paint);
            
        	if (activity.showExpire) {
                ty += frameHeight / 6;
                paint.setTextSize(textSize * 0.8f);
                canvas.drawText("      08/08", tx, ty, paint);
        	}
        }

        @Override
        public final void onDraw(Canvas canvas) {

            canvas.save();
            // Clipping to everything outside the rounded frame means only the surrounding area is
            // painted grey.
            canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
            canvas.drawColor(0xaa666666);
            canvas.restore();

            if (activity.showCardSample) {
                canvas.save();
                if (!activity.vertical) {
                    // Horizontal mode turns the canvas 90 degrees about the frame's top-right
                    // corner, so the text runs along the frame's long side; width and height are
                    // swapped for drawSampleText.
                    canvas.translate(frameRect.right, frameRect.top);
                    canvas.rotate(90, 0, 0);
                    drawSampleText(canvas, frameRect.height(), frameRect.width(), maskPaint, textSize);
                }
                else {
                    canvas.translate(frameRect.left, frameRect.top);
                    drawSampleText(canvas, frameRect.width(), frameRect.height(), maskPaint, textSize * 4 / 5);
                }

                canvas.restore();
            }

            // Corners are always drawn in colorNormal.
            borderPaint.setColor(activity.colorNormal);
            borderPaint.setStrokeWidth(strokeWidth);

            // 绘制4个角
            canvas.drawLine(frameRect.left - strokeWidth / 2, frameRect.top, frameRect.left + cornerLength, frameRect.top, borderPaint);
            // Each horizontal segment reaches half a stroke width past the corner so it covers the
            // end of the vertical stroke centered on the edge; with an 8dp stroke at density 3
            // that is 12 pixels.
            canvas.drawLine(frameRect.left, frameRect.top, frameRect.left, frameRect.top + cornerLength, borderPaint);

            canvas.drawLine(frameRect.right - cornerLength, frameRect.top, frameRect.right + strokeWidth / 2, frameRect.top, borderPaint);
            canvas.drawLine(frameRect.right, frameRect.top, frameRect.right, frameRect.top + cornerLength, borderPaint);

            canvas.drawLine(frameRect.right - cornerLength, frameRect.bottom, frameRect.right + strokeWidth / 2, frameRect.bottom, borderPaint);
            canvas.drawLine(frameRect.right, frameRect.bottom - cornerLength, frameRect.right, frameRect.bottom, borderPaint);

            canvas.drawLine(frameRect.left - strokeWidth / 2, frameRect.bottom, frameRect.left + cornerLength, frameRect.bottom, borderPaint);
            canvas.drawLine(frameRect.left, frameRect.bottom - cornerLength, frameRect.left, frameRect.bottom, borderPaint);
        }

        int previewWidth;
        int previewHeight;
    }

    /**
     * Rotates an NV21 frame clockwise by 0, 90, 180 or 270 degrees into a new array of the same
     * length, moving each luma byte and its 2x2 block's chroma pair to the rotated position.
     */
    public static byte[] rotateNV21(final byte[] yuv, final int width, final int height, final int rotation)
    {
        // No rotation returns the input array itself, not a copy.
        if (rotation == 0) {
            return yuv;
        }
        // Angles other than 90, 180 or 270 also return the input unchanged.
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            return yuv;
        }
        else
        {
            try {
                final byte[]  output     = new byte[yuv.length];
                final int     frameSize  = width * height;
                // 90 and 270 swap the axes; 90 and 180 mirror x; 180 and 270 mirror y. For 180 on
                // a 4x2 frame, pixel (0,0) lands at (3,1), luma index 7.
                final boolean swap       = rotation % 180 != 0;
                final boolean xflip      = rotation % 270 != 0;
                final boolean yflip      = rotation >= 180;
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        final int yIn = j * width + i;
                        // Chroma rows follow the luma plane, one row per two luma rows, and
                        // clearing bit 0 of x points at the start of the byte pair for that 2x2
                        // block.
                        final int uIn = frameSize + (j >> 1) * width + (i & ~1);
                        final int vIn = uIn       + 1;
                        final int wOut     = swap  ? height              : width;
                        final int hOut     = swap  ? width               : height;
                        final int iSwapped = swap  ? j                   : i;
                        final int jSwapped = swap  ? i                   : j;
                        // For 90 and 270 the output width is the input height, so the mirrored
                        // index is measured against the swapped size.
                        final int iOut     = xflip ? wOut - iSwapped - 1 : iSwapped;
                        final int jOut     = yflip ? hOut - jSwapped - 1 : jSwapped;
                        final int yOut = jOut * wOut + iOut;
                        // Each of the four pixels in a block writes the same chroma pair, so the
                        // last write leaves the same values.
                        final int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                        final int vOut = uOut + 1;
                        output[yOut] = (byte)(0xff & yuv[yIn]);
                        output[uOut] = (byte)(0xff & yuv[uIn]);
                        output[vOut] = (byte)(0xff & yuv[vIn]);
                    }
                }
                return output;
            } catch (Exception e) {
                // An out-of-range index, such as from an array shorter than width * height * 3 /
                // 2, makes the method return the unrotated input.
                return yuv;
            }
        }
    }
}
