/*
 * Decides whether the app may use the native BankCardScan recognition engine, then starts it.
 * initIDCardScan is the entry point and picks one of two paths from the shape of the app key. Long
 * keys with a trailing dash segment go to the native engine. That path may also start a background
 * usage report and re-check a cached auth reply. Other keys are checked against an auth server
 * reply, cached in SharedPreferences under AUTHINFOOPEN. The engine is then started with the
 * reply's secret. Fields set in initIDCardScan (prefs, packageName, signatureMd5, deviceId) are
 * read later by getDeviceId, the request methods and background threads, so that method must run
 * first.
 */
package com.pelrofen.ccrengine.bigkey;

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
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.ccrengine.CommonUtil;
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
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class AppkeySDK {
    /**
     * POSTs package name, device id and key as plain text lines, then stores a 200 reply under
     * AUTHINFO and validates it through checkAuth with request=true. A non-200 status is returned
     * as-is, so a 404 reply yields 404 rather than one of the SDK codes. Any exception yields
     * INTERNET_ERROR.
     */
    private int requestAuth(Context context, String packageName, String appKey, String signatureMd5, SharedPreferences prefs) {
        HttpURLConnection conn = null;
        int code = SERVER_ERROR;
        try {
            // getDeviceId reads the prefs field, so this only works after initIDCardScan has set
            // it.
            String log = "app_id:" + packageName + "\n" + "device_id:" + getDeviceId(context) + "\n" + "app_key:" + appKey;
            String urlStr = "https://bcrs.example/bcr/BCRSDK_Update_Usage_2?app_key=" + appKey + "&app_id=" + packageName;
            URL url = new URL(urlStr);
            CommonUtil.webLoginfo += log + "\n" + urlStr;
            Log.d("Test---HTTP--urlStr", "" + urlStr);
            Log.d("Test---HTTP--postData", "" + log);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            OutputStream os = conn.getOutputStream();
            os.write(log.getBytes());
            code = conn.getResponseCode();
            CommonUtil.webLoginfo += "\n" + code + "\n";
            Log.d("Test---HTTP--CODE", "" + code);
            if (code == 200) {
                InputStream in = conn.getInputStream();
                String result = readStream(in);
                CommonUtil.webLoginfo += result + "\n";
                Log.d("Test---HTTP--saveAuthInfo", "" + result);
                // The raw reply is cached before validation, so a later start can re-check it
                // offline through checkAuth with request=false.
                prefs.edit().putString("AUTHINFO", result).commit();
                code = checkAuth(result, signatureMd5, context, packageName, appKey, true);
            }
        } catch (UnknownHostException e) {
            code = INTERNET_ERROR;
            CommonUtil.webLoginfo += e.getMessage() + "\n";
        } catch (Exception e) {
            code = INTERNET_ERROR;
            CommonUtil.webLoginfo += e.getMessage() + "\n";
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return code;
    }

    /**
     * Interprets an auth JSON reply and, as a side effect, stores its secret in the secret field.
     * With request=true (a fresh reply), error 0 and a non-empty secret must match the package
     * signature digest. An empty secret leaves the result at success. With request=false (a cached
     * reply), error 103 forces a synchronous new request. Any other error value is reported as
     * success, and only a passed deadline starts a background refresh. Malformed JSON gives
     * ERROR_INNER.
     */
    private int checkAuth(String jsonStr, String signatureMd5, Context context, String packageName, String appKey, boolean request) {
        int code = 0;
        try {
            JSONObject object = new JSONObject(jsonStr);
            code = object.optInt("error");
            String secret = object.optString("secret");
            long deadLine = object.optLong("deadLine");
            this.secret = secret;
            Log.d("Test-Local--content--detail:", "error:" + code + ",secret：" + secret + ",deadLine" + deadLine);
            if (request) {
                if (code == 0) {
                    Log.d("secret:", "secret:" + secret + ",signature：" + signatureMd5);
                    if (!TextUtils.isEmpty(secret)) {
                        // The secret may carry colon separators and lower case, e.g. "ab:cd:…"
                        // becomes "ABCD…", which lines it up with md5Hex's upper-case output.
                        if (!TextUtils.equals(signatureMd5, secret.replace(":", "").toUpperCase())) {
                            code = ERROR_SIGNATURE;
                            Log.d("secret:", "secret:" + secret + ",signature：" + signatureMd5);
                        } else {
                            code = AUTH_SUCCESS;
                        }
                    }
                }
            } else {
                if (code == ERROR_EXPIRED) {
                    code = requestAuth(context, packageName, appKey, signatureMd5, prefs);
                } else {
                    // deadLine is in seconds, so the clock is divided by 1000 before comparing. A
                    // missing deadLine reads as 0 via optLong and always counts as passed.
                    long currentTime = System.currentTimeMillis() / 1000;
                    Log.d("Test-Time:deadLine date:", stampToDate(1000 * deadLine + ""));
                    Log.d("Test-Time:", "currentTime:" + currentTime + ",deadLine：" + deadLine);
                    if (currentTime > deadLine) {
                        requestAuthAsync(context, packageName, appKey, signatureMd5, prefs);
                    }
                    code = AUTH_SUCCESS; //这里可以认为有效，并请求远程更新
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = ERROR_INNER;
        }
        return code;
    }

    /**
     * Appends a newline after every line, so the result always ends with one. An empty stream
     * gives an empty string.
     */
    private static String readStream(InputStream in) throws IOException {
        String result;
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();
        String temp = null;
        while ((temp = br.readLine()) != null) {
            sb.append(temp + "\n");
        }
        result = sb.toString();
        return result;
    }

    /**
     * Fire-and-forget: the result code is dropped, and only the AUTHINFO cache and
     * CommonUtil.webLoginfo change.
     */
    private void requestAuthAsync(final Context context, final String packageName, final String appKey, final String signatureMd5, final SharedPreferences prefs) {
        new Thread(new Runnable() {
            public void run() {
                requestAuth(context, packageName, appKey, signatureMd5, prefs);
            }
        }).start();
    }

    /**
     * Returns 0 on success or one of the ERROR_ codes, and also copies the result into
     * CommonUtil.code. A null key returns ERROR_APP_KEY before any field is set.
     */
    public int initIDCardScan(Context context, String appKey) {
        int code = AUTH_SUCCESS;
        this.appKey = appKey;
        if (this.appKey == null) {
            code = ERROR_APP_KEY;
            return code;
        }
        // These fields are set before branching because getDeviceId, requestAuth and
        // requestOpenAuth read them.
        prefs = context.getSharedPreferences("CCREngnie", Context.MODE_PRIVATE);
        packageName = context.getPackageName();
        signatureMd5 = getPackageSignature(context, packageName);
        Log.d("SDK", " pkg " + packageName + " " + signatureMd5);
        deviceId = getDeviceId(context);
        int dashIndex = appKey.lastIndexOf("-");
        Log.d("Test--linenum", "" + dashIndex);
        // The dash position picks the path. A key whose last dash is at index 30 goes to the
        // native engine. So does a key of 26 or more characters starting with a dash. A key with
        // no dash (index -1) or an early dash goes to the server path.
        if (dashIndex == 0 && appKey.length() >= 26 || dashIndex >= 26) { // key checked by the native engine
            code = initEngine(context, appKey);
            Log.d("Test--Auth-code", "" + code);
            if (code == 0) {
                // The report digit is the character just before the last dash, or the key's last
                // character when there is no dash. A non-digit gives -1, which reports nothing.
                reportType = getReportType(appKey);
                Log.d("Test---type_of_report", "" + reportType);
                String vendorIdTmp = getVenodrId(appKey);
                if (vendorIdTmp != null) {
                    vendorId = vendorIdTmp;
                }
                // Type 1 reports on every start. Type 2 reports only once the time since the first
                // recorded start exceeds the threshold, then falls into default, which just
                // breaks.
                switch (reportType) {
                    case 1:
                        reportInBackground();
                        break;
                    case 2: {
                        // -1 marks "never recorded", so the first start stores its own time and
                        // later starts compare against it.
                        long installTime = prefs.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
                        if (installTime == -1) {
                            installTime = System.currentTimeMillis();
                            prefs.edit().putLong("PELROFEN-SDK-INSTALL-TIME", installTime).commit();
                        }
                        long current = System.currentTimeMillis();
                        // about 17 days in milliseconds
                        if (current > installTime + 1471228928L) {
                            reportInBackground();

                        }
                    }
                    default:
                        break;
                }
                // This compares the report digit, not the engine code. For any digit other than 0
                // the cached AUTHINFO decides the final code. With no cache, a background request
                // is started and the engine code stands.
                if (reportType != AUTH_SUCCESS) {
                    String authContent = prefs.getString("AUTHINFO", null);
                    if (!TextUtils.isEmpty(authContent)) {
                        Log.d("Test--Local-content", authContent + "");
                        code = checkAuth(authContent, signatureMd5, context, packageName, appKey, false);
                    } else {
                        Log.d("Test-Local-No-content", "");
                        requestAuthAsync(context, packageName, this.appKey, signatureMd5, prefs);
                    }
                }
            }
        } else { // key checked by the auth server
            // These locals shadow the fields with the same values, and the final copies below are
            // what the refresh thread captures.
            String appKeyTmp = appKey;
            Context context1 = context;
            SharedPreferences prefs = context.getSharedPreferences("CCREngnie", Context.MODE_PRIVATE);
            String packageName = context.getPackageName();
            String signatureMd5 = getPackageSignature(context, packageName);
            Log.d("SDK", " pkg " + packageName + " " + signatureMd5);
            String authContent = prefs.getString("AUTHINFOOPEN", null);
            // With no cached reply the code starts as ERROR_EXPIRED, which forces the synchronous
            // request below.
            if (TextUtils.isEmpty(authContent)) {
                code = ERROR_EXPIRED; //初始值
            } else {
                code = checkOpenAuth(authContent, signatureMd5);
            }
            // A failed cached check blocks on the network. A passing one is used immediately while
            // a thread refreshes the cache for the next start.
            if(code != AUTH_SUCCESS){
                code = requestOpenAuth(context1,packageName,appKeyTmp,signatureMd5,prefs);
            }else{
                    // stored auth is valid; refresh it in the background
                    final String packageName_Temp = packageName;
                    final Context context_Temp = context1;
                    final String appKeyTmp_Temp = appKeyTmp;
                    final SharedPreferences prefs_Temp = prefs;
                    final String signatureMd5_Temp = signatureMd5;
                    new Thread(new Runnable() {
                       @Override
                       public void run() {
                            requestOpenAuth(context_Temp, packageName_Temp, appKeyTmp_Temp, signatureMd5_Temp, prefs_Temp);
                       }
                    }).start();
            }
            if(code == AUTH_SUCCESS){
                    // initEngine receives the secret that checkOpenAuth stored in the field, not
                    // the app key.
                    initEngine(context, secret);
            }
        }
        Log.d("Test--Auth-Finish---code", "" + code);
        CommonUtil.code = code;
        Log.d("acmelog:", CommonUtil.getPkgSigKeyLog(context, appKey));
        return code;
    }

    /**
     * Copies the model assets, starts the native engine and maps its return values. -1 becomes
     * ERROR_APP_KEY, -2 becomes ERROR_APP, -3 becomes ERROR_EXPIRED and 1 becomes 0. Any other
     * value, including 0, passes through unchanged.
     */
    private int initEngine(Context context, String appKey) {
        int code;
        String[] modelFiles = copyModelFiles(context);
        code = BankCardScan.InitEngine(context, modelFiles[0], modelFiles[1], appKey);
        Log.d("GetVersion", BankCardScan.GetVersion());
        if (code == -1) {
            code = ERROR_APP_KEY;
        } else if (code == -2) {
            code = ERROR_APP;
        } else if (code == -3) {
            code = ERROR_EXPIRED;
        } else if (code == 1) {
            code = 0;
        }
        return code;
    }

    /**
     * Copies DB1.dat and DB2.dat from assets into the app's private files directory and returns
     * their absolute paths in that order. A file is rewritten only when it is missing or its
     * length differs from the asset's available() size. If an asset cannot be opened, its slot
     * stays null.
     */
    String[] copyModelFiles(Context context) {
        String model1 = "DB1.dat";
        String model2 = "DB2.dat";
        String[] dstPaths = new String[2];
        int k = 0;
        for (String modelName : new String[]{model1, model2}) {
            try (InputStream is = context.getResources().getAssets().open(modelName)) {
                long inSize = is.available();
                byte[] buffer = new byte[1024];
                File of = context.getFileStreamPath(modelName);
                long nowSize = of.length();
                dstPaths[k++] = of.getAbsolutePath();
                if (!of.exists() || inSize != nowSize) {
                    FileOutputStream os = new FileOutputStream(of);

                    int byteCount = 0;

                    while ((byteCount = is.read(buffer)) != -1) {
                        os.write(buffer, 0, byteCount);
                    }

                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dstPaths;
    }

    /**
     * Returns the MD5 of the first signing certificate as upper-case hex, or null when there are
     * no signatures or the lookup fails. With a null digest the comparison against a non-empty
     * secret in checkAuth or checkOpenAuth cannot match.
     */
    private String getPackageSignature(Context context, String packageName) {
        String signature = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length == 0) {
                return null;
            }
            signature = md5Hex(signatures[0].toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Produces 32 upper-case hex characters. Masking with 0x0f is needed because bytes are signed:
     * 0xA3 is -93, and (b >> 4) & 0x0f gives 10 ('A') while b & 0x0f gives 3, so the pair is "A3".
     */
    private String md5Hex(byte[] bytesList) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(bytesList);
            byte[] messageDigest = algorithm.digest();
            char[] hexes = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                sb.append(hexes[(b >> 4) & 0x0f]).append(hexes[b & 0x0f]);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 is success, the 10x values describe the key or licence, and the 20x values cover
     * signature, internal, server and network failures. initEngine and the auth checks map onto
     * these values.
     */
    public static final int AUTH_SUCCESS = 0;
    public static final String VERSION_2 = "1.0.10.20170505";
    public static final int ERROR_PACKAGENAME = 101;
    public static final int ERROR_APP_KEY = 102;
    public static final int ERROR_EXPIRED = 103;
    public static final int ERROR_DEVICE_NUM_LIMITED = 104;
    public static final int ERROR_SIGNATURE = 201;
    public static final int ERROR_INNER = 202;
    public static final int SERVER_ERROR = 203;
    public static final int INTERNET_ERROR = 204;
    public static final int ERROR_APP = 205;

    private String packageName;
    private String signatureMd5;
    private String appKey;
    /**
     * Filled by checkAuth and checkOpenAuth from each parsed reply, including background
     * refreshes, and used as the engine key on the server path.
     */
    private String secret = "";
    private String deviceId;
    private SharedPreferences prefs;
    private String encryptKey = "4545312";

    private int reportType = 0;

    private void reportInBackground() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    reportVersion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a GET with device, platform, SDK version, vendor, model and locale as query
     * parameters, with 3-second connect and read timeouts. Only the status is logged; the body is
     * never read and the method always returns null.
     */
    private String reportVersion() {
        HttpURLConnection conn = null;
        try {
            String vendorId = this.vendorId;
            String platform = "Android" + Build.VERSION.RELEASE;
            String model = Build.MODEL;
            Locale locale = Locale.getDefault();
            String language = locale.toString().toLowerCase();
            // Keeps at most five characters of the lower-cased locale, e.g. "zh_cn_#hans" becomes
            // "zh_cn".
            language = language.substring(0, language.length() > 5 ? 5 : language.length());
            String url = "https://download.example/app/query_updates2?ID=" + urlEncode(deviceId) + "&PL=" + urlEncode(platform) + "&PV=" + "1.0.10.20170505" + "&P=" + "IDCardSDK" + "&VE=" + vendorId + "&M=" + urlEncode(model) + "&L=" + locale.getCountry() + "&LANG=" + language;
            URL Url = new URL(url);
            conn = (HttpURLConnection) Url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int rcode = conn.getResponseCode();
            Log.d("report info: ", url);
            Log.d("report code", "" + rcode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Falls back to the unencoded value if the charset is rejected.
     */
    private static String urlEncode(String value) {
        String r = value;
        try {
            r = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Returns a stable device id, cached AES-encrypted under DEVICEID. A cached value that fails
     * to decrypt is returned exactly as stored. Without a cache it tries the telephony id, then
     * ro.serialno through reflection, then ANDROID_ID, and finally the current time in
     * milliseconds, so the result is never empty.
     */
    public String getDeviceId(Context context) {
        String r = prefs.getString("DEVICEID", null);
        String deviceId = "";
        if (r != null) {
            try {
                r = AESEncryptor.decrypt(encryptKey, r);
                return r;
            } catch (Exception e) {
                Log.d("AESEncryptor", "AESEncryptor error");
            }
            return r;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            deviceId = manager.getDeviceId();
        } catch (Exception e) {
            Log.d("TelephonyManager", "TelephonyManager error");
        }
        // The serial lookup also runs when the telephony id has more than ten '0' characters,
        // counted anywhere in the string.
        if (TextUtils.isEmpty(deviceId) || deviceId == null || isZeroAll(deviceId)) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                deviceId = (String) get.invoke(c, "ro.serialno");
            } catch (Exception e) {
                Log.d("ro.serialno", "ro.serialno error");
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = System.currentTimeMillis() + "";
        }
        // stored encrypted, returned in plain form like a stored id
        String storedId = deviceId;
        try {
            storedId = AESEncryptor.encrypt(encryptKey, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption failed, the plain id is stored instead. A later decrypt of it would fail
        // and return it unchanged.
        prefs.edit().putString("DEVICEID", storedId).commit();
        return deviceId;
    }

    /**
     * Counts '0' characters anywhere, not in a run. "35000000000" has nine and returns false,
     * while eleven or more return true. A null id returns true.
     */
    private boolean isZeroAll(String id) {
        boolean r = true;
        if (id != null) {
            int count = 0;
            for (char c : id.toCharArray()) {
                if (c == '0') {
                    count++;
                }
            }
            if (count > 10) {
                r = true;
            } else {
                r = false;
            }
        }
        return r;
    }


    /**
     * Default vendor tag for reports, replaced in initIDCardScan by the decoded key suffix when
     * one exists.
     */
    private static String vendorId = "Acme";

    // ROT13 of the part after the last '-'
    public static String getVenodrId(String appKey) {
        // Only a dash after position 0 yields a vendor id; otherwise null is returned and the
        // default stays.
        int index = appKey.lastIndexOf('-');
        String out = null;
        if (index > 0) {
            try {
                char[] vendorId = appKey.substring(index + 1).toCharArray();
                for (int i = 0; i < vendorId.length; i++) {
                    char v = vendorId[i];
                    if (v >= 'a' && v <= 'z') {
                        // A lower-case letter shifted past 'z' wraps to the start: 'u' (117) + 13
                        // = 130, then 130 - 122 + 97 - 1 = 104 = 'h', so "uryyb" becomes "hello".
                        // Digits and other characters are left as they are.
                        int abc = v + 13;
                        if (abc > 'z') {
                            v = (char) (abc - 'z' + 'a' - 1);
                        } else {
                            v = (char) (abc);
                        }
                    } else if (v >= 'A' && v <= 'Z') {
                        int abc = v + 13;
                        if (abc > 'Z') {
                            v = (char) (abc - 'Z' + 'A' - 1);
                        } else {
                            v = (char) (abc);
                        }
                    }
                    vendorId[i] = v;
                }
                out = new String(vendorId);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return out;
    }
    /**
     * Reads one decimal digit: the character before the last dash, or the last character when
     * there is no dash or the dash is first. A non-digit gives -1. A key ending in a dash-free
     * empty string would throw out of substring.
     */
    public static int getReportType(String appKey) {
        int out = -1;
        try {
            int index = appKey.lastIndexOf('-');
            if (index > 0) {
                out = Integer.parseInt(appKey.substring(index - 1, index));
            } else {
                out = Integer.parseInt(appKey.substring(appKey.length() - 1, appKey.length()));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Validates the server-path reply and stores its secret. A non-zero error is returned
     * unchanged. Error 0 with a mismatched secret gives ERROR_SIGNATURE. After that, a passed
     * deadline in seconds gives ERROR_EXPIRED, and a missing deadLine reads as 0, so it always
     * expires. Unparseable JSON gives ERROR_INNER.
     */
    private int checkOpenAuth(String jsonStr, String signatureMd5) {
        int code = 0;
        try {
            JSONObject object = new JSONObject(jsonStr);
            code = object.optInt("error");
            String secret = object.optString("secret");
            long deadLine = object.optLong("deadLine");
            this.secret = secret;
            long currentTime = System.currentTimeMillis() / 1000;
            if (code == 0) {
                if (!TextUtils.isEmpty(secret)) {
                        if (!TextUtils.equals(signatureMd5, secret.replace(":", "").toUpperCase())) {
                        return ERROR_SIGNATURE;
                    } else {
                        code = 0;
                    }
                }
            } else {
                return code;
            }
            if (currentTime > deadLine) {
                return ERROR_EXPIRED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = ERROR_INNER;
        }
        return code;
    }

    /**
     * Same request as requestAuth, but it caches the 200 reply under AUTHINFOOPEN and returns
     * checkOpenAuth's verdict. Any other HTTP status becomes SERVER_ERROR, and exceptions give
     * INTERNET_ERROR.
     */
    private int requestOpenAuth(Context context, String packageName, String appKey, String signatureMd5, SharedPreferences prefs) {
        HttpURLConnection conn = null;
        int code = SERVER_ERROR;
        try {
            String log = "app_id:" + packageName + "\n" + "device_id:" + getDeviceId(context) + "\n" + "app_key:" + appKey;
            String urlStr = "https://bcrs.example/bcr/BCRSDK_Update_Usage_2?app_key=" + appKey + "&app_id=" + packageName;
            URL url = new URL(urlStr);
            CommonUtil.webLoginfo += log + "\n" + urlStr;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(log.getBytes());
            code = conn.getResponseCode();
            CommonUtil.webLoginfo += code + "\n";
            if (code == 200) {
                InputStream in = conn.getInputStream();
                String result = readStream(in);
                CommonUtil.webLoginfo += result + "\n";
                Log.d("Test---HTTP--saveAuthInfo--OPNE", "" + result);
                prefs.edit().putString("AUTHINFOOPEN", result).commit();
                return checkOpenAuth(result, signatureMd5);
            } else {
                code = SERVER_ERROR;
            }
        } catch (UnknownHostException e) {
            code = INTERNET_ERROR;
            CommonUtil.webLoginfo += e.getMessage() + "\n";
        } catch (Exception e) {
            code = INTERNET_ERROR;
            CommonUtil.webLoginfo += e.getMessage() + "\n";
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return code;
    }
    /**
     * Captured once when the class loads, so DO_NOT_VERIFY keeps the platform's default hostname
     * verification.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };
    public static void trustAllHosts() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            // Replaces the process-wide default socket factory, so it affects every
            // HttpsURLConnection created afterwards, not only this SDK's.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads five hex digits ending two characters before the last dash (skipping the report
     * digit), or at offsets 20 to 24 without a dash, and adds 20000000. For example "02710" is
     * 10000, giving "20010000", which is below 20150000 and so returns null. Non-hex text returns
     * "error".
     */
    public static String getExpireDate(String appKey){
        String out = null;
        int index = appKey.lastIndexOf('-');
        try{
            String date;
            if(index>0){
                date = appKey.substring(index-6,index-1);

            }else{
                date = appKey.substring(20,25);
            }
            date = Integer.parseInt(date,0x10)+20000000+ "" ;
            if(Integer.parseInt(date)<20150000)
                return  null;
            out = date;
        }catch (NumberFormatException e){
            e.printStackTrace();
            out = "error";
        }
        return out;
    }
    /**
     * Returns false only when the device has both a permanent menu key and a back key; any other
     * combination counts as having a navigation bar.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(hasMenuKey && hasBackKey) {
            return false;
        }else {
            return true;
        }
    }
    /**
     * The input is a decimal millisecond count, formatted in the device's default time zone.
     * Non-numeric text throws NumberFormatException, e.g. checkAuth passes 1000 times deadLine as
     * a string.
     */
    public static String stampToDate(String s){
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long lt = new Long(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }
    public String getSDKVersion(){
	return "Acme_Android_BankCardReco_SDK_v2.14.1.20170801";
    }
}
