/*
 * Runs a card-scanning screen that initializes a CCREngine in the background from an app key in
 * the launching intent, and closes on any failure code. detectBorder passes each frame to the
 * engine and copies the first eight returned values into borderPoints. recognizeCard reads those
 * stored values when it saves a trimmed image. After a positive recognition code, recognizeCard
 * can also save the full frame and build a number image, depending on the intent extras. It then
 * returns the result, the optional number bitmap and the recognition time to the caller and
 * finishes.
 */
package com.pelrofen.ccrengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * ISCardScanActivity is a default implementation of {@link ISBaseScanActivity}<br><br>
 *
 * It makes use of {@link CCREngine} to detect the card border and to recognize the card.
 */
public class ISCardScanActivity extends ISBaseScanActivity {
    /**
     * On input, the ORIGINAL and TRIMED keys carry output file paths and NUMBER_IMG is a boolean
     * flag; on output, NUMBER_IMG is reused as the key for a Bitmap.
     */
    public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";
    public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";
    public static final String EXTRA_KEY_GET_NUMBER_IMG = "EXTRA_KEY_GET_NUMBER_IMG";
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";
    public static final String EXTRA_KEY_TIME = "EXTRA_KEY_TIME";

    CCREngine engine;
    private boolean numberImgEnabled = false;
    private String trimmedImgPath = null;
    private String originalImgPath = null;
    /**
     * Holds the eight values copied from the latest non-null detection; until one succeeds it
     * stays all zeros, and recognizeCard trims with whatever it holds.
     */
    private int[] borderPoints = new int[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        engine = new CCREngine();
        Intent intent = getIntent();
        numberImgEnabled = intent.getBooleanExtra(EXTRA_KEY_GET_NUMBER_IMG, false);
        trimmedImgPath = intent.getStringExtra(EXTRA_KEY_GET_TRIMED_IMG);
        originalImgPath = intent.getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG);
        // Read by a literal key rather than a constant; null when the extra is absent.
        final String appKey = intent.getStringExtra("EXTRA_KEY_APP_KEY");

        // Initialize the engine off the main thread; show an error dialog if it fails
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return engine.init(getApplicationContext(), appKey);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Any code other than CCR_AUTH_SUCCESS shows a non-cancelable dialog whose only
                // button finishes the activity.
                if (result != CCREngine.CCR_AUTH_SUCCESS) {
                    new AlertDialog.Builder(ISCardScanActivity.this).setMessage("Error " + result).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ISCardScanActivity.this.finish();
                        }
                    }).setCancelable(false).create().show();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        engine.release();
        super.onDestroy();
    }

    @Override
    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
        // A null result leaves borderPoints at their previous values; a non-null result must hold
        // at least eight entries or the copy throws.
        int[] result = engine.detectBorder(data, width, height, left, top, right, bottom);
        if (result != null) {
            for (int i = 0; i < 8; i++) {
                borderPoints[i] = result[i];
            }
        }
        return result;
    }

    @Override
    public int recognizeCard(final byte[] data, final int width, final int height) {
        // Only the recognize call is timed; the later image saving is not included.
        long startingTime = System.currentTimeMillis();
        CCREngine.ResultData result = engine.recognize(data, width, height);
        long endingTime = System.currentTimeMillis();

        // Only positive codes count as success; zero or negative codes are returned to the caller
        // and the activity stays open.
        if (result.getCode() > 0) {
            if (!TextUtils.isEmpty(originalImgPath)) {
                try {
                    // The frame is read as NV21 of width by height and compressed in full at
                    // quality 80.
                    YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    Rect imagesize = new Rect(0, 0, width, height);
                    int quality = 80;
                    OutputStream stream = new FileOutputStream(originalImgPath);

                    yuvimage.compressToJpeg(imagesize, quality, stream);
                    stream.close();
                } catch (Exception e) {
                    // Write failures are only printed, so the result is still delivered without
                    // the file.
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(trimmedImgPath)) {
                if (borderPoints != null) {
                    try {
                        // Uses the stored border values and the rotation angle reported by
                        // recognition.
                        Bitmap bitmap = CCREngine.trimImage(data, width, height, borderPoints, result.getRotateAngle(), false);
                        if (bitmap != null) {
                            FileOutputStream fos = new FileOutputStream(trimmedImgPath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.close();
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            Bitmap numberRecognizedImage = null;
            if (numberImgEnabled) {

                // When the flag is off, the extra below is put as null.
                numberRecognizedImage = engine.ProcessImage(data, width, height, result.getCardNumPos(),
                        result.getRotateAngle());
            }

            Intent intent = new Intent();
            intent.putExtra(ISCardScanActivity.EXTRA_KEY_RESULT, result);
            intent.putExtra(ISCardScanActivity.EXTRA_KEY_GET_NUMBER_IMG, numberRecognizedImage);
            // For example, a start of 1000 ms and an end of 1250 ms give 250.
            long time = endingTime - startingTime;
            intent.putExtra(ISCardScanActivity.EXTRA_KEY_TIME, time);
            ISCardScanActivity.this.setResult(Activity.RESULT_OK, intent);
            ISCardScanActivity.this.finish();

        }
        // The activity may already be finishing when a positive code is returned here.
        return result.getCode();
    }
}
