/*
 * Runs the card scan screen under Robolectric, the way an app starts it, with a back camera set up
 * before each test. Frames go in through ShadowBusyCamera's one-shot delivery, and the tests read
 * the result intent, the views and the dialogs that follow. The licence check is an AsyncTask
 * whose outcome arrives on the main looper. Each test either waits for it, keeps the looper from
 * idling so the outcome never lands, or drops the task, because a refused key would otherwise
 * close the screen.
 */
package com.pelrofen.ccrengine;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static com.pelrofen.ccrengine.ISBaseScanActivity.*;
import static com.pelrofen.ccrengine.ISCardScanActivity.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.stubs.ShadowBusyCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The scan screen as an app starts it, with Robolectric's camera: a recognized card frame, a refused
 * key, the flash button, a camera that can't be opened, the guide frame with the tips, rotateNV21.
 */
@RunWith(RobolectricTestRunner.class)
public class CardScanActivityTest {

    /** Dash at 26: the native engine checks it, and refuses it. */
    static final String KEY = "K7Q2M9X4B1W8R3T6Y5U04237F2-Npzr";
    static final String TIPS = "请将银行卡放入框内";

    /** A back camera whose preview size is the frames', with torch among its flash modes. */
    @Before
    public void backCamera() {
        // Camera 0 gets orientation 90. Its parameters are set through a camera that is opened and
        // released here, before any screen opens its own.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(CardImages.FRAME_WIDTH, CardImages.FRAME_HEIGHT);
        shadowOf(params).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        params.setFlashMode(FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.release();
    }

    /**
     * Every screen here gets the same key, which the native check refuses; the result only shows
     * once the main looper idles.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)
                .putExtra(EXTRA_KEY_APP_KEY, KEY);
    }

    /** Created and resumed; the main looper isn't idled, so the licence check's outcome waits. */
    private static ISCardScanActivity start(Intent intent) {
        return Robolectric.buildActivity(ISCardScanActivity.class, intent).create().start().resume().get();
    }

    @Test
    public void cardFrameFinishesWithResultAndImages() throws Exception {
        // The output paths go to the app's cache dir, and the paths are passed to the screen as
        // extras.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File original = new File(dir, "original.jpg");
        File trimmed = new File(dir, "trimmed.jpg");
        ISCardScanActivity activity = start(intent().putExtra(EXTRA_KEY_GET_NUMBER_IMG, true)
                .putExtra(EXTRA_KEY_GET_TRIMED_IMG, trimmed.getPath())
                .putExtra(EXTRA_KEY_GET_ORIGINAL_IMG, original.getPath()));
        byte[] frame = CardImages.nv21(CardImages.frame());
        ShadowBusyCamera camera = Shadow.extract(activity.camera);
        // a frame each time the screen asks for one, until it finishes
        for (long end = System.currentTimeMillis() + 30000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            if (!camera.deliverOneShotFrame(frame)) {
                Thread.sleep(20);
            }
        }

        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        CCREngine.ResultData data = (CCREngine.ResultData) result.getSerializableExtra(EXTRA_KEY_RESULT);
        assertEquals(CardImages.NUMBER, data.getCardNumber());
        assertEquals(CardImages.VALID_THRU, data.getCardValidThru());
        assertEquals(CardImages.HOLDER, data.getCardHolderName());
        assertEquals(CCREngine.CCR_CARD_TYPE_CHINA_UNIONPAY, data.getCardType());
        assertEquals(CCREngine.CCR_TYPE_DEBIT_CARD, data.getBankCardType());
        assertEquals("01020000", data.getCardInsId());
        Bitmap number = result.getParcelableExtra(EXTRA_KEY_GET_NUMBER_IMG);
        // The number image is cut from a single text line, so it is wider than it is tall.
        assertTrue(number.getWidth() > number.getHeight());
        // the recognition's time, not twice it
        long time = result.getLongExtra(EXTRA_KEY_TIME, -1);
        long engineTime = Long.parseLong(data.getRegtimeString());
        // The reported time must cover the engine's own time without counting it twice; 120 ms for
        // 100 passes, 200 does not.
        assertTrue(time + " ms for " + engineTime, time >= engineTime && time < 2 * engineTime);
        Bitmap originalImage = decode(original);
        assertEquals(CardImages.FRAME_WIDTH, originalImage.getWidth());
        assertEquals(CardImages.FRAME_HEIGHT, originalImage.getHeight());
        Bitmap trimmedImage = decode(trimmed);
        // The trimmed file is the card alone, so its size is CARD_WIDTH x CARD_HEIGHT and not the
        // frame's.
        assertEquals(CardImages.CARD_WIDTH, trimmedImage.getWidth());
        assertEquals(CardImages.CARD_HEIGHT, trimmedImage.getHeight());
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** An app's own screen on the base: it reads the card in the first frame, and stays. */
    public static class Reader extends ISBaseScanActivity {
        /**
         * Released by the first recognizeCard call, so the test can wait for the read without
         * polling.
         */
        final CountDownLatch read = new CountDownLatch(1);

        @Override
        public int recognizeCard(byte[] data, int previewWidth, int previewHeight) {
            read.countDown();
            // A positive return counts as a card read, which should stop the base screen asking
            // for frames.
            return 1;
        }
    }

    @Test
    public void noFrameIsAskedForOnceACardIsReadThoughPausedAndResumed() throws Exception {
        ActivityController<Reader> screen = Robolectric.buildActivity(Reader.class,
                new Intent(RuntimeEnvironment.getApplication(), Reader.class)).setup();
        Reader activity = screen.get();
        byte[] frame = CardImages.nv21(CardImages.frame());
        // The screen requested a frame as soon as it was set up, so this first delivery must find
        // a callback waiting.
        assertTrue(((ShadowBusyCamera) Shadow.extract(activity.camera)).deliverOneShotFrame(frame));
        assertTrue(activity.read.await(5, TimeUnit.SECONDS));
        ((Thread) ReflectionHelpers.getField(activity, "frameProcessor")).join(5000);
        for (int i = 0; i < 2; i++) {
            screen.pause().resume();
            // The camera is looked up again after each resume, since resume may open a new one;
            // after a read, no cycle may bring the frame request back.
            assertFalse(((ShadowBusyCamera) Shadow.extract(activity.camera)).deliverOneShotFrame(frame));
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void refusedKeyCancelsWithItsCode() throws Exception {
        ISCardScanActivity activity = start(intent());
        // the licence check (an AsyncTask; they run one at a time) finishes, then its onPostExecute
        CountDownLatch checked = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this latch opens only once the
        // licence check's background work is done.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(30, TimeUnit.SECONDS));
        // Idling the main looper runs the check's onPostExecute, which sets the result and
        // finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(CCREngine.ERROR_APP_KEY,
                shadowOf(activity).getResultIntent().getIntExtra(EXTRA_KEY_RESULT_ERROR_CODE, 0));
    }

    @Test
    public void flashButtonTogglesTorch() {
        ISCardScanActivity activity = start(intent().putExtra(EXTRA_REQUEST_SHOW_FLASH, true));
        // With the flash extra, child 1 of the screen's root is the flash button rather than the
        // tips.
        ImageView flash = (ImageView) view(activity, 1);
        assertTrue(shows(flash, FlashIconResoure.flashoffIcon));
        flash.performClick();
        // Each click must change both the camera's flash mode and the icon: off, then torch, then
        // off again.
        assertEquals(FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertTrue(shows(flash, FlashIconResoure.flashonIcon));
        flash.performClick();
        assertEquals(FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
        assertTrue(shows(flash, FlashIconResoure.flashoffIcon));
    }

    /** The screen's views: 0 the preview (its children: the surface, the guide overlay), 1 the flash button or the tips. */
    private static View view(Activity activity, int i) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private static boolean shows(ImageView view, byte[] icon) {
        // sameAs compares the pixels, so the check holds for a fresh decode of the same icon
        // bytes.
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeByteArray(icon, 0, icon.length));
    }

    @Test
    public void cameraThatCannotOpenShowsErrorAndOkFinishes() {
        // busy is a static flag on the shadow, which makes the screen's camera open fail.
        ShadowBusyCamera.busy = true;
        // holds the licence check back: its refusal would close the screen too
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ISCardScanActivity activity = start(intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Resource.getCameraErrorString(), shadowOf(dialog).getMessage().toString());
        // The error only shows the dialog; the screen finishes after OK is pressed and the looper
        // has run.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideFrameWithTipsAboveIt() {
        Rect frame = new Rect();
        // Vertical: the tips must lie fully inside the parent, above the top of the green frame.
        TextView tips = tipsAndFrame(ORIENTATION_VERTICAL, frame);
        assertEquals(TIPS, tips.getText().toString());
        assertFalse(frame.isEmpty());
        assertTrue(tips.getTop() + "-" + tips.getBottom() + " over " + frame,
                0 <= tips.getTop() && tips.getTop() < tips.getBottom() && tips.getBottom() <= frame.top);

        tips = tipsAndFrame(ORIENTATION_HORIZONTAL, frame);
        assertEquals(TIPS, tips.getText().toString());
        assertFalse(frame.isEmpty());
        // Horizontal: the tips are rotated a quarter turn. Their centre must lie right of the
        // frame and inside the parent's width.
        assertEquals(90, tips.getRotation(), 0);
        int centre = (tips.getLeft() + tips.getRight()) / 2;
        assertTrue(centre + " right of " + frame, centre > frame.right && centre < ((View) tips.getParent()).getWidth());
    }

    /** Lays the screen out; gives its tips and, in frame, where the guide frame is drawn (green). */
    private static TextView tipsAndFrame(String orientation, Rect frame) {
        ISCardScanActivity activity = Robolectric.buildActivity(ISCardScanActivity.class,
                intent().putExtra(EXTRA_KEY_TIPS, TIPS).putExtra(EXTRA_KEY_ORIENTATION, orientation)).setup().get();
        ViewGroup preview = (ViewGroup) view(activity, 0);
        View overlay = preview.getChildAt(1);
        // As a device does once the window shows: the preview's surface is created and sized.
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        // The surface callbacks are run by hand, because the layout alone never creates or sizes
        // Robolectric's surface.
        FakeSurfaceHolder surface = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
        // Idling lets the work posted by the surface callbacks run before the overlay is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int width = drawn.getWidth();
        int[] pixels = new int[width * drawn.getHeight()];
        drawn.getPixels(pixels, 0, width, 0, 0, width, drawn.getHeight());
        // The rect starts inverted, left = width and right = 0, so the first green pixel sets
        // every edge. If none is green it stays inverted, and isEmpty() is true.
        frame.set(width, drawn.getHeight(), 0, 0);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.GREEN) {
                // The row-major index gives the pixel: at width 100, index 250 is (50, 2).
                int x = i % width, y = i / width;
                frame.set(Math.min(frame.left, x), Math.min(frame.top, y), Math.max(frame.right, x), Math.max(frame.bottom, y));
            }
        }
        // Shifts the rect from the overlay's own coordinates into the content layout's, where the
        // tips' bounds are measured.
        frame.offset(preview.getLeft() + overlay.getLeft(), preview.getTop() + overlay.getTop());
        return (TextView) view(activity, 1);
    }

    @Test
    public void rotateNV21() {
        // 4x2: luma 0..7, then one row of two V,U pairs
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // A 90° clockwise turn makes the frame 2 wide and 4 high, and its first row is bottom-left
        // then top-left: 4, 0. The 2x1 chroma grid becomes 1x2, so its pairs keep their order.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, ISBaseScanActivity.rotateNV21(frame, 4, 2, 90));
        // At 180° and 270° the two V,U pairs change places, but each pair keeps its V before its
        // U.
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, ISBaseScanActivity.rotateNV21(frame, 4, 2, 180));
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, ISBaseScanActivity.rotateNV21(frame, 4, 2, 270));
    }
}
