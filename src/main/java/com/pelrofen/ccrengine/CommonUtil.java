/*
 * Static helpers for the SDK's licensing and support code, sharing two static fields and one
 * SharedPreferences store. webLoginfo and code hold the latest web response and init status for
 * the support log, and code = -100 means no status has been recorded yet. getPkgSigKeyLog builds
 * that log from the package name, the signing certificate's MD5, the key fields and the stored
 * status, and appends it with a date to a file on external storage. reportCheck picks an immediate
 * background report or one sent only a year after the first recorded call. Other helpers read
 * fields from the app key, build or cache a device id, format dates, delete directory trees and
 * map init codes to Chinese messages.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.ccrengine.bigkey.AppkeySDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

	/**
	 * Resolved once, when the class loads.
	 */
	public static final String DIR_LOG_RESULT = Environment
			.getExternalStorageDirectory() + "/AcmeLog/";
	public static String webLoginfo = "";
	public static int code = -100;

	/**
	 * Creates the directory and the file if needed and appends one line. IOException from
	 * createNewFile or close reaches the caller, while a write error is only printed.
	 */
	public static void writeEror_to_txt(String strcontent) throws IOException {
		File localFile = new File(DIR_LOG_RESULT);
		if (!localFile.exists()) {
			localFile.mkdirs();
		}

		File savefile = new File(DIR_LOG_RESULT + "AcmeLog.txt");
		if (!savefile.exists()) {
			savefile.createNewFile();
		}
		strcontent = "时间:" + get_nowDate() + "---" + "error:" + strcontent;
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(savefile, true);
			fileWriter.write(strcontent + "\r\n");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}

	}

	public static String get_nowDate() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR); // 获取年
		int month = calendar.get(Calendar.MONTH) + 1; // 获取月份，0表示1月份
		int days = calendar.get(Calendar.DAY_OF_MONTH);
		// No zero padding, so a month of 3 prints as "3", not "03".
		return String.valueOf(year) + "-" + String.valueOf(month) + "-"
				+ String.valueOf(days);

	}

	public static String getPkgSigKeyLog(Context ctx, String appkey) {

		// The log ends up with Pkg, Sig and Appkey lines, an ExpireDate line only for keys of 26
		// or more characters, and the web response and init code lines only when they have been
		// set.
		StringBuffer sb = new StringBuffer();
		String pkg = ctx.getPackageName();
		String sig = getPackageSignatureKey(ctx, pkg);

		sb.append("请将下面日志发送给Acme技术支持：");
		String pkgStr = "Pkg:" + pkg;
		pkgStr = pkgStr == null ? "" : pkgStr + "\n";
		sb.append(pkgStr);
		String sigStr = "Sig:" + sig;
		sigStr = sigStr == null ? "" : sigStr + "\n";
		sb.append(sigStr);
		String appkeyStr = "Appkey:" + appkey + "\n";
		sb.append(appkeyStr);
		if (appkey.length() >= 26) {

			String s = AppkeySDK.getExpireDate(appkey);
			String expiredate = "ExpireDate:" + s + "\n";
			sb.append(expiredate);
		}
		if (!TextUtils.isEmpty(webLoginfo)) {
			sb.append("web response:" + webLoginfo + "\n");

		}
		// -100 is the "no status yet" value set on code, so the init lines appear only after some
		// caller has stored a status.
		if (code != -100) {
			sb.append("init code:" + code + "\n");
			String msger = commentMsg(code);
			sb.append("init msg:" + msger + "\n");
		}

		// The file write is best effort; its IOException is swallowed and the log text is returned
		// anyway.
		try {
			writeEror_to_txt(sb.toString());
		} catch (IOException e) {

		}

		return sb.toString();

	}

	private static String getPackageSignatureKey(Context ctx, String pkg) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					pkg, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			// Only the first signing certificate is hashed. null comes back when there is none or
			// on any exception.
			if (signatures.length == 0) {
				return null;
			}

			byte[] cert = signatures[0].toByteArray();
			return md5Hex(cert);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String md5Hex(byte[] data) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			byte[] digest = md5.digest();
			char[] alphabet = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xf drops the sign extension of negative bytes, e.g. b = -1 (0xFF)
				// gives "FF". The output is upper case, two characters per byte.
				builder.append(alphabet[(b >> 4) & 0xf]).append(
						alphabet[b & 0xf]);
			}
			return builder.toString();

		} catch (Exception e) {
		}
		return null;
	}

	private static String companyName = "Acme";

	public static void reportCheck(Context ctx, int reportid, String appkey,
			SharedPreferences sp) {
		// 1 reports now, 2 reports only after a year, and any other id does nothing.
		switch (reportid) {
		case 1:
			sendReport(appkey);
			break;
		case 2:
			reportLogAfterYear(ctx, sp, appkey);
			break;

		default:
			break;
		}
	}

	public static void sendReport(final String appkey) {
		// report does blocking network I/O, so it runs on a new thread. Its exceptions are printed
		// there and never reach the caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					report(appkey);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	public static void reportLogAfterYear(Context ctx, SharedPreferences sp,
			String appkey) {
		// The first call stores the current time as the install time. Later calls compare against
		// that stored value.
		long installtime = sp.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
		if (installtime == -1) {
			installtime = System.currentTimeMillis();
			sp.edit().putLong("PELROFEN-SDK-INSTALL-TIME", installtime).commit();
		}
		// one year in milliseconds
		long aftertime = 365L * 24 * 60 * 60 * 1000;
		long curtime = System.currentTimeMillis();
		// Once the year, 31536000000 ms, has passed, every call sends a report again; nothing
		// records that one was already sent.
		if (curtime > (installtime+aftertime)) {
			sendReport(appkey);
		}
	}

	public static String report(String appkey) {
		HttpURLConnection conn = null;
		try {
			String pl = "Android" + android.os.Build.VERSION.RELEASE;
			String m = android.os.Build.MODEL;
			Locale locale = Locale.getDefault();
			String lang = locale.toString().toLowerCase();
			// Caps the language tag at 5 characters, e.g. "zh_cn_#hans" becomes "zh_cn"; shorter
			// tags are kept whole.
			int   langLength = 5;

			if (lang.length() <= 5) {
				langLength = lang.length();
			}
			lang = lang.subSequence(0, langLength).toString();
			String reportstr = "https://download.acme.example/app/query_updates2?"
					+ "ID="
					+ urlencode(appkey)
					+ "&PL="
					+ urlencode(pl)
					+ "&PV="
					+ "1.0.6"
					+ "&P=CCRSDK"
					+ "&VE=" + companyName + "&M=" + urlencode(m) + "&L="
					+ locale.getCountry() + "&LANG=" + lang;
			URL reporturl = new URL(reportstr);
			conn = (HttpURLConnection) reporturl
					.openConnection();
			// Connect and read each time out after 3 seconds. Only the response code is read, and
			// it is just logged.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			int responseCode = conn.getResponseCode();
			Log.d("report info: ", reportstr + "");
			Log.d("report code", responseCode + "");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Always returns null, whether or not the request worked.
		return null;
	}

	public static String urlencode(String content) {
		try {
			return URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If UTF-8 were not supported, the raw text would be returned unencoded.
		return content;
	}

	public static String getDeviceId(Context ctx, SharedPreferences sp) {
		// The cached id wins, so the chain below runs only until one value is stored.
		String deviceid = sp.getString("DEVICEID", null);
		if (deviceid != null)
			return deviceid;
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceid = tm.getDeviceId();
		} catch (Exception e) {
		}
		// A telephony id that is empty or holds more than ten '0' characters falls back to the
		// ro.serialno system property, read by reflection.
		if (TextUtils.isEmpty(deviceid) || isZeros(deviceid)) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method method = c.getMethod("get",
						String.class);
				deviceid = (String) method.invoke(c, "ro.serialno");
			} catch (Exception e) {
			}
		}
		if (TextUtils.isEmpty(deviceid)) {
			try {
				deviceid = Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		if (TextUtils.isEmpty(deviceid))
			deviceid = System.currentTimeMillis() + "";
		sp.edit().putString("DEVICEID", deviceid).commit();
		return deviceid;

	}

	public static boolean isZeros(String str) {
		if (str == null)
			return true;
		int zeroindex = 0;
		// Counts every '0' anywhere in the string, not just a run of them, e.g. "1000000000000"
		// has twelve and returns true. null also returns true.
		for (char c : str.toCharArray()) {
			zeroindex += ((c == '0') ? 1 : 0);

		}
		if (zeroindex > 10)
			return true;
		else
			return false;
	}

	public static String getExpireDate(String appkey) {

		int inx = appkey.lastIndexOf('-');
		int base = 20000000;
		String data = null;
		try {
			if (inx > 0) {
				// Takes the 5 characters that end one place before the 6th character ahead of the
				// last '-'. Without a '-' it uses characters 20 to 24.
				data = appkey.substring(inx - 6, inx - 1);

			} else {

				data = appkey.substring(20, 25);

			}
			// Five hex digits go up to 0xFFFFF (1048575), so the result falls between 20000000 and
			// 21048575. A hex value below 150000 gives a result under 20150000, which returns
			// null. Non-hex text returns "error".
			int expiredate = Integer.parseInt(data, 16) + base;
			if (expiredate < 20150000)  // Failed case
				return null;
			else
				return "" + expiredate;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return "error";

	}

	public static String getVenodrId(String appkey) {
		int inx = appkey.lastIndexOf('-');
		if (inx > 0) {
			try {

				String vendorstr = appkey.substring(inx + 1);
				char[] vendorid = new char[vendorstr.length()];
				for (int i = 0; i < vendorid.length; i++) {
					char c = vendorstr.charAt(i);
					if (c >= 'a' && c <= 'z') {
						// Letters shift 13 places within their case and wrap around, e.g. 'x'
						// (120) + 13 = 133 > 'z', so it becomes 133 - 122 + 97 - 1 = 107, 'k'.
						// Other characters pass through unchanged.
						c = (char) ((c + 13) > 'z' ? ((c + 13) - 'z' + 'a' - 1)
								: (c + 13));
					} else if (c >= 'A' && c <= 'Z') {

						c = (char) ((c + 13) > 'Z' ? ((c + 13) - 'Z' + 'A' - 1)
								: (c + 13));

					}
					vendorid[i] = c;

				}
				return new String(vendorid);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	public static int getReportType(String appkey) {
		int inx = appkey.lastIndexOf('-');
		try {
			if (inx > 0) {
				// Parses the single digit just before the last '-', or the key's last character if
				// the key has no '-'. -1 means that character is not a digit.
				return Integer.parseInt(appkey.substring(inx - 1, inx));
			} else {
				return Integer.parseInt(appkey.substring(appkey.length() - 1,
						appkey.length()));
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return -1;

	}

	// 将时间戳转为字符串
	public static String stampToDate(String timeStamp) {
		String res;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The string must be a number of milliseconds since the epoch; non-numeric text throws
		// NumberFormatException to the caller.
		long lt = new Long(timeStamp);
		Date date = new Date(lt);
		res = simpleDateFormat.format(date);
		return res;
	}

	public static void deleteAll(File file) {
		// File.list() is null for a plain file or an unreadable path, so such arguments return
		// here at once.
		if (file == null || file.list() == null) {
			return;
		}
		if (file.isFile() || file.list().length == 0) {
			file.delete();
		} else {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				// A plain file in the tree returns early from the recursive call, so the delete
				// after it is what removes it. Directories are emptied first, then deleted.
				deleteAll(files[i]);
				files[i].delete();
			}
			if (file.exists()) {
				file.delete();
			}
		}

	}

	public static boolean checkDeviceHasNavigationBar(Context context) {
		boolean hasMenuKey = ViewConfiguration.get(context)
				.hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_BACK);
		// The result is false only when the device has both a permanent menu key and a back key.
		// Either one missing returns true.
		if (hasMenuKey && hasBackKey) {
			return false;
		} else {
			return true;
		}
	}

	public static String commentMsg(int code) {

		String msg = null;
		// Negative codes share a message with a matching 1xx code, e.g. -1 and 102 both mean a
		// wrong app key. Unlisted codes return null.
		switch (code) {
		case 0:
			msg = "初始化成功";
			break;

		case -3:
		case 103:
			msg = "超过时间限制";
			break;

		case -2:
		case 101:
			msg = "包名有误";
			break;

		case -1:
		case 102:
			msg = "AppKEY错误";
			break;

		case 104:

			msg = "达到设备限制";
			break;

		case 203:
			msg = "服务器错误";
			break;

		case 201:
			msg = "签名有误";
			break;

		case 204:
			msg = "网络错误";
			break;

		case 205:
			msg = "包名/签名错误";
			break;

		case 202:
			msg = "其他错误";
			break;

		default:
			break;
		}
		return msg;

	}
}
