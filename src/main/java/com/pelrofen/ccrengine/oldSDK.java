/*
 * Wraps a native bank-card scanner with licensing, device identification and usage reporting.
 * init() sets up SharedPreferences storage, builds a device id, checks a license, and loads the
 * native engine with two data files copied from the assets. The license check either passes a long
 * app key straight to the native engine, or validates a cached or freshly fetched server reply
 * against the MD5 of the app's signing certificate. detectBorder, recognize and ProcessImage then
 * call the native scanner. Each successful recognition is logged in storage and sent with the next
 * license request.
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

public class oldSDK {
	private static final String TAG = "CCREngine";

	final String VERSION_2 = "1.0.6";
	
	/**
	 * Result codes returned by init() and the license checks; the native engine's negative codes
	 * are mapped onto some of them in initEngine.
	 */
	public static final int AUTH_SUCCESS = 0;
	public static final int ERROR_PACKAGENAME = 101;
	public static final int ERROR_APP_KEY = 102;
	public static final int ERROR_EXPIRED = 103;
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;
	
	public static final int ERROR_SIGNATURE = 201;
	public static final int ERROR_INNER = 202;
	public static final int SERVER_ERROR = 203;
	public static final int INTERNET_ERROR = 204;
	public static final int ERROR_APP = 205;

	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	public static final int CCR_CARD_TYPE_VISA = 4;
	public static final int CCR_CARD_TYPE_MASTER = 5;
	public static final int CCR_CARD_TYPE_MAESTRO = 6;
	public static final int CCR_CARD_TYPE_AMEX = 7;
	public static final int CCR_CARD_TYPE_DINERS = 8;
	public static final int CCR_CARD_TYPE_DISCOVER = 9;
	public static final int CCR_CARD_TYPE_JCB = 10;
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;
	
	public static final int CCR_TYPE_UNKNOWN = 0;
	public static final int CCR_TYPE_CREDIT_CARD = 1;
	public static final int CCR_TYPE_DEBIT_CARD = 2;
	public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3;
	
	//识别结果
	public static class ResultData implements Serializable{
		/**
		 * Success constructor: code is fixed at 1 so callers can tell a recognized card from a
		 * failure result built with ResultData(int).
		 */
		public ResultData(String cardNumber,int cardType,String cardValidThru,String cardHoldername,int bankCardTpe,String cardInsId){
			this.cardHoldername = cardHoldername;
			this.cardType = cardType;
			this.cardNumber = cardNumber;
			this.cardValidThru = cardValidThru;
			this.code = 1;
			this.cardInsId = cardInsId;
			this.bankCardTpe = bankCardTpe;
		}

		public String getRegtimeString() {
			return regtimeString;
		}
		public void setRegtimeString(String regtimeString) {
			this.regtimeString = regtimeString;
		}
		private void setRotateAngle(int rotateAngle){
			this.rotateAngle = rotateAngle;
		}
		private void setCardNumPos(int[] rect){
			this.cardNumRect = rect;
		}
		/**
		 * Elapsed time in milliseconds of the native recognition call, stored as a decimal string
		 * by recognize().
		 */
		String regtimeString;
		
		//卡号
		String cardNumber;
		String cardHoldername;
		String cardValidThru;
		int cardType;
		public String cardInsName;
		public String cardInsId;
		int bankCardTpe;
		int[] cardNumRect;
		/**
		 * @return 需要顺时针旋转的角度
		 */
		public int getRotateAngle() {
			return rotateAngle;
		}
		
		/**
		 * @return 检测到的卡号在原始图像中的坐标
		 */
		public int[] getCardNumPos() {
			return cardNumRect;
		}
		int rotateAngle;
		/**
		 * Failure result: only code is set, so every string field stays null and every number
		 * stays 0.
		 */
		public ResultData(int code){
			this.code = code;
		}
		
		public String getCardNumber(){
			return cardNumber;
		}
		
		public String getCardHolderName(){
			return cardHoldername;
		}
		
		public String getCardValidThru(){
			return cardValidThru;
		}
		
		/**
		 * 为保持向前兼容
		 */
		@Deprecated
		public int getCardType(){
			return cardType;
		}
		
		public int getCreditCardType(){
			return cardType;
		}
		
		public int getBankCardType() {
			return bankCardTpe;
		}
		
		@Override
		public String toString(){
			// Four lines: type code, number, holder name and expiry; absent fields print as
			// "null".
			return cardType+"\n"+cardNumber+"\n"+cardHoldername+"\n"+cardValidThru;
		}
		int code;
		
		public String getCardInsName(){
			return cardInsName;
		}
		
		public String getCardInsId(){
			return cardInsId;
		}
		
		void setCardInsName(String cardInsName){
			this.cardInsName = cardInsName;
		}
		
		
		public int getCode(){
			return code;
		}

	}
	
	
	/**
	 * Preference file and keys shared by the license cache, device id, invocation log and report
	 * timestamp; changing any of them loses the values already stored.
	 */
	final String PREFERENCE_NAME = "CCREngnie";
	final String KEY_DEVICEID = "DEVICEID";
	final String KEY_AUTHINFO = "AUTHINFO";
	final String KEY_INVOKETIMES = "INVOKETIMES";
	final String KEY_TIME_REPORT = "CCRSDK_LAST_REPORT_TIME";
	final String sSdkName = "CCRSDK";
	String sVendorId = "AcmeSoft";
	final long TIME_TO_REPORT = 1474200000000L;
	String sClientId;
	SharedPreferences mStorage;
	String mSecret;
	
	/**
	 * 引擎初始化
	 * @param context
	 * @param appKey
	 * @return
	 */
	public int init(Context context,String appKey){
		// Two license paths depend on key length: keys of 26 or more characters go straight to the
		// native engine, and shorter keys are checked against a cached or server-issued JSON
		// reply. A null key is rejected before any storage is touched.
		if(appKey == null){
			return ERROR_APP_KEY;
		}
		
		int code = AUTH_SUCCESS;
		// Must run before getDeviceId and every other helper that reads mStorage; recognize() also
		// writes to it, so init must be called first.
		mStorage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		//获取包名
		String pkg = context.getPackageName();
		//获取release signature
		String signature = getSignature(context, pkg);
		debug(" pkg "+pkg+" "+signature);
		sClientId = getDeviceId(context);
		// 最新的app key, 里面有vendor id 和 report_type
		if (appKey.length() >= 26) {
			// The key itself is the native engine secret here, so no server round trip happens.
			code = initEngine(context, appKey);
			if (code == AUTH_SUCCESS) 
				{
					// The character at index 25 must be a digit giving the report type (0 to 3); a
					// non-digit makes Integer.valueOf throw.
					int type_of_report = Integer.valueOf(appKey.substring(25, 26));
					// The character at index 26 is skipped and the rest is letter-rotated into the
					// vendor id; for a 30-character key that is indexes 27 to 29.
					String vendor = appKey.length() > 26 ? parseVendorId(appKey.substring(27)) : null;
					if (vendor != null)
						sVendorId = vendor;
					reportCheck(context, type_of_report);
				}
			return code;
		}

		// With a valid cache, the server refresh runs on a background thread and its result is
		// ignored. Without one, init blocks on the network and only continues if the reply passes
		// authCheck.
		code = localCheck(context, signature);
		if(code != AUTH_SUCCESS){
			//网络认证
			code = authAndPostData(context, pkg, appKey, signature);
		}else{
			//网络认证
			authAndPostDataInBackground(context, pkg, appKey, signature);
		}
		
		if(code == AUTH_SUCCESS){
			code = initEngine(context,mSecret);
		}
		
	
		return code;
	}
	
	final int TYPE_NO_REPORT = 0;
	final int TYPE_REPORT_EVERY_TIME = 1;
	final int TYPE_REPORT_AFTER_YEAR = 2;
	final int TYPE_REPORT_EVERY_WEEK = 3;
	int type_of_report = 0;
	
	/**
	 * 激活
	 */
	void reportCheck(Context context, int reportType){	
		// Type 2 sends reports only after the first year, type 1 sends one on every init, and
		// other values send nothing.
		switch (reportType) {
		case TYPE_NO_REPORT: break;
		case TYPE_REPORT_EVERY_TIME:
			sendReport();
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context);
			break;
		case TYPE_REPORT_EVERY_WEEK:
			break;
		}
	}

	void sendReport(){
		// Runs report() off the caller's thread so a slow network never delays init.
		new Thread(new Runnable() {
			public void run() {
				try {
					report();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}

	/**
	 * 记录安装时间，一年之后每周联网一次
	 * @param context
	 */
	void reportLogAfterYear(Context context){
		final  String KEY_INSTALL_TIME = "PELROFEN-SDK-INSTALL-TIME";
		// The first call stores the current time as the install time, and later calls measure the
		// one-year delay from it.
		long installTime = mStorage.getLong(KEY_INSTALL_TIME, -1);
		if(installTime == -1){
			installTime = System.currentTimeMillis();
			mStorage.edit().putLong(KEY_INSTALL_TIME, installTime).commit();
		}
		
		long time = System.currentTimeMillis();
		// Nothing is sent until a year (365 days) after the install time.
		if(time > installTime + 1000L * 8760 * 60 * 60){
			// With no previous report the stored value is -1, so the difference is always larger
			// than the 604,800,000 ms week and the first report goes out at once.
			long lastTime = mStorage.getLong(KEY_TIME_REPORT, -1);
			// 7天一次
			if( (time - lastTime) > 7  * 86400000 ) {
				mStorage.edit().putLong(KEY_TIME_REPORT, time).commit();
				sendReport();
			}
			
		}
	}
	
	/**
	 * Sends a GET request with the device id, OS version, SDK version, vendor, model, country and
	 * language as query parameters; the response body is ignored and the method always returns
	 * null.
	 */
	private String report(){
		// 上报设备号、平台、机型、SDK版本、渠道和语言
		HttpURLConnection con = null;
		try{
			String vendor_id = sVendorId;
			String platform = "Android" + Build.VERSION.RELEASE;
			String model = Build.MODEL;
			Locale l = Locale.getDefault();
			String lang = l.toString().toLowerCase();
			// Keeps at most five characters of the lower-cased locale, e.g. "en_US" stays "en_us"
			// and "zh_CN_#Hans" becomes "zh_cn".
			lang = lang.substring(0, (lang.length() > 5) ? 5 : lang.length());
			String args =  "https://download.vendor.example/app/query_updates2?ID=" 
				    + urlencode(sClientId)
				    + "&PL=" + urlencode(platform) 
				    + "&PV=" + VERSION_2 
				    + "&P=" + sSdkName
				    + "&VE=" + vendor_id
				    + "&M=" + urlencode(model) 
				    + "&L=" + l.getCountry()
				    + "&LANG=" + lang;
			URL url = new URL(args);
			con = (HttpURLConnection)url.openConnection();
			int timeout = 3000;//ms
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			// Reading the response code is what actually sends the request; the 3-second timeouts
			// bound how long the reporting thread waits.
			con.getResponseCode();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(con!=null)con.disconnect();
		}
		return null;
		
	
		
	}
	
	/**
	 * Encodes a query value as UTF-8; if the encoding is rejected, the raw text is used instead.
	 */
	private String urlencode(String src) {
		try {
			return URLEncoder.encode(src, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return src;
		}
	}

	
	/**
	 * 卡片定位
	 * @param preview    原图预览数据 
	 * @param width   预览图像宽
	 * @param height	预览图像高
	 * @param left	目标区域左边
	 * @param top	目标区域上边
	 * @param right	目标区域右边
	 * @param bottom	目标区域下边
	 * @return	检测到的卡片边框数据，失败时返回null
	 */
	public int[] detectBorder(byte[] preview,int width,int height,int left,int top,int right,int bottom){
		// The native call fills eight ints of border data and returns a positive value on success;
		// zero or negative gives null.
		int[] edge = new int[8];
		int code = BankCardScan.DetectCard(preview, width, height, left,top, right, bottom, edge);
		if(code>0){
			return edge;
		}
		return null;
	}
	
	/**
	 * 识别
	 * @param preview
	 * @param width
	 * @param height
	 * @return
	 */
	public ResultData recognize(byte[] preview,int width,int height){
		// Times the native call and fills a ResultData from the native result; a non-positive
		// native code is returned as the result's code.
		BankCardScan.Result result = new BankCardScan.Result();
		long time = System.currentTimeMillis();
		int code = BankCardScan.RecognizeCardPreview(preview, width, height,  result);
		long time2 = System.currentTimeMillis();
		if(code>0){
			// Adds this success to the invocation log that the next license request uploads.
			saveInvokeTime();
			ResultData ret = new ResultData(result.getCardNumber(),result.getCardType(),result.getCardValidThru(),result.getCardHoldername(),result.getBankCardType(),result.cardInsId);
			ret.setRegtimeString(time2-time +"");
			ret.setCardInsName(result.cardInsName);
			ret.setRotateAngle(result.rotateAngle);
			ret.setCardNumPos(result.getCardNumberOriginalPos());
			return ret;
		}
		return new ResultData(code);
	}
	
	/**
	 * 从原始图像中截取卡片图像
	 * @param preview
	 * @param width
	 * @param height
	 * @param border
	 * @param rotation
	 * @return
	 */
	public Bitmap ProcessImage(byte[] preview,int width,int height,int[] border,int rotation){
			return ProcessImage(preview, width, height, border, rotation, true);
	}
	
	/**
	 * 从原始图像中截取卡片图像
	 * @param preview
	 * @param width
	 * @param height
	 * @param border
	 * @param rotation
	 * @param smallSize 为true时转换为RGB_565格式
	 * @return
	 */
	protected Bitmap ProcessImage(byte[] preview,int width,int height,int[] border,int rotation,boolean smallSize){
		// The requested rotation is passed to the native call through the result object, which
		// also returns the new size and pixel bytes.
		BankCardScan.Result result = new BankCardScan.Result();
		result.rotateAngle = rotation;
		int ret = BankCardScan.ProcessImagePreview(preview, width, height, border, result);
		if(ret>=0){
			// copyPixelsFromBuffer needs newWidth*newHeight*4 bytes, e.g. 400,000 for a 400x250
			// crop.
			Bitmap bmp = Bitmap.createBitmap(result.newWidth, result.newHeight,Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(result.processedImage);
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx "+result.newWidth+" "+result.newHeight+"  "+result.processedImage.length);
			bmp.copyPixelsFromBuffer(buf);
			
			// Redrawing into RGB_565 halves the memory, 2 bytes a pixel instead of 4, and the ARGB
			// copy is recycled so only one bitmap is returned.
			if(smallSize){
				Bitmap tmp = Bitmap.createBitmap(result.newWidth, result.newHeight,Bitmap.Config.RGB_565);
				Canvas c = new Canvas(tmp);
				c.drawBitmap(bmp, 0, 0, null);
				bmp.recycle();
				return tmp;
			}
			return bmp;
		}
		return null;
	}
	
	/**
	 * 根据卡号获取所属机构
	 * @param cardNumber 卡号
	 * @return 机构名称
	 */
	public static String[] GetInstitution(String cardNumber){
		return BankCardScan.GetInstNameCn(cardNumber);
	}

	
	
	/**
	 * 释放内存
	 */
	public void release(){
		BankCardScan.ReleaseMemory();
	}
	
	/**
	 * Copies the two native data files from the APK assets into internal storage and returns their
	 * absolute paths in the same order, for InitEngine.
	 */
	String[] copyFile(Context context){
		String[] src = new String[]{"DB1.dat","DB2.dat"};
		String[] ret = new String[2];
		int i=0;
		for(String fileName : src){
			try (InputStream is = context.getResources().getAssets().open(fileName)) {
				
				// available() is used as the asset's full length and compared with the stored
				// file's length to decide whether to copy again.
				long size_new = is.available();
				
				
				byte[] buf = new byte[1024];
				int size;
				File file = context.getFileStreamPath(fileName);
				long size_old = file.length();
				ret[i++] = file.getAbsolutePath();
				
				// A missing file or a size mismatch rewrites the file in 1 KB chunks; equal sizes
				// reuse the existing copy.
				if(!file.exists() || size_new!=size_old){
					try (FileOutputStream fos = new FileOutputStream(file)) {
						while((size = is.read(buf))!=-1){
							fos.write(buf, 0, size);
							
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * With no cached reply, ERROR_EXPIRED is returned, which makes init fall back to the blocking
	 * server request.
	 */
	int localCheck(Context context,String signature){
		SharedPreferences sp = mStorage;
		String content = sp.getString(KEY_AUTHINFO, null);
		if(content != null){
			return authCheck(content, signature);
			
		}
		return ERROR_EXPIRED;
	}
	
	/**
	 * 认证
	 * @param content
	 * @param signature
	 * @return
	 */
	int authCheck(String content,String signature){
		// Parses the server reply, expected to look like
		// {"error":0,"secret":"...","deadLine":...}, with deadLine in epoch seconds.
		try{
			//{"error":0,"secret":"xxxxx","deadLine":1234567890}
			JSONObject obj = new JSONObject(content);
			int error = obj.optInt("error");
			String secret = obj.optString("secret");
			long deadLine = obj.optLong("deadLine");
			long currentTime = System.currentTimeMillis()/1000;
			debug("auth server result"+error);
			// mSecret is set before any check, so it holds the parsed secret even when the result
			// is a failure.
			mSecret = secret;
			
			// The secret, without colons and in upper case, must equal the hex MD5 of the signing
			// certificate. A null signature throws inside the try and ends as ERROR_INNER.
			if(error == AUTH_SUCCESS){
				//对比签名以及截止时间
				if(!signature.equals(secret.replace(":", "").toUpperCase()))
					{
						return ERROR_SIGNATURE;
					}
				// Compared in seconds, since currentTime was divided by 1000.
				if(currentTime > deadLine){
					return ERROR_EXPIRED;
				}
				return AUTH_SUCCESS;
			}
			return error;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ERROR_INNER;
	}
	
	/**
	 * Result is discarded; it only refreshes the cache and invocation log while init continues
	 * with the cached license.
	 */
	void authAndPostDataInBackground(final Context context,final String pkg,final String appKey,final String signature){
		new Thread(new Runnable() {
			public void run() {
				authAndPostData(context, pkg, appKey, signature);
			}
		}).start();
		
	}
	
	int authAndPostData(Context context,String pkg,String appKey,String signature){
		HttpURLConnection con = null;
		try{
			// Body lines are key:value pairs joined by newlines, and include the
			// semicolon-separated invocation log.
			String postData = "app_id:"+pkg+"\ndevice_id:"+getDeviceId(context)+"\napp_key:"+appKey+"\nconnect_interval:0"+"\ntimes:"+getInvokeTimes();
			String urlStr = "https://bcrs.vendor.example/bcr/BCRSDK_Update_Usage_2?app_key="+appKey+"&app_id="+pkg+"&connect_interval=0";
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			OutputStream os = con.getOutputStream();
			os.write(postData.getBytes());
			
			int code = con.getResponseCode();
			debug("response code "+code);
			if(code != 200) {
				return SERVER_ERROR;
			}
			// The invocation log is cleared only after a 200 response, so failed requests keep the
			// timestamps for the next attempt.
			String content = readContent(con.getInputStream());
			
			clearInvokeTimes();
			//保存结果
			saveAuthInfo(content);
			return authCheck(content, signature);
		}catch (UnknownHostException e) {
			// An unresolvable host and any other exception both map to INTERNET_ERROR; other
			// exceptions are also printed.
			return INTERNET_ERROR;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(con!=null)con.disconnect();
		}
		return INTERNET_ERROR;
	}
	
	void saveAuthInfo(String content){
		SharedPreferences sp = mStorage;
		sp.edit().putString(KEY_AUTHINFO, content).commit();
	}
	
	public void debug(String str){
		Log.d(TAG, str);
	}
	
	String getInvokeTimes(){
		SharedPreferences sp = mStorage;
		return sp.getString(KEY_INVOKETIMES, "");
		
	}
	
	void clearInvokeTimes(){
		SharedPreferences sp = mStorage;
		sp.edit().putString(KEY_INVOKETIMES, "").commit();
	}
	
	/**
	 * Appends the current epoch second to the log, with ";" between entries, e.g. "100" becomes
	 * "100;160".
	 */
	void saveInvokeTime(){
		SharedPreferences sp = mStorage;
		String last = sp.getString(KEY_INVOKETIMES, "");
		if(!TextUtils.isEmpty(last)){
			last += ";";
		}
		sp.edit().putString(KEY_INVOKETIMES,last+System.currentTimeMillis()/1000).commit();
	}
	

	/**
	 * Returns the stored id if there is one. Otherwise it tries, in order, the telephony device
	 * id, the ro.serialno system property and ANDROID_ID, and finally the current time in
	 * milliseconds.
	 */
	String getDeviceId(Context context){
		SharedPreferences sp = mStorage;
		String deviceId = sp.getString(KEY_DEVICEID, null);
		if(deviceId != null) {
			return deviceId;
		}
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (Exception e1) {

		}
		
		// The serial number is only tried when the telephony id is empty or mostly zeros.
		if(TextUtils.isEmpty(deviceId) || isZeros(deviceId)){
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);  
				
				deviceId = (String) (get.invoke(c, "ro.serialno"));  
			} catch (Exception e) {

			}  
		}
		
		if(TextUtils.isEmpty(deviceId)){
			try {
				deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);	
			} catch (Exception e) {

			}
			
		}
		
		if(TextUtils.isEmpty(deviceId)){
			// Last fallback, so an id always exists; storing it below keeps it the same on later
			// runs.
			deviceId = System.currentTimeMillis()+"";
		}
		
		sp.edit().putString(KEY_DEVICEID, deviceId).commit();
		return deviceId;
	}
	
	/**
	 * Counts '0' characters anywhere in the string: "000000000000000" has 15 and returns true,
	 * while ids with 10 or fewer zeros return false. Null counts as zeros.
	 */
	boolean isZeros(String str){
		if(str == null){
			return true;
		}
		int count = 0;
		for(char c:str.toCharArray()){
			if(c == '0'){
				count++;
			}
		}
		if(count > 10){
			return true;
		}
		return false;
	}
	
	/**
	 * Each line gets "\n" appended, so the text ends with a newline, which JSONObject accepts as
	 * trailing whitespace.
	 */
	private String readContent(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * Maps native codes -1, -2 and -3 to ERROR_APP_KEY, ERROR_APP and ERROR_EXPIRED, and 1 to
	 * AUTH_SUCCESS; any other value is returned unchanged.
	 */
	int initEngine(Context context,String secuKey){
		debug(TAG+" "+BankCardScan.GetVersion());
		String[] ret = copyFile(context);
		int code = BankCardScan.InitEngine(context,ret[0],ret[1], secuKey);
		if(code == -1){
			return ERROR_APP_KEY;
		}
		if(code == -2){
			return ERROR_APP;
		}
		if(code == -3){
			return ERROR_EXPIRED;
		}
		if(code == 1) {
			code = AUTH_SUCCESS;
		}
		return code;
	}
	
	/**
	 * Hashes only the first signing certificate; no signatures or any lookup failure gives null,
	 * which later fails authCheck.
	 */
	String getSignature(Context context,String pkg){
		try{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg,PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if(signatures.length == 0){
				return null;
			}
			Signature signature = signatures[0];
			return stringMD5(signature.toByteArray()); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String stringMD5(byte[] str) {
		try {
			MessageDigest msgDigest = null;
			msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(str);
			byte[] result = msgDigest.digest();
			String ret = byteArrayToHex(result);
			return ret;
		} catch (Exception e) {
		}
		return null;
	}
	
	/*
	 * Convert byte array to hex string
	 */
	private static String byteArrayToHex(byte[] bytes) {
		// Writes each byte as two upper-case hex digits, so a 16-byte MD5 becomes 32 characters.
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };

		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// The mask is needed because >> sign-extends negative bytes: 0xA7 gives 'A' from the
			// high nibble and '7' from the low one.
			result.append(hexDigits[(b >> 4) & 0x0f]);
			result.append(hexDigits[(b & 0x0f)]);
		}
		return result.toString();
	}
	
	/**
	 * Rotates ASCII letters by 13 within their case and leaves other characters alone, e.g. 'x'
	 * (120) becomes 133, which wraps to 133-122+97-1 = 107, 'k'.
	 */
	char convert(char c) {
		if (c >= 'a' && c <= 'z') {
			// 13 is for 26/2
			c += 13; // +13 for a-m, -13 for n-z
			// loop round
			if (c > 'z')
				c = (char) (c - 'z' + 'a' - 1);
		} else if (c >= 'A' && c <= 'Z') {
			c += 13; // +13 for a-m, -13 for n-z
			// loop round
			if (c > 'Z')
				c = (char) (c - 'Z' + 'A' - 1);
		}
		return c;
	}
	
	/**
	 * Applies convert to every character; applying it twice gives back the original string.
	 */
	String parseVendorId(String key) {
		char[] data = new char[key.length()];
		for (int i=0; i<data.length; ++i) {
			data[i] = convert(key.charAt(i));
		}
		String vendor = new String(data);
		return vendor;
	}
}
