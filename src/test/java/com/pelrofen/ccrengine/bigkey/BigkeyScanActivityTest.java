/*
 * Drives ISBaseScanActivity under Robolectric with one back camera at orientation 90 and all-zero
 * 640x480 preview frames. It checks the views, the close and flash buttons, the camera error
 * dialog, and the detect thread that calls detectBorder and recognizeCard. start builds the screen
 * and plays the surface callbacks a device would send. frame pushes a preview frame only after the
 * screen has armed its one-shot callback again. App and Reader replace the engine methods with
 * blocking queues, so a test feeds card shifts in and reads the asked guides and recognized frames
 * out across the detect thread.
 */
package com.pelrofen.ccrengine.bigkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.ccrengine.Resource;
import com.pelrofen.stubs.ShadowBusyCamera;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bigkey scan screen on the host's camera (640x480 preview frames), without the native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class BigkeyScanActivityTest {

    static final String TIPS = "Put the card in the frame";
    /**
     * NV21 size for 640x480: 307200 luma bytes plus half that again for interleaved chroma, 460800
     * in all, every byte zero.
     */
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    /**
     * As an app writes one: for each frame its engine finds the card shifted by the next cardShift
     * (px, waited for) off the guide it is asked with; it reads nothing.
     */
    public static class App extends ISBaseScanActivity {
        /**
         * One array per detectBorder call: width, height, then the guide's left, top, right and
         * bottom.
         */
        final BlockingQueue<int[]> asked = new LinkedBlockingQueue<>();
        /**
         * take blocks the detect thread until the test adds the next shift, so the test paces
         * every detection.
         */
        final BlockingQueue<Integer> cardShift = new LinkedBlockingQueue<>();
        /**
         * Frames handed to recognizeCard, in order; the tests compare them with FRAME by identity.
         */
        final BlockingQueue<byte[]> recognized = new LinkedBlockingQueue<>();

        @Override
        public int[] detectBorder(byte[] data, int width, int height,
                                  int rectLeft, int rectTop, int rectRight, int rectBottom) {
            asked.add(new int[] {width, height, rectLeft, rectTop, rectRight, rectBottom});
            try {
                int s = cardShift.take();
                // The card's four corners as x,y pairs: top-left, top-right, bottom-right,
                // bottom-left, each moved along x by s. With s = 0 they are exactly the guide's
                // corners.
                return new int[] {rectLeft + s, rectTop, rectRight + s, rectTop,
                        rectRight + s, rectBottom, rectLeft + s, rectBottom};
            } catch (InterruptedException e) {
                // If the detect thread is interrupted while waiting for a shift, no border is
                // returned.
                return null;
            }
        }

        @Override
        public int recognizeCard(byte[] data, int width, int height) {
            recognized.add(data);
            // Records the frame and answers 0. Reader answers 1 instead, which the screen takes as
            // the card read, after which it stops asking for frames.
            return 0;
        }
    }

    /** As an app writes one that reads the card once it lies on the guide. */
    public static class Reader extends App {
        @Override
        public int recognizeCard(byte[] data, int width, int height) {
            super.recognizeCard(data, width, height);
            return 1;
        }
    }

    private static <T extends ISBaseScanActivity> T start(Class<T> screen, String orientation) {
        // Registered before the activity starts, so the screen finds a back camera at id 0 mounted
        // at 90 degrees. This is why the guide is worked out in a portrait frame and asked in
        // landscape.
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ISBaseScanActivity.EXTRA_KEY_ORIENTATION, orientation)
                .putExtra(ISBaseScanActivity.EXTRA_KEY_SHOW_CLOSE, true)
                .putExtra(ISBaseScanActivity.EXTRA_KEY_TIPS, TIPS);
        // setup runs create, start, resume and makes the window visible, so the views are laid out
        // before the surface callbacks fire.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // As a device does once the window shows: the preview's surface is created and sized.
        SurfaceView surface = (SurfaceView) ((ViewGroup) view(activity, 0)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // surfaceCreated goes to every registered callback before the size change, the order a
        // device uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
        // Runs whatever the callbacks posted to the main looper before returning the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen's views: 0 the preview (its child 1 the guide overlay), 1 the tips, 2 close, 3 flash. */
    private static View view(Activity a, int i) {
        // Relies on the layout's child order; reordering the screen's views breaks every lookup
        // here.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private static void assertShows(View view, String asset) throws IOException {
        // Shown with a positive width proves it is laid out visibly. The drawable is then compared
        // pixel by pixel with the asset.
        assertTrue(asset, view.isShown() && view.getWidth() > 0);
        Bitmap expected = BitmapFactory.decodeStream(view.getContext().getAssets().open(asset));
        assertTrue(asset, ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().sameAs(expected));
    }

    /** The colour of the vertical guide's top-left corner as the overlay draws it. */
    private static int guideColour(View overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        float density = overlay.getResources().getDisplayMetrics().density;
        // The guide is 0.9 of the width wide and 0.618 of that high, centred vertically; the
        // sample is taken 15 dp right of and 2 dp below its corner. For example, on a 1000x2000
        // overlay at density 2: left 50, guide height 556.2, top (2000 - 556.2) / 2 = 721.9, so
        // the pixel read is (80, 725).
        float left = 0.05f * overlay.getWidth();
        float top = (overlay.getHeight() - 0.9f * overlay.getWidth() * 0.618f) / 2;
        return bitmap.getPixel((int) (left + 15 * density), (int) (top + 2 * density));
    }

    /** Holds the one-shot callback once it has had its frame (a device drops it; the host doesn't). */
    static final PreviewCallback USED = (data, camera) -> unasked = true;
    /**
     * Shared by USED and frame; frame clears it before each delivery, and any later delivery to
     * USED sets it again.
     */
    static boolean unasked;

    /** Delivers a frame once the screen has armed its one-shot callback again. */
    private static void frame(Camera camera) throws InterruptedException {
        // Each try delivers FRAME to whatever callback the host holds. If that was still USED, the
        // screen has not re-armed, so wait 10 ms and retry, up to 500 tries, about 5 s.
        for (int i = 0; ; i++) {
            assertTrue("no frame asked for", i < 500);
            unasked = false;
            shadowOf(camera).invokePreviewCallback(FRAME);
            if (!unasked)
                break;
            Thread.sleep(10);
        }
        // Puts USED back into the slot the screen's callback just used, so the next frame call can
        // tell whether the screen armed it again.
        camera.setOneShotPreviewCallback(USED);
    }

    @Test
    public void showsTipsCloseAndFlashInBothOrientations() throws IOException {
        for (String orientation : new String[] {ISBaseScanActivity.ORIENTATION_VERTICAL,
                ISBaseScanActivity.ORIENTATION_HORIZONTAL}) {
            // A fresh activity for each orientation; the view indices must hold in both layouts.
            ISBaseScanActivity a = start(ISBaseScanActivity.class, orientation);
            TextView tips = (TextView) view(a, 1);
            assertEquals(orientation, TIPS, tips.getText().toString());
            assertTrue(orientation, tips.isShown());
            assertShows(view(a, 2), "cui_close.png");
            assertShows(view(a, 3), "cui_flash_close.png");
        }
    }

    @Test
    public void closeFinishesCanceled() {
        ISBaseScanActivity a = start(ISBaseScanActivity.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        view(a, 2).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void flashTurnsTorchOnThenOff() throws IOException {
        ISBaseScanActivity a = start(ISBaseScanActivity.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        Parameters params = a.camera.getParameters();
        // Torch and off are made available before the first click, so the flash toggle has those
        // modes to choose from.
        shadowOf(params).setSupportedFlashModes(Parameters.FLASH_MODE_TORCH, Parameters.FLASH_MODE_OFF);
        a.camera.setParameters(params);
        View flash = view(a, 3);
        flash.performClick();
        // Each click flips the flash mode and swaps the button's icon asset.
        assertEquals(Parameters.FLASH_MODE_TORCH, a.camera.getParameters().getFlashMode());
        assertShows(flash, "cui_flash.png");
        flash.performClick();
        assertEquals(Parameters.FLASH_MODE_OFF, a.camera.getParameters().getFlashMode());
        assertShows(flash, "cui_flash_close.png");
    }

    @Test
    public void framesGoThroughTheBorderThread() throws InterruptedException {
        App a = start(App.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        View overlay = ((ViewGroup) view(a, 0)).getChildAt(1);
        // The first frame makes the detect thread call detectBorder and then block on cardShift,
        // so asked can be read before any shift is given. The halves are dropped when the guide is
        // passed as ints, giving 186 and 453.
        frame(a.camera);
        // The guide in the portrait frame (480 wide, 640 high): left 24, right 456, top 186.5,
        // bottom 453.5; asked in landscape as (top, 480 - right, bottom, 480 - left).
        assertArrayEquals(new int[] {640, 480, 186, 24, 453, 456}, a.asked.take());
        a.cardShift.add(150);  // the card lies 150 px below the guide
        frame(a.camera);
        // Taking the second ask proves that the first detection, answered with 150, has finished,
        // so the empty queue shows that frame was not recognized.
        a.asked.take();
        assertTrue(a.recognized.isEmpty());
        assertEquals(0xff00ff00, guideColour(overlay));  // the normal colour
        a.cardShift.add(0);  // the card lies on the guide
        // The zero shift answers the second frame's detection. A border on the guide sends that
        // same frame to recognizeCard; the check waits because the call happens on the detect
        // thread.
        assertSame(FRAME, a.recognized.poll(5, TimeUnit.SECONDS));
        assertEquals(0xffffffff, guideColour(overlay));  // the match colour
    }

    @Test
    public void cameraThatCannotOpenShowsErrorWhoseOkFinishes() {
        // Only the next Camera.open throws, because the shadow clears the flag as it throws.
        ShadowBusyCamera.busy = true;
        ISBaseScanActivity a = start(ISBaseScanActivity.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Resource.getCameraErrorString(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button posted before checking that the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noFrameIsAskedForOnceTheCardIsReadThoughPausedAndResumed() throws InterruptedException {
        Reader a = start(Reader.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        // The shift is queued before the frame, so detection returns at once with the card on the
        // guide.
        a.cardShift.add(0);
        frame(a.camera);
        // After the read, the detect thread is given up to 5 s to end before the pause and resume
        // cycles.
        assertSame(FRAME, a.recognized.poll(5, TimeUnit.SECONDS));
        ((Thread) ReflectionHelpers.getField(a, "detectThread")).join(5000);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        for (int i = 0; i < 2; i++) {
            instrumentation.callActivityOnPause(a);
            instrumentation.callActivityOnResume(a);
            // deliverOneShotFrame returns false when no callback waits, which shows that resuming
            // did not arm the screen for another frame.
            assertFalse(((ShadowBusyCamera) Shadow.extract(a.camera)).deliverOneShotFrame(FRAME));
        }
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnDestroy(a);
    }

    @Test
    public void autofocusGoesOnWhenTheUserLeavesAndReturns() throws InterruptedException {
        App a = start(App.class, ISBaseScanActivity.ORIENTATION_VERTICAL);
        frame(a.camera);  // starts the autofocus loop
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        SurfaceView surface = (SurfaceView) ((ViewGroup) view(a, 0)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Leaving, as a device does it: the activity pauses, then its surface is destroyed.
        instrumentation.callActivityOnPause(a);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        // Three seconds of main-looper time pass while the screen is in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Returning, in the device's order: resume, then the surface is created and sized again.
        instrumentation.callActivityOnResume(a);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // hasRequestedAutoFocus is the host camera's record that autoFocus was called.
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
    }
}
