/*
 * Wraps a native bank-card scanner behind a license check, usage tracking and device
 * identification. init must be called first: it opens the preferences store that the other methods
 * read and write, and it resolves a device id. It then authorizes by one of two paths. A key of at
 * least 26 characters goes straight to the native engine. A shorter key is checked against a
 * cached or freshly fetched server response, whose secret then unlocks the engine. After that,
 * detectBorder and recognize pass camera frames to BankCardScan, recognize logs a timestamp per
 * successful read, syncUsageWithServer uploads and clears those timestamps, and release frees
 * native memory.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.nativelib.BankCardScan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * <strong>CCREngine</strong>
 */
public class CCREngine {
	public static final int CCR_AUTH_SUCCESS = 0;
	public static final int CCR_INTERNET_ERROR = -1;
	public static final int CCR_SERVER_ERROR = -2;
	public static final int CCR_ERROR_SIGNATURE_NOT_MATCH = -5;
	/**
	 * app id not match
	 */
	public static final int CCR_ERROR_PACKAGE_NOT_MATCH = 101;
	/**
	 * app key not match
	 */
	public static final int CCR_APPKEY_ERROR = 102;
	public static final int CCR_ERROR_EXPIRED = 103;
	public static final int CCR_CATCH_MAX_DEVICES_NUMBER = 104;

	/**
	 * Card type codes as returned in ResultData.getCardType; the values start at 4, not 1.
	 */
	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	public static final int CCR_CARD_TYPE_VISA = 4;
	public static final int CCR_CARD_TYPE_MASTER = 5;
	public static final int CCR_CARD_TYPE_MAESTRO = 6;
	public static final int CCR_CARD_TYPE_AMEX = 7;
	public static final int CCR_CARD_TYPE_DINERS = 8;
	public static final int CCR_CARD_TYPE_DISCOVER = 9;
	public static final int CCR_CARD_TYPE_JCB = 10;
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;
	/**
	 * Sent as the VE query value by checkForUpdates and replaced in init by the rot13-decoded tail
	 * of a long app key.
	 */
	private String sdkName = "Vendor";

	/**
	 * Assigned only in init; recognize, syncUsageWithServer and getDeviceId2 dereference it, so
	 * calling them before init throws NullPointerException.
	 */
	private SharedPreferences prefs;
	private String deviceId;
	/**
	 * Written by verifyAuthInfo even when verification fails, and passed to the native engine on
	 * the short-key path.
	 */
	private String secret;

	/**
	 * Initializes the engine and checks the authorization.
	 * @param context
	 * @param appKey application key
	 * @return 0 on success, otherwise an error code
	 */
	public int init(final Context context, final String appKey) {
		int result;
		// Must run before getDeviceId2, which reads and writes this store.
		prefs = context.getSharedPreferences("CCREngnie", 0);
		final String packageName = context.getPackageName();
		final String signature = getSignatureMd5(context, packageName);
		debug(" pkg " + packageName + " " + signature);
		deviceId = getDeviceId2(context);

		// Keys of 26 or more characters skip the server check entirely and are validated by the
		// native engine alone.
		if (appKey.length() >= 26) {
			result = initEngine(context, appKey);
			if (result == CCR_AUTH_SUCCESS) {
				// The character at index 25 picks the reporting mode; a non-digit there throws
				// NumberFormatException out of init.
				int sdkType = Integer.valueOf(appKey.substring(25, 26));
				// The character at index 26 is skipped, and the rest is rot13-decoded; a key of
				// exactly 26 characters leaves sdkName unchanged.
				String sn = appKey.length() > 26 ? rot13(appKey.substring(27))
						: null;
				if (sn != null) {
					sdkName = sn;
				}
				switch(sdkType){
				case 1:
					reportUsage();
					break;
				case 2:
					// Mode 2 reports at most once per week. The first init stores the install
					// time, and current usually equals it then, so that call skips reporting.
					long installTime = prefs.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
					if (installTime == -1){
						installTime = System.currentTimeMillis();
						prefs.edit().putLong("PELROFEN-SDK-INSTALL-TIME", installTime).commit();
					}
					long current = System.currentTimeMillis();
					if (current > installTime ){

						long lastReportTime = prefs.getLong("CCRSDK_LAST_REPORT_TIME", -1); 
						// 1000*60*60*24*7 is 604,800,000 ms and fits in an int. The stored default
						// of -1 makes the first eligible call always report.
						if (current - lastReportTime > 1000*60*60*24*7){
							prefs.edit().putLong("CCRSDK_LAST_REPORT_TIME", current).commit();
							reportUsage();

						}
					}
					break;
				}
			}
		} else {

			// cached auth info from the last server check
			String responseStr = prefs.getString("AUTHINFO", null);
			// A cached response lets init work offline; without one, -4 is only a placeholder
			// until the server sync below overwrites it.
			if (responseStr != null){
				result = verifyAuthInfo(responseStr, signature);
			}
			else{
				result = -4;
			}
			if (result == CCR_AUTH_SUCCESS) {
				result = initEngine(context, secret);
				// Cache hit: the engine starts at once and the usage upload runs in the
				// background, its result ignored.
				new Thread(new Runnable() {
					@Override
					public void run() {
						syncUsageWithServer(context, packageName, appKey,
								signature);
					}
				}).start();
			} else {
				debug("server check");
				// Cache miss or failed cache check: init blocks on the network call, so this path
				// must not run on the UI thread.
				result = syncUsageWithServer(context, packageName, appKey,
						signature);
				if (result == CCR_AUTH_SUCCESS) {
					result = initEngine(context, secret);
				}
			}
		}

		return result;
	}

	/**
	 * Runs checkForUpdates on a new thread and swallows any exception it throws.
	 */
	private void reportUsage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					checkForUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends device and locale details as query parameters and reads only the response code; the
	 * body is ignored and the method always returns null.
	 */
	private String checkForUpdates() {
		HttpURLConnection con = null;
		String product = sdkName;
		String plVersion = "Android" + android.os.Build.VERSION.RELEASE;
		String id = deviceId;
		String model = android.os.Build.MODEL;
		try {
			Locale locale = Locale.getDefault();
			String language = locale.toString().toLowerCase();
			// Keeps at most 5 characters; for example a locale string "zh_CN_#Hans" becomes
			// "zh_cn".
			language = language.substring(0, language.length() > 5 ? 5 : language.length());
			String u = "https://download.vendor.example/app/query_updates2?ID="
					+ urlEncode(id) + "&PL=" + urlEncode(plVersion) + "&PV="
					+ "1.0.1.0" + "&P=" + "CCRSDK" + "&VE=" + product + "&M="
					+ urlEncode(model) + "&L=" + locale.getCountry() + "&LANG="
					+ language;

			URL url = new URL(u);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return null;
	}

	private static String urlEncode(String param) {
		try {
			return URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return param;
		}
	}

	/**
		 * peek if there's bank card in the frame data
		 * 
		 * @param data
		 * @param width
		 * @param height
		 * @param left
		 * @param top
		 * @param right
		 * @param bottom
		 * @return null: no card found, otherwise the detected border values
		 */
	public int[] detectBorder(byte[] data, int width, int height, int left,
			int top, int right, int bottom) {
		// The native call fills eight ints; the array is returned only when it reports a positive
		// value, otherwise the caller gets null.
		int[] result = new int[8];
		int ret = BankCardScan.DetectCard(data, width, height, left, top, 
				right, bottom, result);
		if (ret > 0) {
			return result;
		} else {
			return null;
		}
	}

	/**
	 * @param data
	 * @param width
	 * @param height
	 * @return ResultData card information
	 */
	public ResultData recognize(byte[] data, int width, int height) {
		BankCardScan.Result res = new BankCardScan.Result();
		int ret = BankCardScan.RecognizeCardPreview(data, width, height, res);
		if (ret > 0) {
			// Each successful read appends epoch seconds to a semicolon-separated list, for
			// example "100" then "100;105"; syncUsageWithServer uploads the list and then clears
			// it.
			String s = prefs.getString("INVOKETIMES", "");
			if (!TextUtils.isEmpty(s)) {
				s += ";";
			}
			prefs.edit()
					.putString("INVOKETIMES",
							s + (System.currentTimeMillis() / 1000)).commit();
			ResultData rd = new ResultData(res.getCardNumber(),
					res.getCardType(), res.getCardValidThru(),
					res.getCardHoldername());
			rd.setCardInsName(res.cardInsName);
			rd.setRotateAngle(res.rotateAngle);
			rd.setCardNumPos(res.getCardNumberOriginalPos());

			return rd;
		} else {
			// Failure results carry the native return value (zero or negative) as their code, and
			// all card fields stay null.
			return new ResultData(ret);
		}
	}

	/**
	 * 释放
	 */
	public void release() {
		BankCardScan.ReleaseMemory();
	}

	/**
	 * Copies the two model assets into app-private storage and returns their absolute paths for
	 * initEngine.
	 */
	private static String[] copyModelFiles(Context context) {
		String files[] = { "DB1.dat","DB2.dat" }; 
		String result[] = new String[files.length];
		int idx = 0;
		for (String file: files){
			try (InputStream is = context.getResources().getAssets().open(file)) {
				// available() is taken as the asset length; a file whose length already equals it
				// is not rewritten.
				int size = is.available();
				byte[] buffer = new byte[1024];
				File f = context.getFileStreamPath(file);
				long len = f.length();
				// The path is recorded before copying, so a failed write still yields a path. A
				// failed open records nothing, which moves later paths up one slot and leaves the
				// last slot null.
				result[idx++] = f.getAbsolutePath();
				if (!f.exists() || size != len) {
					try (FileOutputStream fos = new FileOutputStream(f)) {
						int rc;
						while ((rc = is.read(buffer)) != -1) {
							fos.write(buffer, 0, rc);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * Returns the server's error field unless it is 0. After that it returns -5 when the signature
	 * doesn't match, 103 when expired, 0 otherwise, and -3 on unparsable JSON or a null signature.
	 */
	private int verifyAuthInfo(String responseStr, String signature){
		int result = -3;
		try{
			JSONObject response = new JSONObject(responseStr);
			result = response.optInt("error");
			String tSecret = response.optString("secret");
			long deadline = response.optLong("deadLine"); 
			long available = System.currentTimeMillis() / 1000 ;
			debug("auth server result" + result);
			secret = tSecret;
			if (result != CCR_AUTH_SUCCESS) {
				return result;
			}
			// The secret is compared after removing colons and upper-casing it, so "ab:cd" matches
			// "ABCD", the format stringMD5 produces.
			if (!signature.equals(tSecret.replace(":", "").toUpperCase())) {
				result = -5;

				return result;
			}
			
			// deadLine is in epoch seconds; when it is missing, optLong gives 0, which counts as
			// expired.
			if (available > deadline){
				result = CCR_ERROR_EXPIRED;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			result = -3;
		}
		return result;
	}


	/**
	 * Posts the app id, device id, key and recorded timestamps as newline-separated key:value
	 * lines. It returns -2 on a non-200 status, -1 on any exception, or otherwise the result of
	 * verifyAuthInfo.
	 */
	final int syncUsageWithServer(Context context, String appId, String appKey,
			String signature) {
		int result = CCR_INTERNET_ERROR;
		String data = "";
		HttpURLConnection con = null;
		try {
			data = "app_id:" + appId 
					+ "\ndevice_id:" + getDeviceId2(context) 
					+ "\napp_key:" + appKey
					+ "\nconnect_interval:" + "0" 
					+ "\ntimes:" + prefs.getString("INVOKETIMES", "");
			String u = "https://bcrs.vendor.example/bcr/BCRSDK_Update_Usage_2?app_key="
					+ appKey + "&app_id=" + appId + "&connect_interval=" + "0";

			URL url = new URL(u);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			OutputStream outputStream = con.getOutputStream();
			outputStream.write(data.getBytes());
			int code = con.getResponseCode();
			debug("response code " + code);
			if (code != HttpURLConnection.HTTP_OK) {
				result = CCR_SERVER_ERROR;
			} else {
				String responseStr = readStream(con.getInputStream());
				// The timestamps are cleared and the response is cached before verification, so
				// even a rejected response becomes the cache that the next init reads.
				prefs.edit().putString("INVOKETIMES", "").commit();
				prefs.edit().putString("AUTHINFO", responseStr).commit();
				result = verifyAuthInfo(responseStr, signature);
			}

		} catch (UnknownHostException e) {
			result = CCR_INTERNET_ERROR;
		} catch (Exception e) {
			result = CCR_INTERNET_ERROR;
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

		/**
		 * 打印调试信息
		 * 
		 * @param msg
		 */
	public void debug(String msg) {
		Log.d("CCREngine", msg);
	}

	/**
	 * Tries, in order: the cached id, the telephony id, the ro.serialno system property,
	 * ANDROID_ID, and finally the current time in milliseconds. Whichever wins is persisted, so
	 * later calls return the same value.
	 */
	private String getDeviceId2(Context context) {
		String deviceId = prefs.getString("DEVICEID", null);
		if (deviceId != null) {
			return deviceId;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		boolean isvalid = true;
		if (TextUtils.isEmpty(deviceId)) {
			isvalid = false;
		} else if (deviceId != null) {
			char[] chars = deviceId.toCharArray();
			int count = 0;
			for (char c : chars) {
				if (c == '0') {
					count++;
				}
			}
			// A telephony id with more than 10 zero characters is treated as a placeholder and
			// replaced.
			if (count > 10) {
				isvalid = false;
			}
		}
		if (!isvalid) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				deviceId = (String) get.invoke(c, "ro.serialno");
			} catch (Exception ignored) {

			}
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = System.currentTimeMillis() + "";
		}
		prefs.edit().putString("DEVICEID", deviceId).commit();
		return deviceId;
	}

	/**
	 * Adds "\n" after every line, including the last, so the result always ends with a newline
	 * unless it is empty.
	 */
	private static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer response = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			response.append(line + "\n");
		}

		return response.toString();
	}
	/**
	 * Maps native codes: 1 and 0 become 0, -3 becomes 103, and -2 becomes 101 rather than
	 * CCR_SERVER_ERROR. Any other value passes through unchanged.
	 */
	private  int initEngine(Context context,String secret) {
		String files[] = copyModelFiles(context);

		int result = BankCardScan.InitEngine(context, files[0], files[1],
				secret);
		if (result == 1) {
			result = CCR_AUTH_SUCCESS;
		} else if (result == CCR_AUTH_SUCCESS) {
			result = CCR_AUTH_SUCCESS;
		}
		if (result == -3) {
			result = CCR_ERROR_EXPIRED;

		}
		if (result == -2) {
			result = CCR_ERROR_PACKAGE_NOT_MATCH;
		}
		return result;

	}

	/**
	 * Returns the upper-case hex MD5 of the first signing certificate, or null when none exist or
	 * the lookup fails.
	 */
	private static String getSignatureMd5(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName,
							PackageManager.GET_SIGNATURES);
			if (packageInfo.signatures.length == 0) {
				return null;
			}
			Signature signatures = packageInfo.signatures[0];
			String str = stringMD5(signatures.toByteArray());
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String stringMD5(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			bytes = digest.digest();

			char hexchars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuilder sb = new StringBuilder();

			for (byte b : bytes) {
				// The & 15 masks undo sign extension: byte 0xA7 (-89) shifted right by 4 is -6,
				// and -6 & 15 gives 10, so the output is "A7".
				sb.append(hexchars[(b >> 4) & 15]);
				sb.append(hexchars[(b) & 15]);
			}
			return sb.toString();

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Rotates only ASCII letters by 13 and leaves other characters alone; for example 'x' (120) +
	 * 13 = 133, which is past 'z', so subtracting 26 gives 'k'.
	 */
	private String rot13(String input) {
		char[] buf = new char[input.length()];
		for (int i = 0; i < buf.length; ++i) {
			char ch = input.charAt(i);
			if (ch >= 'a' && ch <= 'z') {
				ch += 13;
				if (ch > 'z') {
					ch -= 'z' - 'a' + 1;
				}
			} else if (ch >= 'A' && ch <= 'Z') {
				ch += 13;
				if (ch > 'Z') {
					ch -= 'Z' - 'A' + 1;
				}
			}
			buf[i] = ch;
		}
		return new String(buf);
	}

	/**
	 * ResultData
	 */
	public static class ResultData {
		/**
		 * Stays 1 for results built with card data; the int constructor stores the native failure
		 * code instead.
		 */
		int code=1;
		String cardNumber;
		int cardType;
		String cardHoldername;
		public String cardInsName;
		String cardValidThru;
		int rotateAngle;
		int[] cardNumRect;

		public ResultData(String no, int type, String validThru, String holderName) {
			this.cardHoldername = holderName;
			this.cardType = type;
			this.cardNumber = no;
			this.cardValidThru = validThru;
		}

		void setCardInsName(String cardInsName) {
			this.cardInsName = cardInsName;
		}

		/**
		 * Sets the rotation angle reported by the recognizer.
		 */
		private void setRotateAngle(int rotateAngle) {
			this.rotateAngle = rotateAngle;
		}

		/**
		 * Sets the position of the card number in the original image.
		 * 
		 * @param pos
		 */
		private void setCardNumPos(int[] pos) {
			this.cardNumRect = pos;
		}

		/**
		 * get rotate angle reported by the recognizer
		 * 
		 * @return
		 */
		public int getRotateAngle() {
			return rotateAngle;
		}

		/**
		 * get position of the card number in the original image
		 * 
		 * @return card number position
		 */
		public int[] getCardNumPos() {
			return cardNumRect;
		}

		public ResultData(int code) {
			this.code=code;
		}

		public String getCardNumber() {
			return cardNumber;
		}

		public String getCardHolderName() {
			return cardHoldername;
		}

		public String getCardValidThru() {
			return cardValidThru;
		}

		public int getCardType() {
			return cardType;
		}

		@Override
		public String toString() {
			return cardType + "\n" + cardNumber + "\n" + cardHoldername + "\n"
					+ cardValidThru;
		}

		public String getCardInsName() {
			return cardInsName;
		}
		public int getCode(){
			return code;
		}
	}

}
