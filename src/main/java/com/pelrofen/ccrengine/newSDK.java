/*
 * Wraps a native bank card scanning engine behind a license check, and exposes card recognition
 * and image processing. init must run first: it takes the MD5 of the app's signing certificate,
 * then takes one of two paths. Keys of the long form start the engine directly and may also check
 * a cached server reply. Other keys go through an online check, and the secret it returns starts
 * the engine. Check replies are cached as JSON in one SharedPreferences file and refreshed by HTTP
 * POSTs, some on background threads that write the same fields. After init, detectBorder,
 * recognize and ProcessImage call the engine, and release frees its memory.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.json.JSONObject;

public class newSDK {
	
	private static final String TAG = "CCREngine";
	/**
	 * Assigned only in init; saveAuthInfo, localCheck and the invoke-time helpers all dereference
	 * it, so they need init to have run first.
	 */
	SharedPreferences mStorage;
	String pkg;
	String signature;
	String appKey;
	
	
	/**
	 * init can also return an HTTP status from authAndPostData or an unmapped native code from
	 * initEngine, not only the constants below.
	 */
	public static final int AUTH_SUCCESS = 0;
	
	public static final int ERROR_PACKAGENAME = 101;
	public static final int ERROR_APP_KEY = 102;
	public static final int ERROR_EXPIRED = 103;
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;//账号允许设备数限制
	public static final int ERROR_SIGNATURE = 201;
	
	public static final int ERROR_INNER = 202;
	public static final int SERVER_ERROR = 203;
	public static final int INTERNET_ERROR = 204;
	public static final int ERROR_APP =205;
	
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
	
	/**
	 * Holds either a recognized card, built with the six-argument constructor, or a failure, built
	 * with the int constructor, which leaves every other field null or zero.
	 */
	public static class ResultData implements Serializable
	{	
		String cardNumber;
		int cardType;
		public String cardInsName;
		public String cardInsId;
		int bankCardTpe;
		String cardValidThru;
		String cardHoldername;// 银行卡的拥有者
		int code ;
		String regtimeString;
		int[] cardNumRect;
		int rotateAngle;
		
		/**
		 * code is fixed at 1 so callers can tell this form from the failure form, whose code is
		 * the native return value of 0 or less; recognize fills the angle, position, name and
		 * timing afterwards.
		 */
		public ResultData(String cardNumber, int cardType, String cardValidThru, String cardHoldername, int bankCardType, String cardInsId)
		{
			this.cardHoldername = cardHoldername;
			this.cardType = cardType;
			this.cardNumber = cardNumber;
			this.cardValidThru = cardValidThru;
			code = 1;
			this.cardInsId = cardInsId;
			this.bankCardTpe = bankCardType;
		}
		
		public String getRegtimeString() {
			return regtimeString;
		}
		public void setRegtimeString(String regtimeString) {
			this.regtimeString = regtimeString;
		}
		
		/**
		 * Private, but the enclosing newSDK can still call it under Java nested-class access,
		 * which is how recognize sets it.
		 */
		private void setRotateAngle(int angle)
		{
			rotateAngle = angle;
		}
		
		private void setCardNumPos(int[] rect)
		{
			cardNumRect = rect;
		}
		
		public int getRotateAngle()
		{
			return rotateAngle;
		}
		
		/**
		 * Returns the stored array itself, so changes the caller makes show up in this object.
		 */
		public int[] getCardNumPos()
		{
			return cardNumRect;
		}
		

		public ResultData(int code)
		{
			this.code = code;

		}

		public String getCardNumber()
		{
			return cardNumber;
		}

		public String getCardHolderName()
		{
			return cardHoldername;
		}
		
		public String getCardValidThru()
		{
			return cardValidThru;
		}
		
		//return card type enum
		@Deprecated
		public int getCardType()
		{
			return cardType;			
		}

		public int getCreditCardType() {
			return cardType;
		}
		
		public int getBankCardType() {
			return bankCardTpe;
		}

		public String toString()
		{
			return cardType + "\n" + cardNumber + "\n" + cardHoldername + "\n" + cardValidThru;
		}
		
		public String getCardInsName()
		{
			return cardInsName;
		}
		
		public String getCardInsId()
		{
			return cardInsId;
		}
		
		void setCardInsName(String name)
		{
			cardInsName = name;
		}

		public int getCode() {
			return code;
		}

	}
	/**
	 * init opens the same literal name, so both auth paths share one file and differ only by key,
	 * AUTHINFO or AUTHINFOOPEN.
	 */
	final String PREFERENCE_NAME = "CCREngnie";
	String sClientId;
	/**
	 * Set from the key after the engine starts; 0 makes init skip localCheck and return the engine
	 * result unchanged.
	 */
	int type_of_report = 0;
	String sVendorId = "VendorCo";
	/**
	 * Rewritten each time authCheck or authCheckApi parses a reply; on the online path init hands
	 * it to initEngine as the engine key.
	 */
	String mSecret;
	
	/**
	 * Returns AUTH_SUCCESS (0) or an error code; a null key fails before any storage or engine
	 * work.
	 */
	public int init(Context pContext,String key) {
		appKey = key;
		if (appKey == null) {
			return newSDK.ERROR_APP_KEY;
		}
		int iRetcode = 0;
 		final Context sDroidContext = pContext;
		mStorage = sDroidContext.getSharedPreferences("CCREngnie", Context.MODE_PRIVATE);		
		pkg = pContext.getPackageName();
		signature = getSignature(pContext, pkg);
		debug(" pkg " + pkg + " " + signature);
		sClientId = CommonUtil.getDeviceId(pContext, mStorage);
		// linenum is the index of the last '-', or -1 if there is none. Example: a 30-character
		// key with no dash gives -1 and goes online, while a dash at index 27 takes the engine
		// path.
		int linenum = appKey.lastIndexOf("-");
		Log.d("Test--linenum", linenum+"");
		if((linenum==0 && appKey.length()>=26) || (linenum>=26)){
			// Reporting and localCheck run only if this returns 0, so an engine failure is
			// returned without touching the network.
			iRetcode = initEngine(pContext,appKey);//init engine
			Log.d("Test--Auth-code", iRetcode+"");
			if (iRetcode == 0) {
				type_of_report = CommonUtil.getReportType(appKey);
				Log.d("Test---type_of_report", type_of_report+"");
				String venodrId = CommonUtil.getVenodrId(appKey);
				
				if(venodrId != null){
					// report
					sVendorId = venodrId;
				}
				
				CommonUtil.reportCheck(pContext, type_of_report, sClientId, mStorage);

				if (type_of_report == 0){
					//不上报，直接返回成功
				}else{
					iRetcode = localCheck(pContext, signature);
				}

			}
			
		}else{
			// other keys: check online, then init the engine with the returned secret
			iRetcode = openApiCheck(pContext,appKey);
			if (iRetcode == 0) {
				// The return value is dropped, so init's result here reflects only the online
				// check.
				initEngine(pContext,mSecret);
			}
		}

		Log.d("Test--Auth-Finish---code", iRetcode+"");
		return iRetcode;
	}	
	

	/**
	 * Without a cached reply it starts a background refresh and returns success at once, so the
	 * first run does not wait on the network.
	 */
	int localCheck(Context pContext, String signature) {		
		String strInfo = mStorage.getString(KEY_AUTHINFO, null);
		if (!TextUtils.isEmpty(strInfo)) {
			Log.d("Test--Local-content", strInfo.length()+"");
			return authCheck(strInfo, signature, pContext, pkg, appKey, false);
		} else {
			Log.d("Test-Local-No-content", "");
			authAndPostDataInBackground(pContext, pkg, appKey, signature, mStorage);
			return AUTH_SUCCESS;
		}
	}

	/**
	 * isSanyn true is used for a fresh server reply: the signature is checked and the reply's
	 * error is returned. False is used for a cached reply: only ERROR_EXPIRED forces a blocking
	 * refresh, and any other cached error yields success. Missing JSON fields read as 0 or "", and
	 * an empty secret skips the signature check.
	 */
	int authCheck(String strInfo, String signature, Context context, String packageName, String key, boolean isSanyn) {
		try {
			JSONObject json = new JSONObject(strInfo);
			int error = json.optInt("error");
			String secret = json.optString("secret");
			long deadline = json.optLong("deadLine");
			mSecret = secret;
			Log.d("Test-Local--content--detail:", 
					"error:" + error+",deadLine"+deadline);
			if(isSanyn)
			{
				if (error == AUTH_SUCCESS) {
					Log.d("secret:", "signature："+signature);
					// The secret's colons are removed and it is upper-cased to match
					// getSignature's format, e.g. "ab:cd" becomes "ABCD".
					if (!TextUtils.isEmpty(secret) && !TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
						Log.d("secret:", "signature："+signature);
						return ERROR_SIGNATURE;
					} else {
						return AUTH_SUCCESS;
					}
				} else {
					return error;
				}
			}else{
				if (error == ERROR_EXPIRED) {
					return authAndPostData(context, packageName, key, signature, mStorage);
				} else {
					long currentTimeSEC = System.currentTimeMillis()/1000;					
					// deadline is in seconds; the millisecond string is built only for this log
					// line.
					String dateNow=CommonUtil.stampToDate(deadline*1000+"");
					Log.d("Test-Time:"+"deadLine date:", dateNow);
					Log.d("Test-Time:", "currentTime:" + currentTimeSEC + ",deadLine："+deadline);
					// Example: deadline 1000 and now 1500 starts a background refresh, but this
					// call still returns success.
					if(currentTimeSEC > deadline){
						authAndPostDataInBackground(context, packageName, key, signature, mStorage);
					}
					return AUTH_SUCCESS;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
	}
	
	/**
	 * The result is discarded; the thread's only effects are the cache write and the mSecret
	 * update inside authAndPostData.
	 */
	void authAndPostDataInBackground(final Context context, final String packageName, final String key, final String signature, final SharedPreferences storage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				authAndPostData(context, packageName, key, signature, storage);			
			}
		}).start();
	}

	/**
	 * Sends newline-separated key:value lines. A 200 body is cached before it is checked, so a
	 * failing reply is also what localCheck reads next time. Any other status, e.g. 500, is
	 * returned as the code itself.
	 */
	int authAndPostData(Context context, String packageName, String key, String signature, SharedPreferences storage) {
		HttpURLConnection conn = null;
		try {
			String postData =  "app_id:" + packageName+
					"\n"+"device_id:" + sClientId+
					"\n"+"app_key:"+key;
			String urlString = "https://bcrs.vendor.example/bcr/BCRSDK_Update_Usage_2?app_key="+ key+"&app_id="+packageName;
			Log.d("Test---HTTP--urlStr", urlString+"");
			Log.d("Test---HTTP--postData", postData+"");
			URL url = new URL(urlString);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes());
			int code = conn.getResponseCode();
			Log.d("Test---HTTP--CODE", code+"");
			// readContent adds "\n" after every line; the JSON parser accepts the trailing
			// whitespace.
			if (code == 200) {
				String strInfo = readContent(conn.getInputStream());
				saveAuthInfo(strInfo);
				return authCheck(strInfo, signature, context, packageName, key, true);
			} else {
				return code;
			}
		} catch (UnknownHostException e) {
			return INTERNET_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return INTERNET_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	final String KEY_AUTHINFO = "AUTHINFO";
	static final String KEY_INVOKETIMES = "INVOKETIMES";
	static final String KEY_TIME_REPORT = "CCRSDK_LAST_REPORT_TIME";
	/**
	 * commit writes synchronously and blocks the calling thread until the write completes.
	 */
	void saveAuthInfo(String content) {
		mStorage.edit().putString(KEY_AUTHINFO, content).commit();
	}
	
	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Stored as seconds timestamps joined by ';', e.g. "100;250".
	 */
	String getInvokeTimes() {
		return mStorage.getString(KEY_INVOKETIMES, "");
	}

	
	void clearInvokeTimes() {
		mStorage.edit().putString(KEY_INVOKETIMES, "").commit();
	}

	void saveInvokeTime() {
		String str = mStorage.getString(KEY_INVOKETIMES, "");
		// The separator is only added to a non-empty value, so "" becomes "100" and "100" becomes
		// "100;250".
		if (!TextUtils.isEmpty(str))
			str = str + ";";
		mStorage.edit().putString(KEY_INVOKETIMES, str + System.currentTimeMillis() / 1000).commit();
	}

	private String readContent(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * Maps native codes: -1 to ERROR_APP_KEY, -2 to ERROR_PACKAGENAME, -3 to ERROR_EXPIRED and 1
	 * to AUTH_SUCCESS. Any other value passes through unchanged, so a native 0 also counts as
	 * success in init.
	 */
	int initEngine(Context context, String secuKey) {	
		debug(TAG + " " + BankCardScan.GetVersion());
		String[] files = copyFile(context);
		// An entry is null if copying that asset threw, and the null is passed to the engine as
		// given.
		int code = BankCardScan.InitEngine(context, files[0], files[1], secuKey);
		
		if(code == -1){
			return ERROR_APP_KEY;
		}else if(code == -2){
			return ERROR_PACKAGENAME;
		}else if(code == -3){
			return ERROR_EXPIRED;
		}else{
			if(code==1)
				return AUTH_SUCCESS;
			else
				return code;
		}
	}

	/**
	 * Returns the first certificate's MD5 as 32 uppercase hex characters, or null. With null,
	 * TextUtils.equals fails against any non-empty secret, so the check yields ERROR_SIGNATURE.
	 */
	String getSignature(Context context, String packageName) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if (signatures.length == 0) {
				return null;
			}
			Signature sign = signatures[0];
			String md5 = stringMD5(sign.toByteArray());
			return md5;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    public static String stringMD5(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input);
			byte[] messageDigest = md.digest();
			String md5 = byteArrayToHex(messageDigest);
            return md5;
        } catch (Exception e) {
            return null;
        } 
 
    }
    
    /**
     * Writes two characters per byte, high nibble first. The & 0xf drops sign extension: byte -1
     * shifted right by 4 is still -1, masks to 15, and gives "FF".
     */
    private static String byteArrayToHex(byte[] b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder sb = new StringBuilder();
		for (byte n : b) {
			sb.append(hexDigit[(n >> 4) & 0xf]).append(hexDigit[n & 0xf]);
		}
		return sb.toString();
	}
	
	/**
	 * Shifts letters 13 places and wraps within their case; other characters are unchanged.
	 * Example: 'p' is 112, plus 13 is 125, which is past 'z', so 125 - 122 + 97 - 1 = 99 gives
	 * 'c'. Applying it twice restores the input.
	 */
	char convert(char c) {
		int ret = c;

		if (c >= 'a' && c <= 'z') {
			ret = c + 13;
			if (ret > 'z')
				ret = ret - 'z' + 'a' - 1;
		} else if (c >= 'A' && c <= 'Z') {
			ret = c + 13;
			if (ret > 'Z')
				ret = ret - 'Z' + 'A' - 1;
		}

		return (char)ret;
	}
	
	/**
	 * Output has the same length as key, with convert applied to each character.
	 */
	String parseVendorId(String key) {
		char[] ret = new char[key.length()];
		for (int i = 0; i < ret.length; ++i)
			ret[i] = convert(key.charAt(i));

		return new String(ret);
	}

	/**
	 * The native call fills the 8-int array, which is returned only when it reports a count above
	 * 0; otherwise the result is null.
	 */
	public int [] detectBorder(byte[] image, int width, int height, int cropleft, int croptop, int cropright, int cropbottom)
	{
		int [] ret = new int[8];
		int retCode = BankCardScan.DetectCard(image, width, height, cropleft, croptop, cropright, cropbottom, ret);
		if(retCode > 0)
			return ret;
		return null;
	}
	
	/**
	 * Only the native call is timed, and the result is stored as milliseconds in text. A success
	 * also appends an invoke time through mStorage, so init must have run; a failure carries the
	 * native code.
	 */
	public ResultData recognize(byte[] image, int width, int height) {
		BankCardScan.Result result = new BankCardScan.Result();
		long startime = System.currentTimeMillis();
		int ret = BankCardScan.RecognizeCardPreview(image, width, height, result);		
		long endtime = System.currentTimeMillis();

		if (ret > 0) {
			saveInvokeTime();
			ResultData data = new ResultData(result.getCardNumber(), result.getCardType(), result.getCardValidThru(),result.getCardHoldername(),result.getBankCardType(), result.cardInsId);
			data.setRegtimeString((endtime-startime)+"");
			data.setCardInsName(result.cardInsName);
			data.setRotateAngle(result.rotateAngle);
			data.setCardNumPos(result.getCardNumberOriginalPos());
			return data;
		} else {
			return new ResultData(ret);
		}
	}
		
	/**
	 * The public form always asks for the RGB_565 copy.
	 */
	public Bitmap ProcessImage(byte[] image, int width, int height, int[] borderPoint ,int rotate)
	{
		return ProcessImage(image,width,height,borderPoint,rotate,true);
	}
	
	protected Bitmap ProcessImage(byte[] src, int width, int height, int[] borderPoint, int rotateAngle, boolean isThumbnail)
	{
		BankCardScan.Result result = new BankCardScan.Result();
		result.rotateAngle = rotateAngle;
		
		int retCode = BankCardScan.ProcessImagePreview(src, width, height,borderPoint,result);
		
		// Unlike detectBorder, a return of 0 also counts as success here.
		if(retCode >= 0)
		{
			Bitmap bitmap = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.ARGB_8888);
			// processedImage must hold newWidth * newHeight * 4 bytes, because
			// copyPixelsFromBuffer throws if the buffer is too small for an ARGB_8888 bitmap.
			ByteBuffer buffer = ByteBuffer.wrap(result.processedImage);
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx "+result.newWidth + " " + result.newHeight+ "  " + result.processedImage.length);
			bitmap.copyPixelsFromBuffer(buffer);
			
			if(isThumbnail)
			{
				// Same size at 2 bytes per pixel; the ARGB source is recycled after drawing, so
				// only the returned bitmap stays alive.
				Bitmap thumbnail = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(thumbnail);
				canvas.drawBitmap(bitmap, 0, 0, null);
				
				bitmap.recycle();
				
				return thumbnail;
			}
			else
			{
				return bitmap;
			}
		}	
		
		return null;
	}
	
	public static String[] GetInstitution(String cardNumber)
	{
		return BankCardScan.GetInstNameCn(cardNumber);
	}

	public void release()
	{
		BankCardScan.ReleaseMemory();
	}
	
	/**
	 * Copies the two assets into the app's private files directory. A file is re-copied when it is
	 * missing or its length differs from the asset's available() count. The path is recorded
	 * before any copy starts, so a failed write still returns that path.
	 */
	String[] copyFile(Context context) {
		String[] names = { "DB1.dat", "DB2.dat"};
		String[] files = new String[2];
		int index = 0;
		for (String name : names) {
			Resources r = context.getResources();
			try (InputStream in = r.getAssets().open(name)) {
				long size_new = in.available();
				byte[] buf = new byte[1024];
				int len = 0;
				File file = context.getFileStreamPath(name);
				long size_old = file.length();
				files[index++] = file.getAbsolutePath();
				if (!file.exists() || size_new != size_old) {
					try (FileOutputStream os = new FileOutputStream(file)) {
						while ((len = in.read(buf)) != -1) {
							os.write(buf, 0, len);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return files;
	}
	private final String KEY_AUTHINFO_OPEN = "AUTHINFOOPEN";

	/**
	 * If the cached reply passes, it returns success now and refreshes in the background;
	 * otherwise it waits on the network request. The initial 102 is always overwritten.
	 */
	private int openApiCheck(Context context , String mAppKey){
		int iRet = 102;
		SharedPreferences storage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String pkg = context.getPackageName();
		String signature = getSignature(context, pkg);
		debug(" pkg " + pkg + " " + signature);

		//get app secret(app key map) ，检查本地是否有保存上次校验的结果
		iRet = localCheckApi(context, signature , storage);
		if(iRet != 0){
			// 本地没有最新的校验结果
			// remote check : post data in backgroud
			iRet =authAndPostDataApi(context, pkg, mAppKey, signature, storage);
		}else{
			//local succcess
			authAndPostDataInBackgroundApi(context, pkg, mAppKey, signature ,storage );
		}
		
		return iRet;
	}

	/**
	 * A missing cache is reported as ERROR_EXPIRED so openApiCheck takes the blocking path.
	 */
	private int localCheckApi(Context pContext, String signature,SharedPreferences storage) {
		String strInfo = storage.getString(KEY_AUTHINFO_OPEN, null);
		if (!TextUtils.isEmpty(strInfo)) {
			return authCheckApi(strInfo, signature);
		} else {
			return ERROR_EXPIRED;
		}
	}

	/**
	 * Stricter than authCheck: the deadline is enforced and any non-zero error is returned. A
	 * reply without deadLine reads as 0, so it always counts as expired.
	 */
	private int authCheckApi(String strInfo, String signature) {
		try {
			JSONObject json = new JSONObject(strInfo);
			int error = json.optInt("error");
			String secret = json.optString("secret");
			long deadline = json.optLong("deadLine");
			mSecret = secret;
			long currentTimeSEC = System.currentTimeMillis()/1000;
			if (error == AUTH_SUCCESS) {
				if (!TextUtils.isEmpty(secret) && !TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
					return ERROR_SIGNATURE;
				}
				if(currentTimeSEC > deadline){
					return ERROR_EXPIRED;
				}else{
					return AUTH_SUCCESS;
				}
			} else {
				return error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
	}

	private void saveAuthInfoApi(String content,SharedPreferences storage) {
		 Log.d("Test---HTTP--saveAuthInfo--OPNE", content.length()+"");
		storage.edit().putString(KEY_AUTHINFO_OPEN, content).commit();
	}

	/**
	 * Unlike authAndPostData, any non-200 status becomes SERVER_ERROR. The device id is reread
	 * from mStorage, which init set before this path runs.
	 */
	private int authAndPostDataApi(Context context, String packageName,
			String key, String signature, SharedPreferences storage) {
		HttpURLConnection conn = null;
		try {
			sClientId = CommonUtil.getDeviceId(context , mStorage);
			String postData =  "app_id:" + packageName+
					"\n"+"device_id:" + sClientId+
					"\n"+"app_key:"+key;
			String urlString = "https://bcrs.vendor.example/bcr/BCRSDK_Update_Usage_2?app_key="+ key + "&app_id=" + packageName;
			URL url = new URL(urlString);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			// Enables the request body that getOutputStream writes below.
			conn.setDoOutput(true);

			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes());
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String strInfo = readContent(conn.getInputStream());
				saveAuthInfoApi(strInfo, storage);
				return authCheckApi(strInfo, signature);
			} else {
				return SERVER_ERROR;
			}
		} catch (UnknownHostException e) {
			return INTERNET_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return INTERNET_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The result is discarded, but when the reply arrives it rewrites AUTHINFOOPEN and reassigns
	 * mSecret.
	 */
	private void authAndPostDataInBackgroundApi(final Context context, final String packageName, final String key, final String signature, final SharedPreferences storage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				authAndPostDataApi(context, packageName, key, signature, storage);			
			}
		}).start();
	}
}
