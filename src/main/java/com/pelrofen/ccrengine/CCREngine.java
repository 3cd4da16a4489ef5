/*
 * Wraps the static native BankCardScan calls for bank-card scanning and turns their output into
 * Java objects. detectBorder finds a card's corners in an NV21 preview frame. recognize and
 * recognizeSelect read a card from a preview frame or from an image file with corner points, and
 * copy the native Result into a serializable ResultData. ProcessImage, ProcessImageSelect and
 * processPreviewImage build a Bitmap from the native ARGB pixels, converting to RGB_565 when
 * asked. release frees the native memory, and copyModelFiles copies two model assets into the
 * app's files directory.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.pelrofen.ccrengine.bigkey.AppkeySDK;
import com.pelrofen.nativelib.BankCardScan;
import com.pelrofen.nativelib.BankCardScan.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 银行卡识别引擎接口。{@link #init(Context, String)}需要传入应用的Context。
 */
public class CCREngine extends AppkeySDK {
	/**
	 * 无名牌
	 */
	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	/**
	 * VISA
	 */
    public static final int CCR_CARD_TYPE_VISA = 4;
    /**
     * MASTER
     */
    public static final int CCR_CARD_TYPE_MASTER = 5;
    /**
     * MAESTRO
     */
    public static final int CCR_CARD_TYPE_MAESTRO = 6;
    /**
     * AMEX
     */
    public static final int CCR_CARD_TYPE_AMEX = 7;
    /**
     * DINERS
     */
    public static final int CCR_CARD_TYPE_DINERS = 8;
    /**
     * DISCOVER
     */
    public static final int CCR_CARD_TYPE_DISCOVER = 9;
    /**
     * JCB
     */
    public static final int CCR_CARD_TYPE_JCB = 10;
    /**
     * UNIONPAY 
     */
    public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;
    
    /**
     * 未知卡片
     */
    public static final int CCR_TYPE_UNKNOWN = 0; 
    /**
     * 信用卡
     */
    public static final int CCR_TYPE_CREDIT_CARD = 1;   
    /**
     * 借记卡
     */
    public static final int CCR_TYPE_DEBIT_CARD = 2;       
    /**
     * 准贷记卡
     */
    public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3;     
    
    public int init(Context context, String companyKey) {
    	// Returns the status code of the superclass's initIDCardScan unchanged.
    	return super.initIDCardScan(context, companyKey);
    }
    
    public int[] detectBorder(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
    	// Eight ints of room for the native call to fill with corner coordinates.
    	int[] point = new int[4 * 2];
    	int num = BankCardScan.DetectCard(nv21, width, height, left, top, right, bottom, point);
    	// Only a count above zero counts as a hit; zero or a negative count returns null, so
    	// callers must check for null before using the array.
    	if (num > 0) 
    		return point;
    	
    	return null;
    }

    public ResultData recognizeSelect(String filepath, int[] point)
	{
        // The native call fills this Result in place; its return value is only a status code.
        Result aScanResult = new Result();
		long t1= System.currentTimeMillis();
        // t1 and t2 frame only this native call, so the regtime string is its duration in
        // milliseconds, stored as text, e.g. t2 - t1 = 42 gives "42".
        int ret = BankCardScan.RecognizeCardSelect(filepath, aScanResult, point);
        long t2= System.currentTimeMillis();
        // Any positive status, or the one four-line-number special code, is a success. Every other
        // status, zero included, goes to the error constructor. A success always gets code 1, not
        // the native status.
        if(ret > 0 || BankCardScan.RECOGNIZE_SPECIAL_CARDS_FOUR_LINE_CARD_NUMBER == ret) {
            ResultData aResultData = new ResultData(aScanResult.getCardNumber(), 
                    aScanResult.getCardType(), aScanResult.getCardValidThru(), 
                    aScanResult.getCardHoldername(), aScanResult.getBankCardType(), aScanResult.cardInsId);
            // Fields with no constructor parameter are copied after construction. cardInsName goes
            // through the package-private setter.
            aResultData.setRegtimeString(""+(t2-t1));
            
            aResultData.setCardInsName(aScanResult.cardInsName);
            aResultData.rotateAngle = aScanResult.rotateAngle;
            aResultData.cardNumPos = aScanResult.getCardNumberOriginalPos();
            return aResultData;
        }
        else {
        	// The error ResultData holds only the status code; its strings stay null and its ints
        	// stay 0.
        	return new ResultData(ret);
		}
    }
    
    public ResultData recognize(byte[] nv21, int width, int height)
	{
        Result aScanResult = new Result();
		long t1= System.currentTimeMillis();
        // Same flow as recognizeSelect, but the input is a raw NV21 frame of the given width and
        // height, not a file path.
        int ret = BankCardScan.RecognizeCardPreview(nv21, width, height, aScanResult);
        long t2= System.currentTimeMillis();
        if(ret > 0 || BankCardScan.RECOGNIZE_SPECIAL_CARDS_FOUR_LINE_CARD_NUMBER == ret) {
            ResultData aResultData = new ResultData(aScanResult.getCardNumber(), 
                    aScanResult.getCardType(), aScanResult.getCardValidThru(), 
                    aScanResult.getCardHoldername(), aScanResult.getBankCardType(), aScanResult.cardInsId);
            aResultData.setRegtimeString(""+(t2-t1));
            
            aResultData.setCardInsName(aScanResult.cardInsName);
            aResultData.rotateAngle = aScanResult.rotateAngle;
            aResultData.cardNumPos = aScanResult.getCardNumberOriginalPos();
            return aResultData;
        }
        else { 
        	// Only the preview path logs the failing status.
        	Log.d("code:", ret+"");
        	return new ResultData(ret);
		}
    }

    public Bitmap ProcessImage(byte[] nv21, int width, int height, int[] pos, int rotateAngle)
    {
        // Public preview entry point; it always asks for the RGB_565 copy.
        return processPreviewImage(nv21, width, height, pos, rotateAngle, true);
    }


    public Bitmap ProcessImageSelect(String filepath, int[] points, int rotateAngle)
    {
        Result presult = new Result();
        presult.rotateAngle = rotateAngle;
        // The native call fills newWidth, newHeight and processedImage in presult. A negative
        // return means failure and yields null.
        int dstwidth = BankCardScan.ProcessImagePreviewSelect(filepath, points, presult);
        if (dstwidth >= 0)
        {
            Bitmap bmp = Bitmap.createBitmap(presult.newWidth, presult.newHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer byteBuffer = ByteBuffer.wrap(presult.processedImage);
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx " + presult.newWidth+ " " +presult.newHeight + "  " +presult.processedImage.length);
            // copyPixelsFromBuffer reads newWidth * newHeight * 4 bytes for ARGB_8888, so
            // processedImage must hold at least that many bytes, e.g. 400 x 250 needs 400000.
            bmp.copyPixelsFromBuffer(byteBuffer);

            Bitmap bmp_rgb565 = Bitmap.createBitmap(presult.newWidth, presult.newHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp_rgb565);
            // Drawing through a Canvas converts the ARGB pixels to RGB_565, halving the memory.
            // The ARGB bitmap is recycled at once because only the copy is returned.
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp.recycle();
            return bmp_rgb565;
        }
        return null;
    }
    
    protected static Bitmap processPreviewImage(byte[] nv21, int width, int height, int[] pos, int rotateAngle, boolean rgb565)
    {
        Result presult = new Result();
        // rotateAngle is passed into the native call through the Result object, not as a separate
        // argument.
        presult.rotateAngle = rotateAngle;
        int dstwidth = BankCardScan.ProcessImagePreview(nv21, width, height, pos, presult);
        if (dstwidth >= 0)
        {
            Bitmap bmp = Bitmap.createBitmap(presult.newWidth, presult.newHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer byteBuffer = ByteBuffer.wrap(presult.processedImage);
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx " + presult.newWidth+ " " +presult.newHeight + "  " +presult.processedImage.length);
            bmp.copyPixelsFromBuffer(byteBuffer);
            // With rgb565 false the ARGB_8888 bitmap is returned as is and is not recycled.
            if (rgb565){
                Bitmap bmp_rgb565 = Bitmap.createBitmap(presult.newWidth, presult.newHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bmp_rgb565);
                canvas.drawBitmap(bmp, 0, 0, null);
                bmp.recycle();
                return bmp_rgb565;
            }
            return bmp;
        }
        return null;
    }

    public static String[] GetInstitution(String number){
    	// Passes the card number straight to the native institution lookup and returns its array
    	// unchanged.
    	return BankCardScan.GetInstNameCn(number);
    }
    
    /**
     * 释放识别引擎占用资源
     */
    public void release(){
    	// Frees the memory held by the native scanner.
    	BankCardScan.ReleaseMemory();
    }
    
    /**
     * cp model file to file dir
     * @param context
     *            application context
     */
    final String[] copyModelFiles(Context context) {
        // Both names are asset file names and are also used as file names in the app's files
        // directory. Each result slot matches the position of its name here.
        String[] modelfiles = new String[] { "DB1.dat", "DB2.dat" };
        String[] modelpaths = new String[modelfiles.length];
        int count = 0;
        for (String modelfile : modelfiles) {
            // The slot is reserved before anything can throw, so a failing asset still leaves its
            // index aligned with modelfiles.
            int slot = count++;
            AssetManager assets = context.getResources().getAssets();
            try (InputStream assetsfile = assets.open(modelfile)) {
                // The asset stream's available() is taken as the asset's full length and compared
                // against the length of the copy on disk.
                int totallen = assetsfile.available();

                byte[] temp = new byte[1024];
                int len = 0;

                File outfile = context.getFileStreamPath(modelfile);

                long outlen = outfile.length();

                // The path is recorded before any copy, and cleared again if the copy fails. If
                // assets.open throws, the slot stays null.
                modelpaths[slot] = outfile.getAbsolutePath();
                if (outfile.exists()) {
                    // An existing copy of the same length is kept as is, and its path stays
                    // recorded. A length mismatch overwrites the file.
                    if (totallen == outlen) {
                        continue;
                    }
                }
                try (FileOutputStream myOutput = new FileOutputStream(outfile)) {
                    // Copies in 1024-byte chunks until read returns -1.
                    while ((len = assetsfile.read(temp)) != -1) {
                        myOutput.write(temp, 0, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                modelpaths[slot] = null;
            }
        }
        return modelpaths;
    }

    /**
     * Serializable holder for one recognition outcome. code is 1 for a success built from card
     * fields, or the native status for a failure.
     */
    public static class ResultData implements Serializable {
        private String cardNumber;
        private int cardType;
        private String cardValidThru;
        private String cardHolderName;
        private int bankCardType;
        private int code;
        private int rotateAngle;
        private String regtimeString;
        /**
         * Card-number position from the native result, copied over only on success.
         */
        private int [] cardNumPos;
        
        public String cardInsId;
        public String cardInsName;
        
        public String oriImagePath;
        public String trimImagePath;
        public String bankShotsPath;

		public String getOriImagePath() {
			return oriImagePath;
		}

		public void setOriImagePath(String oriImagePath) {
			this.oriImagePath = oriImagePath;
		}
		public String getTrimImagePath() {
			return trimImagePath;
		}

		public void setTrimImagePath(String trimImagePath) {
			this.trimImagePath = trimImagePath;
		}
    	public String getBankShotsPath() {
			return bankShotsPath;
		}

		public void setBankShotsPath(String bankShotsPath) {
			this.bankShotsPath = bankShotsPath;
		}

		public ResultData(String cardNumber, int cardType, String cardValidThru, String cardHolderName, int bankCardType, String insId)
        {
            this.cardHolderName = cardHolderName;
            this.cardType = cardType;
            this.cardNumber = cardNumber;
            this.cardValidThru = cardValidThru;
            // The success constructor sets code to 1 whatever positive status the native call
            // returned.
            this.code = 1;
            this.cardInsId = insId;
            this.bankCardType = bankCardType;
        }
        
        public String getRegtimeString() {
        	return regtimeString;
        }
        public void setRegtimeString(String regtimeString) {
        	this.regtimeString = regtimeString;
        }
        
        public int getRotateAngle() {
        	return this.rotateAngle;
        }
        public int [] getCardNumPos() {
        	return this.cardNumPos;
        }
        public ResultData(int code) {
        	this.code = code;
        }
        /**
         * 获取银行卡号码
         */
        public String getCardNumber()
        {
            return this.cardNumber;
        }

        public String getCardHolderName()
        {
            return this.cardHolderName;
        }

        public String getCardValidThru()
        {
            return this.cardValidThru;
        }

        public int getCardType()
        {
            return this.cardType;
        }

        /**
         * Returns the same field as getCardType.
         */
        public int getCreditCardType()
        {
            return this.cardType;
        }

        public int getBankCardType()
        {
            return this.bankCardType;
        }
        @Override
        public String toString()
        {
            // Type, number, holder and expiry, one per line. A field that was never set prints as
            // "null".
            return cardType + "\n" + cardNumber + "\n" + cardHolderName + "\n" + cardValidThru;
        }
        public String getCardInsName() {
        	return this.cardInsName;
        }
        public String getCardInsId() {
        	return this.cardInsId;
        }
        /**
         * Package-private, so only code in this package can set the institution name; callers
         * elsewhere can still write the public field directly.
         */
        final void setCardInsName(String insname) {
        	this.cardInsName = insname;
        }
        
        public int getCode() {
        	return this.code;
        }

     }
}
