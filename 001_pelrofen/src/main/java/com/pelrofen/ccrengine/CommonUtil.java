/*
 * Static helpers for the SDK's licensing and usage reporting. They read a report type, an expiry
 * value and a vendor string from fixed positions around the last '-' of an app key. getDeviceId
 * derives a device id once and caches it in SharedPreferences. reportCheck sends an HTTP GET on a
 * background thread, either on every call or only once a year has passed since the stored
 * first-check time. Also included are recursive deletion, timestamp formatting, navigation-bar
 * detection and mapping init codes to messages.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {
	
	static String sVendorId = "ExampleVendor";

	public static void reportCheck(Context context, int reportType, final String sClientId, SharedPreferences sp) {
		// Only types 1 and 2 do anything. Every other value, including TYPE_NO_REPORT and
		// TYPE_REPORT_EVERY_WEEK, matches no case and returns without reporting.
		switch (reportType) {
		case TYPE_REPORT_EVERY_TIME:
			sendReport(sClientId);
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context, sp, sClientId);
			break;
		}
		
	}

	public static void sendReport(final String sClientId) {
		// Runs report on a new thread so the network wait never blocks the caller. Any exception
		// is printed and swallowed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					report(sClientId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	static final int TYPE_NO_REPORT = 0;
	static final int TYPE_REPORT_EVERY_TIME = 1;
	static final int TYPE_REPORT_AFTER_YEAR = 2;
	static final int TYPE_REPORT_EVERY_WEEK = 3;
	static final String sSdkName = "CCRSDK";
	
	public static void reportLogAfterYear(Context context, SharedPreferences mStorage, String sClientId) {
		String KEY_INSTALL_TIME = "PELROFEN-SDK-INSTALL-TIME";
		// The first call stores the current time and commits it, so the year counts from the first
		// check rather than from install. After that year has passed, every call sends another
		// report.
		long installTime = mStorage.getLong(KEY_INSTALL_TIME, -1);
		if (installTime == -1) {
			installTime = System.currentTimeMillis();
			mStorage.edit().putLong(KEY_INSTALL_TIME, installTime).commit();
		}
		// 8760 hours is 365 days, giving 1000 * 8760 * 3600 = 31,536,000,000 ms. The 1000L literal
		// keeps the product in long, since it would overflow an int.
		long yearAfterInstall = installTime + 1000L * 8760 * 60 * 60;
		long time = System.currentTimeMillis();
		if (time > yearAfterInstall) {
			sendReport(sClientId);
		}
	}
	
	public static String report(String sClientId) {
		HttpURLConnection con = null;
		try {
			String vendor_id = sVendorId;
			String platform = "Android"+Build.VERSION.RELEASE;
			String model = Build.MODEL;
			Locale l = Locale.getDefault();
			String lang = l.toString().toLowerCase();
			// The locale is lowercased and then cut to at most five characters. For example
			// "zh_CN_#Hans" becomes "zh_cn", while "en" stays "en".
			lang = lang.substring(0, lang.length() > 5 ? 5 : lang.length());
			String args = "https://download.vendor.example/app/query_updates2?ID="+urlencode(sClientId)+"&PL="+
					urlencode(platform)+"&PV="+VERSION_2+"&P="+sSdkName+"&VE="+vendor_id+"&M="+urlencode(model)+"&L="+l.getCountry()
					+"&LANG="+lang;
			URL url = new URL(args);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			// Only the response code is fetched and logged. The body is never read, both timeouts
			// are 3 s, and the method returns null whatever happens.
			int code = con.getResponseCode();
			Log.d("report info: ", ""+args);
			Log.d("report code", ""+code);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
	
	public static String urlencode(String src) {
		
		// If the encoding fails, the input is returned unencoded.
		try {
			return URLEncoder.encode(src, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return src;
		}
		
	}
	
	static final String VERSION_2 = "1.0.6";
	
	static final long TIME_TO_REPORT = 1474200000000L;
	static final String KEY_DEVICEID = "DEVICEID";
	/**
	 * A cached id wins. Otherwise it falls back from the telephony id, to ro.serialno read by
	 * reflection when the id is empty or zero-heavy, to ANDROID_ID, and finally to the current
	 * milliseconds as text. Whatever is found is committed, so later calls return it unchanged
	 * even if it came from the timestamp fallback. Lookup exceptions are swallowed so the next
	 * fallback is tried.
	 */
	public static String getDeviceId(Context context, SharedPreferences sp) {
		String deviceId = sp.getString(KEY_DEVICEID, null);
		if (deviceId != null) {
			return deviceId;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(deviceId) || CommonUtil.isZeros(deviceId)) {
			// 读取不到或是全是0 读手机序列号
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				deviceId = (String) get.invoke(c, "ro.serialno");
			} catch (Exception e) {
			}
		}
		if (TextUtils.isEmpty(deviceId)) {
			// 读android--id
			try {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = ""+System.currentTimeMillis();
		}
		sp.edit().putString(KEY_DEVICEID, deviceId).commit();
		return deviceId;
	}
	
	/**
	 * Counts every '0' anywhere in the string, not just a run of them. More than 10 counts as
	 * zeros, so a 15-digit id with 11 scattered zeros returns true, as does null.
	 */
	public static boolean isZeros(String str) {
		if (str == null) {
			return true;
		}
		int zeros = 0;
		for (char c : str.toCharArray()) {
			if (c == '0') {
				++zeros;
			}
		}
		
		if (zeros > 10) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * With the last '-' at index i, this reads the five characters from i-6 through i-2, skipping
	 * the one just before the dash. With no dash, or a dash at index 0, it reads characters 20 to
	 * 24. Those are parsed as hex and 20000000 is added: "24B2B" is 150315, giving "20150315". A
	 * result below 20150000 gives null, and non-hex text gives "error". Keys too short for these
	 * positions throw StringIndexOutOfBoundsException, which is not caught here.
	 */
	public static String getExpireDate(String key) {
		int index = key.lastIndexOf('-');
		try {
			String tmp = null;
			if (index > 0) {
				tmp = key.substring(index-6, index-1);
			} else {
				tmp = key.substring(20, 25);
			}
			int date = Integer.parseInt(tmp, 16) + 20000000;
			if (date < 20150000) {
				return null;
			}
			return new StringBuilder().append(date).toString();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "error";
		}
	}
	
	public static String getVenodrId(String key) {
		// Takes everything after the last '-' and maps each character through convert. With no
		// dash, or a dash at index 0, it returns null. Because the rotation is its own inverse,
		// applying it twice restores the original text.
		int index = key.lastIndexOf('-');
		if (index > 0) {
			try {
				String tmp = key.substring(index+1);
				char[] data = new char[tmp.length()];
				for (int i = 0; i < data.length; i ++) {
					data[i] = convert(tmp.charAt(i));
				}
				return new String(data);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	// ROT13 on ASCII letters
	static char convert(char c) {
		// For example, 'x' is 120, and adding 13 gives 133. That is past 'z' (122), so 26 is
		// subtracted to give 107, which is 'k'. Digits and punctuation pass through unchanged.
		int n = c;
		if (c >= 'a' && c <= 'z') {
			n += 13;
			if (n > 'z')
				n -= 'z' - 'a' + 1;
		} else if (c >= 'A' && c <= 'Z') {
			n += 13;
			if (n > 'Z')
				n -= 'Z' - 'A' + 1;
		}
		return (char) n;
	}
	
	/**
	 * Reads the single digit just before the last '-', or the key's last character when there is
	 * no dash. The result is meant to match the TYPE_* constants. A non-digit gives -1, but an
	 * empty key throws StringIndexOutOfBoundsException, which is not caught.
	 */
	public static int getReportType(String appKey) {
		try {
			int index = appKey.lastIndexOf('-');
			if (index > 0) {
				return Integer.parseInt(appKey.substring(index - 1, index));
			} else {
				return Integer.parseInt(appKey.substring(appKey.length() - 1, appKey.length()));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Parses the millisecond value and formats it in the default time zone. Non-numeric input
	 * throws NumberFormatException.
	 */
	public static String stampToDate(String s) {
		// s 为时间戳 (毫秒)
		String res;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long lt = new Long(s);
		Date date = new Date(lt);
		res = simpleDateFormat.format(date);
		return res;
	}
	
	public static void deleteAll(File file) { 
		// Returns early for null and for a path that is neither a file nor a listable directory,
		// such as one that does not exist.
		if(null==file || !file.isFile() && null==file.list()){
		 return;
		}
		if (file.isFile() || file.list().length == 0) {
			file.delete();
			return;
		}
		// Children are removed depth-first before the directory itself, because a non-empty
		// directory cannot be deleted.
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) { 
			 deleteAll(files[i]);
			 files[i].delete();
		} 
		if (file.exists())
			file.delete(); 
	} 
	
	public static boolean checkDeviceHasNavigationBar(Context activity) {
		boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK); 
		// A navigation bar is assumed unless the device has both a permanent menu key and a back
		// key.
		if(hasMenuKey && hasBackKey){
		    return false;
		} else  {
		    return true;
		}
	}
	
	public static String commentMsg(int code) {
		String commentString = null;
		switch (code) {
		case 0:
			commentString = "初始化成功";
			break;
		// Negative codes fall through to share the message of a positive code: -2 with 101, -1
		// with 102 and -3 with 103. Codes not listed return null.
		case -2:
			
		case 101:
			commentString = "包名有误";
			break;
		case -1:
			
		case 102:
			commentString = "AppKEY错误";
			break;
		case -3:
			
		case 103:
			commentString = "超过时间限制";
			break;
		case 104:
			commentString = "达到设备限制";
			break;
		case 201:
			commentString = "签名有误";
			break;
		case 202:
			commentString = "其他错误";
			break;
		case 205:
			commentString = "包名/签名错误";
			break;
		case 203:
			commentString = "服务器错误";
			break;
		case 204:
			commentString = "网络错误";
			break;
		}
		return commentString;
	}
}
