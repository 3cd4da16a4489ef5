/*
 * Wraps a native card-recognition library behind a licence check, a usage log and an optional
 * update ping. init must run first: it opens the SharedPreferences and works out the device id
 * that recognize, requestAuth and queryUpdates later read. It then either hands a long key
 * straight to the native engine, or, for a shorter key, validates a cached or freshly fetched
 * server authorisation and passes the returned secret to the native engine. After a successful
 * init, recognize, ProcessImage and detectBorder forward camera frames to native code and wrap its
 * output, and release frees native memory. Each successful recognition appends a timestamp to a
 * stored list, which the next server authorisation uploads and clears.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.nativelib.BankCardScan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class CCREngine {
	
	/**
	 * The codes init returns: 0 is success, the 10x codes come from the licence or native engine
	 * checks, and the 20x codes from local checks, the server or the network.
	 */
	public static final int AUTH_SUCCESS = 0; //成功
	public static final int ERROR_PACKAGENAME = 101;//包名错误
	public static final int ERROR_APP_KEY = 102; //key无效
	public static final int ERROR_EXPIRED = 103; //过期
	public static final int ERROR_DEVICE_NUM_LIMITED = 104; //设备量超出限制
	
	public static final int ERROR_SIGNATURE = 201; // 签名验证错误
	public static final int ERROR_INNER = 202; //内部错误
	public static final int SERVER_ERROR = 203; //服务器错误
	public static final int INTERNET_ERROR = 204; //网络错误(验证时)
	public static final int ERROR_APP = 205; //非指定应用
	
	//ccr 定义的银行卡卡片种类
	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	public static final int CCR_CARD_TYPE_VISA = 4;
	public static final int CCR_CARD_TYPE_MASTER = 5;
	public static final int CCR_CARD_TYPE_MAESTRO = 6;
	public static final int CCR_CARD_TYPE_AMEX = 7;
	public static final int CCR_CARD_TYPE_DINERS = 8;
	public static final int CCR_CARD_TYPE_DISCOVER = 9;
	public static final int CCR_CARD_TYPE_JCB = 10;
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;
	
	//银行卡类型
	public static final int CCR_TYPE_UNKNOWN = 0;//未知类型
	public static final int CCR_TYPE_CREDIT_CARD = 1; //信用卡
	public static final int CCR_TYPE_DEBIT_CARD = 2; //借记卡
	public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3; //准贷记卡
	
	/**
	 * Sent as VE in the update query; replaced by the decoded version suffix of a long key.
	 */
	private String sdkVersion = "Vendor";
	/**
	 * Set by parseAuthResult from every parsed server reply, even one that fails validation; on
	 * the short-key path it becomes the key handed to the native engine.
	 */
	private String secret;
	/**
	 * Filled by init before any update thread starts, because queryUpdates reads it.
	 */
	private String deviceId;
	/**
	 * Null until init gets past the null-key check; recognize and requestAuth dereference it, so
	 * init must be called first.
	 */
	private SharedPreferences prefs;
	
	/**
	 * 引擎初始化 (同步，耗时)
	 * @param context
	 * @param appKey 
	 * @return 错误码 
	 */
	public int init(final Context context, String appKey) {
		// Returning here leaves prefs unset, so this instance must not be used for recognition
		// afterwards.
		if(appKey == null) {
			return ERROR_APP_KEY;
		}
		prefs = context.getSharedPreferences("CCREngnie", Context.MODE_PRIVATE);
		final String packageName = context.getPackageName();
		// Null when package info or signatures cannot be read; on the short-key path
		// parseAuthResult's comparison then throws and yields ERROR_INNER.
		final String signatureMd5 = getSignatureMd5(context, packageName);
		debug(" pkg " + packageName + " " + signatureMd5);
		deviceId = getDeviceId2(context);
		int ret = 0;
		// A key of 26 or more characters goes straight to the native engine. Index 25 must be a
		// digit selecting the reporting mode, or Integer.valueOf throws out of init. Anything from
		// index 27 on is rot13-encoded version text, and index 26 is skipped. Example: a
		// 30-character key takes its mode from index 25 and a 3-character version from indexes 27
		// to 29.
		if(appKey.length() >= 26) {//新版授权方式 长度26 
			ret = initEngine(context, appKey);
			if(ret == 0) {
				int f = Integer.valueOf(appKey.substring(25, 26));
				String version = null;
				if(appKey.length() > 26) {
					version = appKey.substring(27);
					version = rot13(version);
				}
				if(version != null) {
					sdkVersion = version;
				}
				// Mode 1 pings on every init, mode 2 at most once per seven days, and any other
				// digit sends nothing.
				switch (f) {
				case 1: //查询升级服务 
					checkUpdateAsync();
					break;
				case 2: //试用, 距离上次上报超过7天时上报
					long installTime = prefs.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
					if(installTime == -1) {
						installTime = System.currentTimeMillis();
						prefs.edit().putLong("PELROFEN-SDK-INSTALL-TIME", installTime).commit();
					}
					long now = System.currentTimeMillis();
					// A clock set back to or before the recorded install time skips reporting.
					if(now <= installTime) {
						break;
					}
					// With no earlier report the default of -1 makes the difference larger than
					// seven days, so the first eligible init reports.
					long time = now - prefs.getLong("CCRSDK_LAST_REPORT_TIME", -1);
					if(time <= 604800000l) { // 604800000l = 7 * 24 * 3600 * 1000
						break;
					}
					// The time is saved before the ping runs, so a ping that fails still waits
					// another seven days.
					prefs.edit().putLong("CCRSDK_LAST_REPORT_TIME", now).commit();
					checkUpdateAsync();
					break;
				}
			} 
		} else { //判断旧版本
			//1.判断上次缓存的授权信息是否过期，如果过期，那么就更新
			//2.如果未过期，那么在后台启动检测
			String storeAuth = prefs.getString("AUTHINFO",null);
			// The cached reply is re-checked against the current signature and clock on every
			// init.
			if(storeAuth != null) {
				ret = parseAuthResult(storeAuth, signatureMd5);
			} else {
				ret = ERROR_EXPIRED;
			}

			// With no valid cache, init blocks on the server. Otherwise it continues with the
			// cached result and refreshes in the background. The background result is ignored
			// here, but it still rewrites AUTHINFO and secret and clears INVOKETIMES.
			if(ret != AUTH_SUCCESS) { //授权失败 请求服务器
				ret = requestAuth(context, packageName, appKey, signatureMd5);
			} else {
				new Thread(new Runnable() {		
					@Override
					public void run() {
						requestAuth(context, packageName, appKey, signatureMd5);
					}
				}).start();
			}
			if(ret == 0)  {
				ret = initEngine(context, secret); 
			}
		}
		return ret;
	}
	
	/**
	 * 依赖deviceId 
	 */
	private void checkUpdateAsync() {
		// Runs on a plain thread; any exception is only printed.
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try {
					queryUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// 连接服务，查询SDK更新
    private String queryUpdates() {
        // A fire-and-forget GET: the response body is never read, and the method always returns
        // null.
        String srvUrl = "https://download.vendor.example/app/query_updates2";
        HttpURLConnection urlConnection = null;
        try {

        	String hardwareId =  deviceId;
        	String version = sdkVersion;
    		String platform = "Android" + Build.VERSION.RELEASE;
    		String model = Build.MODEL;
    		Locale l = Locale.getDefault();
    		// The locale is lowercased and cut to at most five characters, so "en_US" becomes
    		// "en_us".
    		String lang = l.toString().toLowerCase();
    		int pos = lang.length() > 5 ? 5 : lang.length();
    		lang = lang.substring(0, pos);

            // Unlike ID, PL and M, the VE value is appended without URL encoding.
            String params = "?ID=" + urlEncode(hardwareId) +
                    "&PL=" + urlEncode(platform) +
                    "&PV=1.0.6" +
                    "&P=CCRSDK" +
                    "&VE=" + version +
                    "&M=" + urlEncode(model) + 
                    "&L=" + l.getCountry() +
                    "&LANG=" + lang;

            URL url = new URL(srvUrl + params);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            // Asking for the response code is what actually sends the request; connect and read
            // each time out after 3 seconds.
            urlConnection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Falls back to the raw value if UTF-8 is reported unsupported.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }
    
	/**
	 * Serializable so it can travel as an Intent extra. The success constructor sets code to 1;
	 * the error constructor sets only the code and leaves every other field at its default.
	 */
	public static class ResultData implements Serializable {

		private int code;
		private String cardNumber;
		private String cardHolderName;
		private String cardValidThru;
		private int cardType;
		private int bankCardType;
		public String cardInsName;
		private int[] cardNumPos;
		private int rotateAngle;

		public int getRotateAngle(){
			return rotateAngle;
		}

		public int[] getCardNumPos(){
			return cardNumPos;
		}

		public ResultData(String number, int creditCardType, String validThru,
				String holder, int bankCardType, String insId) {
			this.cardHolderName = holder;
			this.cardType = creditCardType;
			this.cardNumber = number;
			this.cardValidThru = validThru;
			// Callers treat any positive code as a recognised card.
			this.code = 1;
			this.cardInsId = insId;
			this.bankCardType = bankCardType;
		}
		
		public ResultData(int resultCode) {
			this.code = resultCode;
		}
		
		/**
		 * 卡号
		 */
		public String getCardNumber() {
			return cardNumber;
		}

		/**
		 * 持有人姓名 
		 */
		public String getCardHolderName() {
			
			return cardHolderName;
		}

		/**
		 * 卡有效期
		 */
		
		public String getCardValidThru() {
			return cardValidThru;
		}

		
		/**
		 * @see CCREngine#CCR_CARD_TYPE_AMEX
		 * @see CCREngine#CCR_CARD_TYPE_CHINA_UNIONPAY
		 * @see CCREngine#CCR_CARD_TYPE_DINERS
		 * @see CCREngine#CCR_CARD_TYPE_DISCOVER
		 * @see CCREngine#CCR_CARD_TYPE_JCB
		 * @see CCREngine#CCR_CARD_TYPE_MAESTRO
		 * @see CCREngine#CCR_CARD_TYPE_MASTER
		 * @see CCREngine#CCR_CARD_TYPE_UNKNOWN
		 * @see CCREngine#CCR_CARD_TYPE_VISA
		 */
		public int getCardType() {
			return cardType;
		}
		
		/**
		 * Returns the same field as getCardType.
		 */
		public int getCreditCardType() {
			return cardType;
		}
		
		/**
		 * 卡片类型<br/>
		 * <ul>
		 * <li>CCR_TYPE_UNKNOWN 未知类型</li>
		 * <li>CCR_TYPE_CREDIT_CARD	信用卡</li>
		 * <li>CCR_TYPE_DEBIT_CARD	借记卡</li>
		 * <li>CCR_TYPE_QUASI_CREDIT_CARD	准贷记卡</li>
		 * </ul>
		 */
		public int getBankCardType() {
			return bankCardType;
		}
		
		public String toString() {
			return cardType + "\n" + cardNumber +"\n"+cardHolderName + "\n" +
					cardValidThru;
		}
		public String getCardInsName() {
			return cardInsName;
		}
		public String getCardInsId() {
			return cardInsId;
		}
		public String cardInsId;
		
		
		/**
		 * Package-private; recognize fills it in after construction.
		 */
		final void setCardInsName(String name) {
			cardInsName = name;
		}
		public int getCode() {
			return code;
		}
	}

	/**
	  * 增强版本的识别过程
	  * @Param frame: YUV data
	  * @Param width/height: former parameters of yuv frame
	  * @return data for this picture
	  */
	public ResultData recognize(byte[] frame, int width, int height) {
		BankCardScan.Result data = new BankCardScan.Result();
		// A positive native result is copied into a full ResultData. Zero or a negative result
		// becomes a ResultData carrying only that code.
		int ret = BankCardScan.RecognizeCardPreview(frame, width, height, data);
		if(ret > 0) {
			// INVOKETIMES holds epoch seconds joined by ';', one entry per successful recognition;
			// requestAuth uploads it and clears it.
			String invorkTimes = prefs.getString("INVOKETIMES", "");
			if(!TextUtils.isEmpty(invorkTimes)){
				invorkTimes += ";";
			}
			invorkTimes += System.currentTimeMillis()/1000;
			prefs.edit().putString("INVOKETIMES",invorkTimes).commit();
			ResultData rd = new ResultData(data.getCardNumber(), data.getCardType(),data.getCardValidThru(),data.getCardHoldername(), data.getBankCardType(), data.cardInsId);
			rd.setCardInsName(data.cardInsName);
			rd.rotateAngle = data.rotateAngle;
			rd.cardNumPos = data.getCardNumberOriginalPos();
			return rd;
		} else {
			return new ResultData(ret);
		}
	}

	/**
	 * The native side fills processedImage with ARGB_8888 pixels of size newWidth by newHeight, so
	 * copyPixelsFromBuffer needs at least newWidth*newHeight*4 bytes. The pixels are then redrawn
	 * into an RGB_565 bitmap, which halves memory per pixel, and the intermediate bitmap is
	 * recycled. A negative native result gives null.
	 */
	public Bitmap ProcessImage(byte[] frame, int width, int height, int[] boundin, int rotateAngle) {
		BankCardScan.Result data = new BankCardScan.Result();
		data.rotateAngle = rotateAngle;
		int ret = BankCardScan.ProcessImagePreview(frame, width, height, boundin, data);
		if(ret >= 0) {
			Bitmap image_ret = Bitmap.createBitmap(data.newWidth, data.newHeight, Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(data.processedImage);
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx " + data.newWidth + " " + data.newHeight  + "  " + data.processedImage.length);
			image_ret.copyPixelsFromBuffer(buf);
			Bitmap rgb565Bitmap = Bitmap.createBitmap(data.newWidth, data.newHeight, Bitmap.Config.RGB_565);  
			Canvas canvas = new Canvas(rgb565Bitmap);
			canvas.drawBitmap(image_ret, 0, 0, null);
			image_ret.recycle();
			return rgb565Bitmap;
		}
		else {
			return null;
		}
	}


    /*
     * frame: YUV buffer
     * width, height: YUV size
     * left, top, right, bottom: preview border
     * returns the 8 coordinates of the detected card border, or null
	 */
	//Detect card in a frame by preview
	public int[] detectBorder(byte[] frame, int width, int height, int left, int top, int right, int bottom) {
		// A fresh array on each call; it is returned only when the native result is positive.
		int[] boundOut = new int[8];
		int ret = BankCardScan.DetectCard(frame, width, height, left, top, right, bottom, boundOut);
		if(ret > 0) {
			return boundOut;
		}  else {
			return null;
		}
	}

	/**
	 * 传入引擎包含的发卡机构id, 返回该发卡机构名称
	 * @param insId 发卡机构内部编号
	 * @return 发卡机构名字
	 */
	public static String[] GetInstitution(String insId) {
		return BankCardScan.GetInstNameCn(insId);
	}
	
	/**
	 * 释放内存
	 */
	public void release() {
		BankCardScan.ReleaseMemory();
	}
	
	/**
	 * 解析授权返回值 
	 * @param result 授权结果
	 * @param signatureMd5 签名违法性验证
	 * @return 0 成功, 失败 返回错误码
	 */
	private int parseAuthResult(String result, String signatureMd5) {
		// Missing fields take defaults. An absent "error" becomes 0 and still has to pass the
		// signature and deadline checks. An absent deadLine becomes 0, which counts as expired.
		try {
			JSONObject json = new JSONObject(result);
			int code = json.optInt("error");
			String secretMd5 = json.optString("secret");
			long deadLine =	json.optLong("deadLine");
			// deadLine is compared in seconds, so the clock is divided down from milliseconds.
			final long nowDate = System.currentTimeMillis()/1000;
			debug("auth server result"+code);
			secret = secretMd5;
			if(code == AUTH_SUCCESS) {
				// Colons are removed and letters uppercased, so "ab:cd:…" matches stringMD5's
				// uppercase hex with no separators.
				if(!signatureMd5.equals(secretMd5.replace(":", "").toUpperCase())) {
					code = ERROR_SIGNATURE;
				} else {
					if(nowDate > deadLine) {
						code = ERROR_EXPIRED;
					}
				}
			}
			return code;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
	}
	
	
	/**
	 * 请求服务器进行授权
	 * @param pkg 包名
	 * @param appKey
	 * @param sign 签名md5
	 * @return 错误码 授权成功 返回0
	 */
	final int requestAuth(Context context, String pkg, String appKey, String sign) {
		// The POST body is newline-separated key:value lines; times carries the pending
		// recognition log.
		StringBuilder sb = new StringBuilder();
		sb.append("app_id:").append(pkg);
		sb.append("\n").append("device_id:").append(getDeviceId2(context));
		sb.append("\n").append("app_key:").append(appKey);
		sb.append("\n").append("connect_interval:0");
		sb.append("\n").append("times:").append( prefs.getString("INVOKETIMES", ""));
		HttpURLConnection conn = null;
		String url = "https://bcrs.vendor.example/bcr/BCRSDK_Update_Usage_2";
		// The query parameters are appended without URL encoding.
		url = url + "?app_key=" + appKey + "&app_id="+pkg+"&connect_interval=0";
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
			conn.setRequestMethod("POST");
			OutputStream os = conn.getOutputStream();
			// getBytes uses the platform default charset.
			os.write(sb.toString().getBytes());
			int code = conn.getResponseCode();
			debug("response code " + code);
			if(code == 200) {
				String result = readStream(conn.getInputStream());
				// Any HTTP 200 clears the usage log and replaces the cached reply before
				// validation, so a rejected reply is still cached and re-checked on the next init.
				prefs.edit().putString("INVOKETIMES", "").commit();
				prefs.edit().putString("AUTHINFO", result).commit();	
				return parseAuthResult(result, sign);
			} else {
				return SERVER_ERROR;
			}
		} catch (UnknownHostException e) {
			//network error
			return INTERNET_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return INTERNET_ERROR;
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	
	public void debug(String msg) {
		Log.d("CCREngine", msg);
	}
	
	/** guess devive ***/
	private String getDeviceId2(Context context) {
		// Once stored, the id is reused for good. Otherwise the sources are tried in order:
		// telephony id, then ro.serialno, then ANDROID_ID, then the current time.
		String str = prefs.getString("DEVICEID", null);
		if(str != null) {
			return str;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			str = tm.getDeviceId();
		} catch (Exception e) {
		}
		// 设备号为空或含有过多的0时视为无效，改用序列号
		int zeroCount = 0;
		// More than ten '0' characters marks the id as a placeholder; for example, fifteen zeros
		// is rejected.
		if(str != null) {
			for(char ch : str.toCharArray()) {
				if(ch == '0') {
					zeroCount++;
				}
			}
		}
		if(TextUtils.isEmpty(str) || zeroCount > 10) {
			try{
				// Reflection on the hidden SystemProperties.get; any failure silently leaves str
				// unchanged.
				Class<?> spClss = Class.forName("android.os.SystemProperties");    
			    Method m = spClss.getMethod("get", String.class);    
			    str =(String)m.invoke(spClss, "ro.serialno");    
			}catch(Exception e){
			}
		}
		if(TextUtils.isEmpty(str)) {
			try {
				str = android.provider.Settings.Secure.getString(context.getContentResolver(), 
					android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		if(TextUtils.isEmpty(str)) {
			// Last resort: a millisecond timestamp, which stays fixed once persisted below.
			str = "" + System.currentTimeMillis();
		}
		prefs.edit().putString("DEVICEID", str).commit();
		return str;
	}
	
	/** 读取输入流内容**/
	private static String readStream(InputStream is) throws IOException {
		// Uses the default charset, and every line, including the last, gets a trailing newline.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuffer result = new StringBuffer();
		while((line = rd.readLine()) != null) {
			result.append(line + "\n");
		}
		return result.toString();
	}
	
	/**
	 * 调用引擎初始化 
	 * @param sign
	 */
	private int initEngine(Context context, final String sign) {
		debug("CCREngine " + BankCardScan.GetVersion());
		//InitEngine 返回值
		//1:成功   -1: key错误  -2:非指定应用 -3:过期
		int ret = BankCardScan.InitEngine(context, null, null, sign);
		if(ret == -1){
			return ERROR_APP_KEY;
		} else if(ret ==-2){
			return ERROR_APP;
		} else if(ret ==-3){
			return ERROR_EXPIRED;
		} else if(ret == 1){
			return 0;
		}
		return ret;
	}
	
	/**
	 * Only the first signature is hashed.
	 */
	private static String getSignatureMd5(Context context, String pkg) {
		try {
			PackageInfo pi = 
					context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			Signature[] sigs = pi.signatures;
			if(sigs.length == 0) {
				return null;
			}
			return stringMD5(sigs[0].toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Description:计算bytes数组对象的MD5值
	 */
	public static String stringMD5(byte[] values) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(values);
			byte[] digest = digester.digest();
			final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two uppercase hex digits, high nibble first. Masking after the
				// shift strips sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is
				// 0xA, giving "AB". Sixteen digest bytes give 32 characters.
				sb.append(HEX[(b >> 4) & 0x0f]);
				sb.append(HEX[b & 0x0f]);
			}
			return sb.toString();

		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Letters rotate 13 places within their own case, and everything else passes through
	 * unchanged. For example, 'x' (120) + 13 = 133 is past 'z' (122), so it wraps to 'a' - 1 + 133
	 * - 122 = 107, which is 'k'. Applying it twice restores the input.
	 */
	private String rot13(String code) {
        char[] from = new char[code.length()];
        for(int i=0;i<from.length;i++) {
            int temp = code.charAt(i);

                if (temp < 'a' || temp > 'z') {
                    if (temp < 'A' || temp > 'Z') {
                        //空格 - * + 等字符
                    } else {
                        temp += 13;
                        if (temp > 'Z') {
                            temp = 'A' - 1 + temp - 'Z';
                        }
                    }
                } else {
                    temp += 13;
                    if (temp > 'z') {
                        temp = 'a' - 1 + temp - 'z';
                    }
                }
                from[i] = (char) (temp);
            }

        return new String(from);
    }
	
}
