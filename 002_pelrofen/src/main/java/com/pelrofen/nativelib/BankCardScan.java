package com.pelrofen.nativelib;

import android.content.Context;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * <p>
 * 信用卡扫描 SDK <br>
 * 扫描银行卡，获取银行卡卡号、有效期、持卡人姓名 等信息 <br>
 * 可以选择使用或不使用相机预览切边
 * </p>
 */
public class BankCardScan {

	// 卡种
	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	public static final int CCR_CARD_TYPE_VISA = 4;
	public static final int CCR_CARD_TYPE_MASTER = 5;
	public static final int CCR_CARD_TYPE_MAESTRO = 6;
	public static final int CCR_CARD_TYPE_AMEX = 7;
	public static final int CCR_CARD_TYPE_DINERS = 8;
	public static final int CCR_CARD_TYPE_DISCOVER = 9;
	public static final int CCR_CARD_TYPE_JCB = 10;
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;
	// 识别卡的类型
	public static final int CCR_TYPE_UNKNOWN = 0; // 未知类型
	public static final int CCR_TYPE_CREDIT_CARD = 1; // 信用卡
	public static final int CCR_TYPE_DEBIT_CARD = 2; // 借记卡
	public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3; // 准贷记卡

	// 加载动态库
	static {
		// The native library is loaded once, when the class is first used. If it cannot be found,
		// loading this class fails and none of the native methods can be called.
		System.loadLibrary("BankCardScanSDK");
	}

	/**
	 * 初始化引擎
	 * 
	 * @param context
	 *            上下文对象
	 * @param modelPath
	 *            模型的路径，内部保存模型数据的文件夹的绝对路径
	 * @param correctURL
	 *            信息校正服务器的地址
	 * @param langPrex
	 *            信息校正能够识别的语言关键字
	 * 
	 * @return 引擎返回的结果码
	 */
	public static native int InitEngine(Context context, String modelPath,
			String correctURL, String langPrex);

	/**
	 * 获取当前的SDK版本<br>
	 * 
	 * @return SDK版本字符串
	 */
	public static native String GetVersion();

	/**
	 * 查找信用卡区域，不使用感兴趣区域
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param pointImage
	 *            一维坐标数组，用于接收图像的四个端点
	 * @return 引擎返回的结果码
	 */
	public static int DetectCard(byte[] imageData, int width, int height,
			int[] pointImage) {
		// Passing -1 for all four rectangle bounds tells the engine to search the whole image
		// instead of a region of interest.
		return DetectCard(imageData, width, height, -1, -1, -1, -1, pointImage);
	}

	/**
	 * 查找信用卡区域
	 * <p>
	 * 每两个int值表示一个坐标点. 如果已知信用卡在图像的大概位置, 可以限制一个大致感兴趣区域
	 * </P>
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param rectLeft
	 *            感兴趣区域的左边坐标, 如果为-1表示不使用感兴趣区域
	 * @param rectTop
	 *            感兴趣区域的上方坐标, 如果为-1表示不使用感兴趣区域
	 * @param rectRight
	 *            感兴趣区域的右边坐标, 如果为-1表示不使用感兴趣区域
	 * @param rectBottom
	 *            感兴趣区域的下方坐标, 如果为-1表示不使用感兴趣区域
	 * @param pointImage
	 *            用于接收信用卡区域轮廓的点
	 * @return 引擎返回的结果码
	 */
	public static native int DetectCard(byte[] imageData, int width,
			int height, int rectLeft, int rectTop, int rectRight,
			int rectBottom, int[] pointImage);

	/**
	 * 使用快速处理，处理并识别信用卡图像。<br>
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param result
	 *            识别结果对象
	 * @return 引擎返回的结果码
	 */
	public static native int RecognizeCardPreview(byte[] imageData, int width,
			int height, Result result);

	/**
	 * 处理并识别信用卡图像。<br>
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param result
	 *            识别结果对象
	 * @return 引擎返回的结果码
	 */
	public static native int RecognizeCard(byte[] imageData, int width,
			int height, Result result);

	/**
	 * 使用相机预览中检测到的区域处理并识别信用卡图像。<br>
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param rectImage
	 *            一维坐标数组
	 * @param result
	 *            识别结果对象
	 * @return 引擎返回的结果码
	 */
	public static native int ProcessImagePreview(byte[] imageData, int width,
			int height, int[] rectImage, Result result);

	/**
	 * 处理并识别信用卡图像。 <br>
	 * 
	 * @param imageData
	 *            图像数据数组
	 * @param width
	 *            图像的宽度
	 * @param height
	 *            图像的高度
	 * @param result
	 *            扫描结果对象
	 * @return 引擎返回的结果码
	 */
	public static native int ProcessImage(byte[] imageData, int width,
			int height, Result result);

	/**
	 * 获取银行代码的中文名称。<br>
	 * 
	 * @param bankID
	 *            银行代码
	 * @return 名称字符串数组
	 */
	public static native String[] GetInstNameCn(String bankID);

	/**
	 * 释放数据缓存
	 */
	public static native int ReleaseMemory();

	/**
	 * 扫描内容返回结构
	 */
	public static class Result {
		// 一些常量参数定义
		public static final int MAX_LINE_IN_CARD = 32;
		public static final int MAX_CHAR_IN_LINE_CARD = 240;

		public int type; // 信用卡的卡种
		public String cardType; // 卡片卡种
		public String cardInsId;
		public String cardInsName;
		public int bankCardType;

		public int linesNum; // 有效行数
		public int[] lineType = new int[MAX_LINE_IN_CARD]; // 行的内容类型
		public String[] lineTypeStr = new String[MAX_LINE_IN_CARD]; // 行的内容类型字符串
		public String[] lineText = new String[MAX_LINE_IN_CARD]; // 识别出的行的内容
		public byte[] textMark = new byte[MAX_LINE_IN_CARD]; // 识别出的信息是否正确标记
		/**
		 * There are four ints per line here, matching the i << 2 indexing in the position getters.
		 */
		public int[] linePos = new int[4 * MAX_LINE_IN_CARD]; // 识别出的行的位置
		/**
		 * There are eight ints per line here (four x, y vertices), matching the i << 3 indexing in
		 * the OriginalPos getters.
		 */
		public int[] lineOriginalPos = new int[8 * MAX_LINE_IN_CARD]; // 识别出的行在原图中的四个顶点

		public int rotateAngle;
		public byte[] processedImage; // 处理后图像数据数组
		public int newWidth; // 处理后图像的宽度
		public int newHeight; // 处理后图像的高度

		public int[] successFlag = new int[MAX_LINE_IN_CARD * 8];

		final int ITEM_EXPIRE_DATA = 8;// 有效期
		/**
		 * Getters find a line by comparing its lineType entry with these codes, so they must match
		 * the values the engine writes.
		 */
		final int ITEM_CREDITCARD_NUMBER = 40;// 卡号
		final int ITEM_CREDITCARD_VALID_THRU = 41;// 有效期限
		final int ITEM_CREDITCARD_HOLDER_NAME = 42;// 持卡人姓名

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Result [type=");
			builder.append(type);
			builder.append(", cardType=");
			builder.append(cardType);
			builder.append(", linesNum=");
			builder.append(linesNum);
			builder.append(", lineType=");
			builder.append(Arrays.toString(lineType));
			builder.append(", lineTypeStr=");
			builder.append(Arrays.toString(lineTypeStr));
			builder.append(", lineText=");
			builder.append(Arrays.toString(lineText));
			builder.append(", linePos=");
			builder.append(Arrays.toString(linePos));
			builder.append("]");
			return builder.toString();
		}

		public Rect getCardNumberPos() {
			Rect cardNumPos = null;
			// This scans every slot up to MAX_LINE_IN_CARD, not just the first linesNum. The first
			// slot tagged as the card number wins, and null is returned if no slot has that tag.
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_NUMBER) {
					// linePos holds four ints per line (left, top, width, height), so i << 2 picks
					// line i's block, and right and bottom are built as left + width and top +
					// height. For example, values 10, 20, 100, 30 give Rect(10, 20, 110, 50).
					cardNumPos = new Rect(linePos[i << 2], linePos[(i << 2) + 1]
							, linePos[i << 2] + linePos[(i << 2) + 2]
							, linePos[(i << 2) + 1] + linePos[(i << 2) + 3]);
					break;
				}
			}
			return cardNumPos;
		}

		public String getCardNumber() {
			String cardNum = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_NUMBER) {
					cardNum = lineText[i];
					break;
				}
			}
			return cardNum;
		}

		/**
		 * This is one of the CCR_TYPE constants, for example credit or debit, and is separate from
		 * the brand in type.
		 */
		public int getBankCardType() {
			return bankCardType;
		}

		public String getCardValidThru() {
			String validThru = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_VALID_THRU) {
					validThru = lineText[i];
					break;
				}
			}
			return validThru;
		}

		public Rect getCardValidThruPos() {
			Rect validThruPos = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_VALID_THRU) {
					validThruPos = new Rect(linePos[i << 2], linePos[(i << 2) + 1]
							, linePos[i << 2] + linePos[(i << 2) + 2]
							, linePos[(i << 2) + 1] + linePos[(i << 2) + 3]);
					break;
				}
			}
			return validThruPos;
		}

		public String getCardHoldername() {
			String holderName = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_HOLDER_NAME) {
					holderName = lineText[i];
					break;
				}
			}
			return holderName;
		}

		public Rect getCardHoldernamePos() {
			Rect holderNamePos = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_HOLDER_NAME) {
					holderNamePos = new Rect(linePos[i << 2], linePos[(i << 2) + 1]
							, linePos[i << 2] + linePos[(i << 2) + 2]
							, linePos[(i << 2) + 1] + linePos[(i << 2) + 3]);
					break;
				}
			}
			return holderNamePos;
		}

		public int[] getCardNumberOriginalPos() {
			int[] cardNumPos = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_NUMBER) {
					cardNumPos = new int[8];
					for (int j = 0; j < 8; j++) {
						// lineOriginalPos holds eight ints per line, four (x, y) vertices, so i <<
						// 3 is i * 8. The copy goes into a new array so that rotate180 below never
						// changes lineOriginalPos itself.
						cardNumPos[j] = lineOriginalPos[(i << 3) + j];
					}
					rotate180(cardNumPos);
					break;
				}
			}
			return cardNumPos;
		}

		public int[] getCardValidThruOriginalPos() {
			int[] validThruPos = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_VALID_THRU) {
					validThruPos = new int[8];
					for (int j = 0; j < 8; j++) {
						validThruPos[j] = lineOriginalPos[(i << 3) + j];
					}
					rotate180(validThruPos);
					break;
				}
			}
			return validThruPos;
		}

		public int[] getCardHoldernameOriginalPos() {
			int[] holderNamePos = null;
			for (int i = 0; i < lineType.length; i++) {
				if (lineType[i] == ITEM_CREDITCARD_HOLDER_NAME) {
					holderNamePos = new int[8];
					for (int j = 0; j < 8; j++) {
						holderNamePos[j] = lineOriginalPos[(i << 3) + j];
					}
					rotate180(holderNamePos);
					break;
				}
			}
			return holderNamePos;
		}

		// 图像旋转180度时，交换对角的两个顶点
		void rotate180(int[] points) {
			// The vertices are swapped only when the angle is exactly 180; any other angle leaves
			// the array untouched. Swapping ints 0-1 with 4-5 and 2-3 with 6-7 trades vertex 0
			// with vertex 2 and vertex 1 with vertex 3. The array needs at least 8 elements.
			if (rotateAngle == 180) {
				int tmp = points[0];
				points[0] = points[4];
				points[4] = tmp;
				tmp = points[1];
				points[1] = points[5];
				points[5] = tmp;
				tmp = points[2];
				points[2] = points[6];
				points[6] = tmp;
				tmp = points[3];
				points[3] = points[7];
				points[7] = tmp;
			}
		}

		/**
		 * This returns the card brand in type, one of the CCR_CARD_TYPE constants, not
		 * bankCardType.
		 */
		public int getCreditCardType() {
			return type;
		}

		/**
		 * This returns the same field as getCreditCardType.
		 */
		public int getCardType() {
			return type;
		}
	}
}
