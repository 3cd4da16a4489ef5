/*
 * A scanning screen built on ISBaseScanActivity. onCreate reads its options and app key from the
 * launching Intent and starts the engine on a background thread. Preview frames arrive through the
 * overridden detectBorder and recognizeCard hooks. The last good border is kept in a field so the
 * cropped image can be saved after recognition. The first positive recognition writes any
 * requested images, returns the ResultData through setResult and finishes. onDestroy releases the
 * engine.
 */
package com.pelrofen.ccrengine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileOutputStream;

public class ISCardScanActivity extends ISBaseScanActivity {

	public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";
	public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";
	public static final String EXTRA_KEY_TIME = "EXTRA_KEY_TIME";
	public static final String EXTRA_KEY_GET_NUMBER_IMG = "EXTRA_KEY_GET_NUMBER_IMG";
	public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";
	public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
	
	CCREngine mCCREngine;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCardType(0);
		mCCREngine = new CCREngine();
		final Intent intent = getIntent();
		needNumberImg = intent.getBooleanExtra(EXTRA_KEY_GET_NUMBER_IMG, false);
		trimmedImgPath = intent.getStringExtra(EXTRA_KEY_GET_TRIMED_IMG);
		originalImgPath = intent.getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG);
		final String appkey = intent.getStringExtra("EXTRA_KEY_APP_KEY");
		// init runs off the main thread. Only a non-zero result acts on it, finishing with
		// RESULT_CANCELED and the code under EXTRA_KEY_RESULT_ERROR_CODE, so a successful init
		// leaves the screen open.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return mCCREngine.init(getApplicationContext(), appkey);
			}
			@Override
			protected void onPostExecute(Integer result) {
				if (result != 0) {
					Intent data = new Intent();
					data.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, result);
					setResult(RESULT_CANCELED, data);
					finish();
				}
			}
		}.execute();
	}
	
	boolean needNumberImg = false;
	String trimmedImgPath = null;
	String originalImgPath = null;

	@Override
	protected void onDestroy() {
		mCCREngine.release();
		super.onDestroy();
	}
	
	/**
	 * ResultData travels as a Serializable and the number bitmap as a Parcelable, which may be
	 * null. The elapsed milliseconds go in alongside them.
	 */
	void showResult(CCREngine.ResultData ret, byte[] preview, int w, int h, long time, Bitmap numBmp) {
		Intent data = new Intent();
		data.putExtra(EXTRA_KEY_RESULT, ret);
		data.putExtra(EXTRA_KEY_GET_NUMBER_IMG, numBmp);
		data.putExtra(EXTRA_KEY_TIME, time);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Holds a copy of the last successful detection so recognizeCard can crop the same region. It
	 * stays all zeros until the first detection succeeds.
	 */
	int[] border = new int[8];
    @Override
    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
    	// The border is copied only on success, so a failed detection keeps the previous border in
    	// place.
    	int[] tmp =  mCCREngine.detectBorder(data, width, height, left, top, right, bottom);
    	if (tmp != null) {
    		for (int i = 0; i < 8; ++i) {
    			border[i] = tmp[i];
    		}
    		return tmp;
    	}
    	return tmp;
    }
    
    
    @Override
    public int recognizeCard(byte[] data, int width, int height) {
    	// This time covers the whole engine recognize call, so it can differ from the native-only
    	// regtimeString.
    	long time = System.currentTimeMillis();
    	CCREngine.ResultData result = mCCREngine.recognize(data, width, height);
    	long time2 = System.currentTimeMillis();
    	// Only a positive code closes the screen. A failure just returns its code, so scanning
    	// continues. The four-line card-number case passes here because its ResultData carries
    	// code 1.
    	if (result.getCode() > 0) {
    		if (!TextUtils.isEmpty(originalImgPath)) {
    			try {
					// The frame bytes are wrapped as NV21 and saved as a full-frame JPEG at
					// quality 80.
					YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
					FileOutputStream fos = new FileOutputStream(originalImgPath);
					yuv.compressToJpeg(new Rect(0, 0, width, height), 80, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		if (!TextUtils.isEmpty(trimmedImgPath) && border != null) {
    			try {
					// The trimmed image uses the full-size ARGB bitmap (small = false), the saved
					// border and the angle the recognizer reported.
					Bitmap bmp = mCCREngine.ProcessImage(data, width, height, border, result.getRotateAngle(), false);
					if (bmp != null) {
						FileOutputStream fos = new FileOutputStream(trimmedImgPath);
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.close();
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		Bitmap num = null;
    		if (needNumberImg)  {
    			// The number image is cropped to the result's card-number rectangle and uses the
    			// smaller RGB_565 version.
    			num = mCCREngine.ProcessImage(data, width, height, result.getCardNumPos(), result.getRotateAngle());
    		}
    		showResult(result, data, width, height, time2-time, num);
    	}
    	return result.getCode();
    }
}
