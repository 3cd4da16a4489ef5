/*
 * A scanner screen that drives CCREngine through the base scanner's frame hooks. onCreate reads
 * the image options and key from the launching Intent, then runs the blocking engine init on a
 * background task. A failed init finishes the screen with RESULT_CANCELED and the error code. On a
 * positive recognition, recognizeCard can save the full frame as JPEG and crop the card-number
 * area. It then returns the ResultData, the crop and the elapsed time with RESULT_OK and finishes.
 */
package com.pelrofen.ccrengine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ISCardScanActivity extends ISBaseScanActivity {
    public static final String EXTRA_KEY_GET_NUMBER_IMG = "EXTRA_KEY_GET_NUMBER_IMG";
    public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";
    public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";
    public static final String EXTRA_KEY_TIME = "EXTRA_KEY_TIME";
    public static final String EXTRA_REQUEST_SHOW_FLASH = "extra_request_show_flash";
    public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";

    private boolean needNumberImg = false;
    private String originalImagePath = null;
    /**
     * Created in onCreate; its init runs asynchronously, and recognize reads state that init sets,
     * so recognition relies on init having completed.
     */
    CCREngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCardSample(0);
        engine = new CCREngine();
        Intent dataIntent = getIntent();
        needNumberImg = dataIntent.getBooleanExtra(EXTRA_KEY_GET_NUMBER_IMG, false);
        dataIntent.getStringExtra(EXTRA_KEY_GET_TRIMED_IMG);
        originalImagePath = dataIntent.getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG);
        flashEnabled = dataIntent.getBooleanExtra(EXTRA_REQUEST_SHOW_FLASH, false);
        final String key = dataIntent.getStringExtra(EXTRA_KEY_APP_KEY);
        // init does disk and network work, so it runs off the main thread; onPostExecute runs back
        // on the UI thread.
        AsyncTask<Void, Object, Integer> task = new AsyncTask<Void, Object, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return engine.init(getApplicationContext(), key);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // On success nothing happens here and the screen keeps scanning.
                if (result != CCREngine.AUTH_SUCCESS) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, result);
                        ISCardScanActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                        ISCardScanActivity.this.finish();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onDestroy() {
        engine.release();
        super.onDestroy();
    }

    /**
     * Holds the last detected border; a failed detection leaves the previous values in place.
     */
    private int[] borderPoints = new int[8];

    @Override
    public int[] detectBorder(byte[] yuvImg, int width, int height, int previewLeft, int previewTop, int previewRight, int previewBottom) {
        int[] boundOut = engine.detectBorder(yuvImg, width, height, previewLeft, previewTop,
                previewRight, previewBottom);
        if (boundOut != null) {
            for (int i = 0; i < 8; i++) {
                borderPoints[i] = boundOut[i];
            }
        }
        return boundOut;
    }

    @Override
    public int recognizeCard(byte[] data, int width, int height) {
        long startTime = System.currentTimeMillis();
        CCREngine.ResultData result = engine.recognize(data, width, height);
        long endTime = System.currentTimeMillis();
        int resCode = result.getCode();
        // Only a positive code finishes the screen; other codes are just returned.
        if (resCode > 0) {
            Intent intent = new Intent();
            Bitmap originalBitmap = null;
            Bitmap numberImg = null;
            // The frame is decoded only when a saved original or a number crop was requested.
            if (needNumberImg || !TextUtils.isEmpty(originalImagePath)) {
                originalBitmap = decodeYuvToBitmap(data, width, height);
                //保存原始图片
                if (originalBitmap != null && !TextUtils.isEmpty(originalImagePath)) {
                    try (FileOutputStream fos = new FileOutputStream(originalImagePath)) {
                        // Saved as JPEG at quality 80; write failures are printed and the result
                        // is still returned.
                        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //获取截取的卡号
                if (originalBitmap != null && needNumberImg) {
                    numberImg = cropToBorder(originalBitmap, result.getCardNumPos());
                }
            }

            long time = endTime - startTime;
            intent.putExtra(EXTRA_KEY_RESULT, result);
            // May be null when no crop was requested or cropping failed; Bitmap is Parcelable, so
            // it fits in the Intent.
            intent.putExtra(EXTRA_KEY_GET_NUMBER_IMG, numberImg);
            intent.putExtra(EXTRA_KEY_TIME, time);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return resCode;
    }

    private static Bitmap decodeYuvToBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = null;
        try {
            // Assumes an NV21 frame; any failure gives null.
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
                    width, height, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, out);

            byte[] bytes = out.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * numPos alternates x and y values, and the crop is their bounding box. Example: {10,20,
     * 110,20, 110,50, 10,50} gives x from 10 to 110 and y from 20 to 50, so a 100 by 30 crop at
     * (10,20). A null array, or a box outside the bitmap, throws and yields null.
     */
    private static Bitmap cropToBorder(Bitmap bitmap, int[] numPos) {
        Bitmap bm = null;
        try {
            int maxX = Integer.MIN_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int i = 0;
            for (int value : numPos) {
                if (i % 2 == 0) {
                    maxX = Math.max(value, maxX);
                    minX = Math.min(value, minX);
                } else {
                    maxY = Math.max(value, maxY);
                    minY = Math.min(value, minY);
                }
                i++;
            }

            bm = Bitmap.createBitmap(bitmap, minX, minY, Math.abs(maxX - minX), Math.abs(maxY - minY));
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }
}
