/*
 * Camera scanning screen that drives CCREngine. onCreate reads the requested outputs from the
 * launching Intent and initialises the engine on a background thread; if that fails, it finishes
 * with RESULT_CANCELED and the error code. Borders from detectBorder are copied into borderPoints
 * so that recognizeCard can trim the card with them later. After a successful recognition,
 * recognizeCard can save the original and trimmed images as JPEG files and crop the number area,
 * then returns everything in a RESULT_OK Intent and finishes. onDestroy releases the native
 * engine.
 */
package com.pelrofen.ccrengine;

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

    /**
     * 是否是得到号码区域小图
     */
    public static final String EXTRA_KEY_GET_NUMBER_IMG = "EXTRA_KEY_GET_NUMBER_IMG";

    /**
     * 得到整理后的卡片图像的路径
     */
    public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";

    /**
     * 识别耗时
     */
    public static final String EXTRA_KEY_TIME = "EXTRA_KEY_TIME";

    /**
     * 原图的保存路径
     */
    public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";

    /**
     * 是否显示闪光灯
     */
    public static final String EXTRA_REQUEST_SHOW_FLASH = "extra_request_show_flash";
    
    /**
     * 初始化失败时返回的错误码
     */
    public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
    
    /**
     * 识别结果
     */
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";
    
    CCREngine engine;
    private boolean getNumberImg = false;
    private String trimmedImgPath = null;
    private String originalImgPath = null;

    /**
     * Holds the last border that was found; it starts as eight zeros and keeps its old values when
     * a later detection fails.
     */
    private int[] borderPoints = new int[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showCardSample(0);
        engine = new CCREngine();
        Intent intent = getIntent();
        getNumberImg = intent.getBooleanExtra(
                EXTRA_KEY_GET_NUMBER_IMG, false);
        trimmedImgPath = intent.getStringExtra(EXTRA_KEY_GET_TRIMED_IMG);
        originalImgPath = intent.getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG);
        
        flashEnabled = intent.getBooleanExtra(EXTRA_REQUEST_SHOW_FLASH, false);
        final String appKey = intent.getStringExtra(EXTRA_KEY_APP_KEY);
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // The application context is used so that the engine does not hold on to this
                // activity.
                return engine.init(getApplicationContext(), appKey);
            }

            @Override
            protected final void onPostExecute(Integer result) {
                // On success nothing happens, and scanning goes on; any other code ends the
                // activity and passes the code back under EXTRA_KEY_RESULT_ERROR_CODE.
                if(result!=CCREngine.AUTH_SUCCESS){
                    try {
                        Intent thisIntent = new Intent();
                        thisIntent.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, result);
                        setResult(RESULT_CANCELED, thisIntent);
                        finish();
                    } catch (Exception e) {
                    }
                }
            }

        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Frees the native memory before the base class tears down the screen.
        engine.release();
        super.onDestroy();
    }

    @Override
    public int[] detectBorder(byte[] imageData, int imgWidth, int imgHeight,
            int left, int top, int right, int bottom) {
        int[] border = engine.detectBorder(imageData, imgWidth, imgHeight, left, top, right, bottom);
        if (border != null) {
            // The border is copied element by element so that borderPoints keeps its own array,
            // separate from the one the engine returned.
            for (int i = 0, n = borderPoints.length; i < n; i++) {
                borderPoints[i] = border[i];
            }
        }
        return border;
    }

    @Override
    public int recognizeCard(byte[] imageData, final int imgWidth, final int imgHeight) {
        long time1 = System.currentTimeMillis();
        CCREngine.ResultData rd = engine.recognize(imageData, imgWidth, imgHeight);
        long time2 = System.currentTimeMillis();
        final int code = rd.getCode();
        // A positive code means the card was recognised; otherwise the code is just returned and
        // the activity stays open.
        if (code > 0) {
            Bitmap numberImg = null;
            // The frame is converted to a Bitmap only when the number crop or the original image
            // was asked for, because the conversion costs a JPEG encode and decode.
            if ((getNumberImg || !TextUtils.isEmpty(originalImgPath))) {
                Bitmap area = yuvToBitmap(imageData, imgWidth, imgHeight);
                if (area != null) {
                    // 保存原图
                    if (!TextUtils.isEmpty(originalImgPath)) {
                        try (FileOutputStream fos = new FileOutputStream(originalImgPath)) {
                            // The original is written as a JPEG at quality 80, and a write failure
                            // is only logged.
                            area.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.flush();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // 保存剪裁后的卡片图像
                    if (!TextUtils.isEmpty(trimmedImgPath) && borderPoints != null) {
                        try {
                            // The trimmed image uses the last stored border and the recognised
                            // rotation; any failure while building or writing it is logged, and
                            // the result is still delivered.
                            Bitmap trimmedArea = CCREngine.processPreviewImage(imageData, imgWidth, imgHeight, borderPoints, rd.getRotateAngle(),false);
                            if (trimmedArea != null) {
                                FileOutputStream fos = new FileOutputStream(
                                        trimmedImgPath);
                                trimmedArea.compress(Bitmap.CompressFormat.JPEG, 80,
                                        fos);
                                fos.close();
                                trimmedArea.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 得到卡号区域图片
                    if (getNumberImg) {
                        // The number area is cut from the converted full frame, using the
                        // coordinates the engine reported; the result is null if the crop fails.
                        numberImg = cropToBorder(area, rd.getCardNumPos());
                    }
                }

            }
            
            Intent thisIntent = new Intent();
            thisIntent.putExtra(EXTRA_KEY_RESULT, rd);
            // numberImg stays null unless the number crop was requested and succeeded.
            thisIntent.putExtra(EXTRA_KEY_GET_NUMBER_IMG, numberImg);
            // The elapsed time is stored as a long in milliseconds and covers the whole
            // engine.recognize call.
            thisIntent.putExtra(EXTRA_KEY_TIME, time2 - time1);
            setResult(RESULT_OK, thisIntent);
            finish();

        }
        
        // The caller gets the same status as the ResultData, so a value of zero or below means
        // this frame gave no result.
        return rd.getCode();
    }

    private static Bitmap yuvToBitmap(byte[] data, int width, int height) {
        try {
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width,
                    height, null);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();

            // YuvImage reads NV21 frames and encodes them as JPEG; BitmapFactory then decodes that
            // JPEG, so each conversion goes through a lossy quality-80 step.
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, jpg);

            return BitmapFactory.decodeByteArray(jpg.toByteArray(), 0,
                    jpg.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 按给出的点坐标（x、y交替排列）从图像中裁出包围这些点的矩形区域。
     * 
     * @param img
     *            原图
     * @param points
     *            点坐标数组，偶数位为x坐标，奇数位为y坐标
     * @return 裁剪后的图像，失败时返回null
     */
    private static Bitmap cropToBorder(Bitmap img, int[] points) {
        int max_x = Integer.MIN_VALUE, max_y = Integer.MIN_VALUE;
        int min_x = Integer.MAX_VALUE, min_y = Integer.MAX_VALUE;
        try {
            int len = points.length;
            // Even indexes update the x range and odd indexes the y range, which gives the
            // bounding box of all the points.
            for (int i = 0; i < len; i++) {
                if (i % 2 == 0) {// 判断为x
                    max_x = Math.max(points[i], max_x);
                    min_x = Math.min(points[i], min_x);
                } else {
                    max_y = Math.max(points[i], max_y);
                    min_y = Math.min(points[i], min_y);
                }
            }
            // For points {10,20,310,22,312,210,8,208} the box runs x 8 to 312 and y 20 to 210,
            // giving a 304 by 190 crop at (8,20). A null array, an empty box or a box outside the
            // image throws, and the method then returns null.
            return Bitmap.createBitmap(img, min_x, min_y, Math.abs(max_x
                    - min_x), Math.abs(max_y - min_y));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
