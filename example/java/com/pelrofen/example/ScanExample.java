/*
 * Example: an app starts the scan screen ISCardScanActivity and reads its result, here under
 * Robolectric. Not part of the default test run; the README's command runs it on a card image:
 *
 *   mvn -B -q test -Dtest=ScanExample -Dcard=example/sample-card.png
 *
 * Besides the app's part it plays the camera (Robolectric's, with the stand-in in stubs/): a back
 * camera whose preview size is the image's, torch among its flash modes, the image as NV21 frames.
 */
package com.pelrofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelrofen.ccrengine.CCREngine;
import com.pelrofen.ccrengine.CardImages;
import com.pelrofen.ccrengine.CommonUtil;
import com.pelrofen.ccrengine.ISCardScanActivity;
import com.pelrofen.stubs.ShadowBusyCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    /** The app's key (no key passes the licence check here). */
    static final String APP_KEY = "K7Q2M9X4B1W8R3T6Y5U04237F2-Npzr";

    @Test
    public void scan() throws Exception {
        BufferedImage card = ImageIO.read(new File(System.getProperty("card", "example/sample-card.png")));

        // The camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(card.getWidth(), card.getHeight());
        parameters.setPreviewSize(card.getWidth(), card.getHeight());
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();

        // The app starts the scan screen.
        File original = new File("target/scan-original.jpg").getAbsoluteFile();
        File trimmed = new File("target/scan-trimmed.jpg").getAbsoluteFile();
        original.delete();
        trimmed.delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)
                .putExtra(ISCardScanActivity.EXTRA_KEY_APP_KEY, APP_KEY)
                .putExtra(ISCardScanActivity.EXTRA_KEY_GET_NUMBER_IMG, true)
                .putExtra(ISCardScanActivity.EXTRA_KEY_GET_TRIMED_IMG, trimmed.getPath())
                .putExtra(ISCardScanActivity.EXTRA_KEY_GET_ORIGINAL_IMG, original.getPath())
                .putExtra(ISCardScanActivity.EXTRA_KEY_TIPS, "请将银行卡放入框内")
                .putExtra(ISCardScanActivity.EXTRA_REQUEST_SHOW_FLASH, true);
        Activity screen = Robolectric.buildActivity(ISCardScanActivity.class, intent).create().start().resume().get();

        // The camera: a frame each time the screen asks for one, until it finishes.
        byte[] frame = CardImages.nv21(card);
        ShadowBusyCamera preview = Shadow.extract(ShadowBusyCamera.getLastOpened());
        for (long end = System.currentTimeMillis() + 60000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            if (!preview.deliverOneShotFrame(frame)) {
                Thread.sleep(20);
            }
        }

        // The app reads the result.
        int resultCode = shadowOf(screen).getResultCode();
        Intent data = shadowOf(screen).getResultIntent();
        System.out.println("result code: " + resultCode + (resultCode == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
        if (resultCode == Activity.RESULT_OK) {
            CCREngine.ResultData result = (CCREngine.ResultData) data.getSerializableExtra(ISCardScanActivity.EXTRA_KEY_RESULT);
            System.out.println("number: " + result.getCardNumber());
            System.out.println("valid thru: " + result.getCardValidThru());
            System.out.println("holder: " + result.getCardHolderName());
            System.out.println("card type: " + result.getCardType());
            System.out.println("bank card type: " + result.getBankCardType());
            System.out.println("issuer: " + result.getCardInsId() + " " + result.getCardInsName());
            System.out.println("code: " + result.getCode());
            System.out.println("rotate angle: " + result.getRotateAngle());
            System.out.println("recognition time: " + result.getRegtimeString() + " ms");
            System.out.println("number position: " + Arrays.toString(result.getCardNumPos()));
            System.out.println("image paths: " + result.getOriImagePath() + ", " + result.getTrimImagePath() + ", " + result.getBankShotsPath());
            Bitmap number = data.getParcelableExtra(ISCardScanActivity.EXTRA_KEY_GET_NUMBER_IMG);
            System.out.println("number image: " + (number == null ? null : number.getWidth() + "x" + number.getHeight()));
            System.out.println("time: " + data.getLongExtra(ISCardScanActivity.EXTRA_KEY_TIME, -1) + " ms");
            System.out.println("original: " + describe(original));
            System.out.println("trimmed: " + describe(trimmed));
        }

        // The licence check (an AsyncTask started by the screen) finishes; its outcome comes on the
        // main thread. AsyncTasks run one at a time, so this one runs after it.
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        checked.await();
        shadowOf(Looper.getMainLooper()).idle();
        int code = shadowOf(screen).getResultIntent().getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, CCREngine.AUTH_SUCCESS);
        System.out.println("licence check: " + code + " " + CommonUtil.commentMsg(code));
    }

    private static String describe(File file) throws IOException {
        byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return file + (image == null ? " (none)" : " (" + image.getWidth() + "x" + image.getHeight() + ", " + file.length() + " bytes)");
    }
}
