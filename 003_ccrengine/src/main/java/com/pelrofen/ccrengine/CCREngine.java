/*
 * Wraps the native bank-card scanner in a small Java API. init hands the app key to the inherited
 * initIDCardScan and returns its status code. detectBorder, recognize and ProcessImage pass camera
 * frames to BankCardScan, which signals success with a positive return and fills an array or
 * Result object that the caller supplies. recognize copies the native Result into the serializable
 * ResultData so the activity can return it in an Intent. release asks the native side to free its
 * memory, and copyAssetDbs puts the two asset data files in private storage and reports their
 * paths.
 */
package com.pelrofen.ccrengine;

import android.content.Context;

import com.pelrofen.ccrengine.key.AppkeySDK;
import com.pelrofen.nativelib.BankCardScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

public class CCREngine extends AppkeySDK {

    /**
     * 初始化成功
     */
    public static final int AUTH_SUCCESS = 0;

    /**
     * 包名错误
     */
    public static final int ERROR_PACKAGENAME  = 101;

    /**
     * AppKEY错误
     */
    public static final int ERROR_APP_KEY      = 102;

    /**
     * 超过时间限制
     */
    public static final int ERROR_EXPIRED      = 103;

    /**
     * 达到设备限制
     */
    public static final int ERROR_DEVICE_NUM_LIMITED = 104;

    /**
     * 签名错误
     */
    public static final int ERROR_SIGNATURE     = 201;

    /**
     * 返回其它错误
     */
    public static final int ERROR_INNER         = 202;

    /**
     * 服务器错误
     */
    public static final int SERVER_ERROR        = 203;

    /**
     * 网络错误
     */
    public static final int INTERNET_ERROR      = 204;

    /**
     * app包名/签名错误
     */
    public static final int ERROR_APP	        = 205;

    /**
     * Card-brand values that ResultData.getCardType is compared against; no brand uses the numbers
     * 1 to 3.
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
     * 信用卡类型，未知
     */
    public static final int CCR_TYPE_UNKNOWN = 0;

    /**
     * 信用卡类型，贷记卡
     */
    public static final int CCR_TYPE_CREDIT_CARD = 1;

    /**
     * 信用卡类型，借记卡
     */
    public static final int CCR_TYPE_DEBIT_CARD = 2;

    /**
     * 信用卡类型，准贷记卡
     */
    public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3;


    /**
     * 初始化引擎
     *
     * @param ctx
     * @param authKey
     * @return
     */
    public int init(Context ctx, final String authKey) {
        // Only null is rejected here, so no init call is made for it; an empty string still goes
        // on to the superclass.
        if( null == authKey) // 没有key时，返回AppKEY错误
            return ERROR_APP_KEY;
        // The superclass status is passed through unchanged; ISCardScanActivity treats anything
        // other than AUTH_SUCCESS as a failed start.
        return super.initIDCardScan(ctx, authKey);
    }

    /**
     * 检测卡片边框
     *
     * @param imageData 图像数据
     * @param dataLen 数据长度
     * @param imgWidth 图像宽度
     * @param imgHeight 图像高度
     * @param imgStride 图像Stride字段
     * @param outputWidth 输出宽度
     * @param fmt 图像格式
     *
     * @return 以４点坐标返回卡片边框位置，依次为：左上角x,y坐标，右上角x,y坐标，右下角x,y坐标，左下角x,y坐标，返回空表示失败。
     */
    public int[] detectBorder(byte[] imageData, int dataLen, int imgWidth, int imgHeight, int imgStride,int outputWidth,int fmt) {
        // The native call writes the four corner points into these eight slots, with x before y
        // for each point.
        int border[] = new int[8];
        int ret = BankCardScan.DetectCard(imageData, dataLen, imgWidth, imgHeight, imgStride,outputWidth, fmt, border);
        // Only a positive native return counts as a found card; for zero or a negative value the
        // filled array is dropped and null is returned.
        if (ret > 0) {
            return border;
        }
        return null;
    }

    /**
     * 识别卡片，只返回有效值给调用者
     * @param imageData
     * @param imgWidth
     * @param imgHeight
     * @return 识别结果
     */
    public ResultData recognize(byte[] imageData, int imgWidth, int imgHeight) {
        BankCardScan.Result result = new BankCardScan.Result();
        // The timing covers only the native recognition call, not the building of the ResultData.
        long time = System.currentTimeMillis();
        int ret = BankCardScan.RecognizeCardPreview(imageData, imgWidth, imgHeight, result);
        long time2 = System.currentTimeMillis();
        if (ret>0) {
            // On success the native fields are copied into a ResultData, and its constructor sets
            // the code to 1.
            ResultData info = new ResultData(
                    result.getCardNumber(), result.getCardType(),
                    result.getCardValidThru(), result.getCardHoldername(),
                    result.getBankCardType(),result.cardInsId);
            // The elapsed milliseconds are stored as a decimal string, so a 42 ms call gives "42".
            info.setRegtimeString((time2 - time)+"");
            
            info.setCardInsName(result.cardInsName);
            
            // rotateAngle and cardNumPos have no setters; the outer class writes the private
            // fields directly, which Java allows for a nested class.
            info.rotateAngle = result.rotateAngle;
            
            info.cardNumPos = result.getCardNumberOriginalPos();
            return info;
        }
        // On failure the native return value (zero or negative) becomes the code, and every text
        // field and cardNumPos stays null, so callers must check getCode before reading.
        return new ResultData(ret);
    }
    
    /**
     * Serializable so it can travel as an Intent extra, as ISCardScanActivity does; all its fields
     * are Strings, ints or an int array.
     */
    public static class ResultData implements Serializable{

        private String cardHolderName, cardValidThru, cardNumber,regtimeString;

        /**
         * code is 1 after a successful recognition; otherwise it is the native return value that
         * recognize passed in.
         */
        private int rotateAngle, code;
        /**
         * 银行名称
         */
        public String cardInsName;
        /**
         * 银行编码
         */
        public String cardInsId;
        
        /**
         * 卡号原图上的边框范围，按(左上角x,y坐标，右上角x,y坐标，右下角x,y坐标，左下角x,y坐标顺序排列)
         */
        private int[] cardNumPos;

        private int cardType;

        private int bankCardType;

        /**
         * 原图路径
         */
        public String oriImagePath;
        
        public String bankShotsPath;

        public String getOriImagePath() {
            return oriImagePath;
        }

        public void setOriImagePath(String oriImagePath) {
            this.oriImagePath = oriImagePath;
        }

        public String getBankShotsPath() {
            return bankShotsPath;
        }

        public void setBankShotsPath(String bankShotsPath) {
            this.bankShotsPath = bankShotsPath;
        }
        public String getRegtimeString() {
            return regtimeString;
        }

        public void setRegtimeString(String regtimeString) {
            this.regtimeString = regtimeString;
        }

        /**
         * 初始化
         *
         */
        public ResultData(String cardNumber, int cardType,
                          String cardValidThru, String cardHolderName, int bankCardType,String cardInsId) {
            this.cardHolderName = cardHolderName;
            this.cardType = cardType;
            this.cardNumber = cardNumber;
            this.cardValidThru = cardValidThru;
            // A fixed positive value, so getCode() > 0 marks success whatever positive number the
            // native call returned.
            this.code = 1;// 设置一个大于0的code
            this.cardInsId = cardInsId;
            this.bankCardType = bankCardType;
        }

        /**
         * 获取调整后图片旋转角度
         * @return
         */
        public int getRotateAngle(){
            return this.rotateAngle;
        }
        
        /**
         * 获取卡号原图上的边框范围，按(左上角x,y坐标，右上角x,y坐标，右下角x,y坐标，左下角x,y坐标顺序排列)
         * @return
         */
        public  int[] getCardNumPos(){
            return this.cardNumPos;
        }
        
        /**
         * 初始化
         *
         */
        public ResultData(int workCode) {
            // Only the code is set; the strings stay null and the other ints stay zero.
            code = workCode;
        }

        /**
         * 获取卡号
         *
         * @return
         */
        public String getCardNumber() {
            return cardNumber;
        }

        /**
         * 获取持卡人姓名
         *
         * @return
         */
        public String getCardHolderName() {
            return cardHolderName;
        }

        /**
         * 获得卡有效期
         *
         * @return
         */
        public String getCardValidThru() {
            return cardValidThru;
        }

        /**
         * 信用卡卡种(VISA,MASTER,MAESTRO,OTHER)
         *
         * @return
         */
        public int getCardType() {
            return cardType;
        }

        /**
         * 信用卡属性，与getCardType返回相同的值
         *
         * @return
         */
        public int getCreditCardType() {
            // Returns the same field as getCardType.
            return cardType;
        }

        /**
         * 获取卡类型(借记卡,储蓄卡)
         *
         * @return
         */
        public int getBankCardType() {
            return bankCardType;
        }

        @Override
        public String toString() {
            // The output has four lines: the numeric brand, the number, the holder and the
            // valid-thru date; a missing value prints as "null".
            StringBuilder sb = new StringBuilder();
            sb.append(cardType);
            sb.append("\n").append(cardNumber);
            sb.append("\n").append(cardHolderName);
            sb.append("\n").append(cardValidThru);
            return sb.toString();
        }

        /**
         * 银行名称
         * @return
         */
        public String getCardInsName() {
            return cardInsName;
        }

        /**
         * 银行编码
         * @return
         */
        public String getCardInsId() {
            return cardInsId;
        }

        /**
         * Package-private, so only code in this package can set the bank name after construction.
         */
        final void setCardInsName(String cardInsName) {
            this.cardInsName = cardInsName;
        }
        
        /**
         * 返回给调用者的 状态码 ，大于0表示成功
         * @return
         */
        public int getCode() {
            return code;
        }


    }

    /**
     * 图像放缩并获取图像数据
     * @param imageData
     * @param imgWidth
     * @param imgHeight
     * @param border
     * @param rotateAngle
     * @return
     */
    public android.graphics.Bitmap ProcessImage(byte[] imageData, int imgWidth, int imgHeight, int[] border, int rotateAngle){
        // Always asks for an RGB_565 result, which takes two bytes per pixel instead of four.
        return buildProcessedBitmap(imageData, imgWidth, imgHeight, border, rotateAngle,true);
    }
    /**
     * Runs native recognition again on the frame so that the Result carries processed pixel data
     * and its size, then wraps those pixels in a Bitmap.
     */
    protected static android.graphics.Bitmap buildProcessedBitmap(byte[] imageData, int imgWidth, int imgHeight, int[] border, int rotateAngle, boolean rgb565){
        BankCardScan.Result result = new BankCardScan.Result();
        // The requested rotation is placed in the Result object before that object is handed to
        // the native call.
        result.rotateAngle = rotateAngle;
        int ret = BankCardScan.RecognizeCardPreview(imageData, imgWidth, imgHeight, result);
        // Only a negative return stops here; a zero return still goes on to build a bitmap.
        if(ret<0)
            return null;

        // When the native side gives no size, the border supplies it. Height is bottom-left y
        // (border[7]) minus top-left y (border[1]); width is top-right x (border[2]) minus
        // top-left x (border[0]). For example, border {10,20,310,22,312,210,8,208} gives 188 by
        // 300.
        if(result.newHeight==0 || result.newWidth==0){
            result.newHeight = border[7] - border[1];
            result.newWidth = border[2] - border[0];
        }
        // ARGB_8888 uses four bytes per pixel, so copyPixelsFromBuffer needs processedImage to
        // hold at least newWidth*newHeight*4 bytes, which is 225,600 for 300 by 188. Android
        // throws a RuntimeException if the buffer is shorter.
        android.graphics.Bitmap bmp  = android.graphics.Bitmap.createBitmap(result.newWidth, result.newHeight, android.graphics.Bitmap.Config.ARGB_8888);
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(result.processedImage);
        System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx "+result.newWidth+" "+result.newHeight+"  "+result.processedImage.length);
        bmp.copyPixelsFromBuffer(buf);
        if (rgb565) {
            android.graphics.Bitmap rgb565bmp = android.graphics.Bitmap.createBitmap(result.newWidth, result.newHeight,
                    android.graphics.Bitmap.Config.RGB_565);
            // Drawing onto the RGB_565 canvas does the format conversion; the ARGB copy is then
            // recycled because only the converted bitmap is returned.
            android.graphics.Canvas canvas = new android.graphics.Canvas(rgb565bmp);
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp.recycle();
            return rgb565bmp;
        }
        return bmp;
        
    }

    /**
     * 获取发行银行名称
     * @param institutionId
     * @return
     */
    public static String[] GetInstitution(String institutionId) {
        // Static, so no initialised instance is needed; the array comes straight from the native
        // lookup.
        return BankCardScan.GetInstNameCn(institutionId);
    }

    /**
     * 释放资源
     */
    public void release(){
        // ISCardScanActivity calls this from onDestroy.
        BankCardScan.ReleaseMemory();
    }

    /**
     * 拷贝assets里的数据库
     * @param ctx
     * @return
     */
    final String[] copyAssetDbs(Context ctx) { 
        // Paths are stored in the order of the files that opened and copied successfully. An
        // asset that fails to open or copy leaves no path, so the null is left at the end of the
        // array.
        String ret[] = new String[2];
        // Each asset is copied into the app's private files directory under the same name.
        String[] s_db_filenames = { "DB1.dat", "DB2.dat" };
        int j = 0;
        for (String s_db_filename : s_db_filenames) {
            // Keeps the index from before this file so the catch block can tell whether a path was
            // already recorded for it.
            int stored = j;
            try (InputStream is = ctx.getResources().getAssets().open(s_db_filename)) {
                // available() is read before any bytes are consumed and serves as the expected
                // size when comparing with the local copy.
                long av = is.available();
                byte[] db = new byte[1024];
                FileOutputStream fos = null;
                File lis = ctx.getFileStreamPath(s_db_filename);

                // length() is 0 when the file does not exist, which is why the check below also
                // tests exists().
                long local_len = lis.length();
                // The path is recorded before copying, and the catch block removes it again if the
                // copy fails.
                ret[j++] = lis.getAbsolutePath();
                // An existing copy of the same length is reused; its contents are not compared.
                if (lis.exists() && av == local_len)
                    continue;
                // Opening the stream truncates any existing file of a different length before the
                // rewrite.
                fos = new FileOutputStream(lis);
                try {
                    int i = 0;
                    while ((i = is.read(db)) != -1) {
                        fos.write(db, 0, i);
                    }
                } finally {
                    // The output is closed even if a read or write throws; the input stream closes
                    // through try-with-resources.
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clears this file's path and steps j back so the next file takes the slot. For
                // example, if DB1 fails and DB2 copies, the result is {DB2 path, null}.
                if (j > stored)
                    ret[--j] = null;
            }
        }
        return ret;
    }
}
