/*
 * Wraps the native BankCardScan calls in a card-scanning engine that works on raw preview frames.
 * init hands the app key to the superclass and returns its status code. detectBorder locates the
 * card in a frame, and recognize reads the card's data into a Serializable ResultData that can
 * travel in an Intent. ProcessImage crops a frame to a given quadrilateral and returns it as a
 * Bitmap. release frees the native memory, and copyFile is the superclass hook that stages two
 * asset databases into app-private storage and returns their paths.
 */
package com.pelrofen.ccrengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelrofen.nativelib.BankCardScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class CCREngine extends AppkeySDK {
	private static final String TAG = "CCREngine";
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
    String mSecret;
    String pkg;
    String signature;
    String appKey;
    SharedPreferences mStorage;
    
    /**
     * Holds the outcome of one recognition. The six-argument constructor always sets code to 1 to
     * mark success. The int constructor only stores the native failure code and leaves every card
     * field null or zero. The position and angle setters are private and setCardInsName is
     * package-level, so only the enclosing engine fills those fields.
     */
    public static class ResultData implements Serializable {
		public int[] getCardNumPos() {
			return cardNumRect;
		}

		private void setCardNumPos(int[] rect) {
			this.cardNumRect = rect;
		}

		public int getRotateAngle() {
			return rotateAngle;
		}

		private void setRotateAngle(int rotateAngle) {
			this.rotateAngle = rotateAngle;
		}

		public String getRegtimeString() {
			return regtimeString;
		}

		public void setRegtimeString(String regtimeString) {
			this.regtimeString = regtimeString;
		}

		int rotateAngle;
		String regtimeString;
		int[] cardNumRect;
		public ResultData(String cardNumber, int cardType,
				String cardValidThru, String cardHoldername,
				int bankCardType, String cardInsId) {
			this.cardHoldername = cardHoldername;
			this.cardType = cardType;
			this.cardNumber = cardNumber;
			this.cardValidThru = cardValidThru;
			// A fixed code of 1 lets callers tell a filled result from a failure with a simple
			// getCode() > 0 check, even when the native code that produced it was not positive.
			code = 1;
			this.cardInsId = cardInsId;
			this.bankCardTpe = bankCardType;
		}

		public ResultData(int code) {
			this.code = code;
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

		@Deprecated
		public int getCardType() {
			return cardType;
		}
		
		/**
		 * Returns the same cardType field as the deprecated getCardType. getBankCardType reads a
		 * separate field.
		 */
		public int getCreditCardType() {
			return cardType;
		}
		
		public int getBankCardType() {
			return bankCardTpe;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(cardType).append("\n")
					.append(cardNumber).append("\n").append(cardHoldername)
					.append("\n").append(cardValidThru).toString();
		}

		int code;
		int bankCardTpe;
		String cardNumber;
		int cardType;
		String cardHoldername;
		String cardValidThru;
		public String cardInsName;
		public String getCardInsName() {
			return cardInsName;
		}

		public String getCardInsId() {
			return cardInsId;
		}

		public String cardInsId;
		
		void setCardInsName(String cardInsName) {
			this.cardInsName = cardInsName;
		}

		public int getCode() {
			return code;
		}
	}

	final String PREFERENCE_NAME = "CCREngnie";
	String sClientId;
	int type_of_report = 0;
	String sVendorId = "ExampleVendor";
	final String KEY_AUTHINFO = "AUTHINFO";

	/**
	 * Returns the superclass status unchanged. ISCardScanActivity treats any value other than 0 as
	 * a failure.
	 */
	public int init(Context context, String appKey) {
		int code = super.initIDCardScan(context, appKey);
		return code;
	}

	/**
	 * The native call writes eight ints into edge. They are exposed only when the return code is
	 * positive, so a zero or negative code gives null and callers must check for it.
	 */
	public int[] detectBorder(byte[] preview, int width, int height, int left, int top, int right, int bottom) {
		int[] edge = new int[8];
		int code = BankCardScan.DetectCard(preview, width, height, left, top, right, bottom, edge);
		int[] ret = null;
		if (code > 0)
			ret = edge;
		return ret;
	}

	/**
	 * Only the native call is timed. The elapsed milliseconds are stored as text in regtimeString.
	 * The four-line card-number code counts as success even though it is not positive, so that
	 * case also produces a code-1 result. Any other non-positive code becomes a failure ResultData
	 * that carries the code.
	 */
	public ResultData recognize(byte[] preview, int width, int height) {
		BankCardScan.Result result = new BankCardScan.Result();
		long time = System.currentTimeMillis();
		
		int code = BankCardScan.RecognizeCardPreview(preview, width, height, result);
		
		long time2 = System.currentTimeMillis();
		
		if (code > 0 || code == BankCardScan.RECOGNIZE_SPECIAL_CARDS_FOUR_LINE_CARD_NUMBER) {
			ResultData ret = new ResultData(result.getCardNumber(), result.getCardType(), 
						result.getCardValidThru(), result.getCardHoldername(), result.getBankCardType(), result.cardInsId);
			ret.setRegtimeString(""+(time2-time));
			ret.setCardInsName(result.cardInsName);
			ret.setRotateAngle(result.rotateAngle);
			ret.setCardNumPos(result.getCardNumberOriginalPos());
			return ret;
		}
		return new ResultData(code);
	}

	/**
	 * The public entry point always asks for the smaller RGB_565 copy.
	 */
	public Bitmap ProcessImage(byte[] preview, int width, int height, int[] border, int rotation) {
		return ProcessImage(preview, width, height, border, rotation, true);
	}
	
	/**
	 * The rotation goes in through the Result's rotateAngle before the native call. On a
	 * non-negative return, processedImage is copied into an ARGB_8888 bitmap of newWidth by
	 * newHeight. That copy needs 4 bytes per pixel, so 600x400 needs 960000 bytes. With small set,
	 * the image is redrawn onto an RGB_565 bitmap of the same size at 2 bytes per pixel, and the
	 * ARGB one is recycled. A negative return yields null.
	 */
	protected Bitmap ProcessImage(byte[] preview, int width, int height, int[] border, int rotation, boolean small) {
		BankCardScan.Result result = new BankCardScan.Result();
		result.rotateAngle = rotation;
		int ret = BankCardScan.ProcessImagePreview(preview, width, height, border, result);
		if (ret >= 0) {
			Bitmap bmp = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(result.processedImage);
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx "+result.newWidth+" "+result.newHeight+"  "+result.processedImage.length);
			bmp.copyPixelsFromBuffer(buf);
			if (small) {
				Bitmap tmp = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(tmp);
				c.drawBitmap(bmp, 0, 0, null);
				bmp.recycle();
				return tmp;
			} else {
				return bmp;
			}
		}
		return null;
	}

	public static String[] GetInstitution(final String cardNumber) {
		return BankCardScan.GetInstNameCn(cardNumber);
	}
	
	public void release() {
		BankCardScan.ReleaseMemory();
	}

	/**
	 * Each asset's path is recorded before copying, so a path is still returned if the copy fails
	 * partway. A file is rewritten only when it is missing or its length differs from the stream's
	 * available() count, which avoids copying on every call. If opening an asset throws, its slot
	 * stays null and the loop moves on to the next asset.
	 */
	@Override
	String[] copyFile(Context context) {
		String srcDbNames[] = {"DB1.dat", "DB2.dat"};
		String[] ret = new String[2];
		int index = 0;
		for (String f : srcDbNames) {
			try (InputStream is = context.getResources().getAssets().open(f)) {
				long size_new = is.available();
				byte[] buf = new byte[1024];
				int size;
				File file = context.getFileStreamPath(f);
				long size_old = file.length();
				ret[index++] = file.getAbsolutePath();
				if (!file.exists() || size_new != size_old) {
					try (FileOutputStream fos = new FileOutputStream(file)) {
						while ((size = is.read(buf)) != -1) {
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
}
