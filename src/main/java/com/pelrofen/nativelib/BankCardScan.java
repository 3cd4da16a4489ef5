package com.pelrofen.nativelib;

import android.content.Context;
import android.graphics.Rect;

import java.util.Arrays;

public class BankCardScan {

	static {
		// Runs once when the class is first loaded, before any native method here can be called.
		// If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("BankCardScanSDK");
	}

	// 信用卡或借记卡类型
	public static final int CCR_TYPE_UNKNOWN     = 0; // 未知类型
	public static final int CCR_TYPE_CREDIT_CARD = 1; // 普通信用卡
	public static final int CCR_TYPE_DEBIT_CARD  = 2; // 普通借记卡
	public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3; // 准贷记卡

	//卡种
	public static final int CCR_CARD_TYPE_UNKNOWN = 0; // 未知卡种
	public static final int CCR_CARD_TYPE_VISA = 4; // VISA
	public static final int CCR_CARD_TYPE_MASTER = 5; // MASTER
	public static final int CCR_CARD_TYPE_MAESTRO = 6; // MAESTRO
	public static final int CCR_CARD_TYPE_AMEX = 7; // AMEX
	public static final int CCR_CARD_TYPE_DINERS = 8; // DINERS
	public static final int CCR_CARD_TYPE_DISCOVER = 9; // DISCOVER
	public static final int CCR_CARD_TYPE_JCB = 10; // JCB
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11; // 中国银联

	// 识别错误码说明
	public static final int RECOGNIZE_SPECIAL_CARDS_FOUR_LINE_CARD_NUMBER = -8; //特殊卡片(识别的连续4行卡号)
	public static final int ERROR_PRINTED_CARD_NOT_SUPPORT = -7; //暂不支持压印卡
	
	/**
	 * 初始化引擎
	 * 成功返回0，否则返回其它错误码
	 * 
	 * @param ctx
	 *          : 系统UI环境
	 * @param modeldir
	 *          : 识别模型文件所在路径
	 * @param licenseName
	 *          : 识别授权文件名称
	 * @param licenseKey
	 *          : 识别授权company key
	 */
	public static native int InitEngine(Context ctx, String modeldir, String licenseName, String licenseKey);

	/**
	 * 返回SDK版本号
	 */
	public static native String GetVersion();

	/**
	 * 预览图片检测卡片位置
	 * 
	 * @param previewData
	 *   : 预览图片的 YUV 或 RGB 数据
	 * @param width
	 * @param height
	 * @param bounds
	 *   : 返回的量化坐标，int 数组长度至少为 8
	 *          x1, y1, x2, y2, x3, y3, x4, y4
	 */
	@Deprecated
	public  static int DetectCard(byte[] previewData, int width, int height, int[] bounds) {
		// Passes -1 for all four position limits and forwards the caller's bounds array, which
		// must hold at least 8 ints.
		return  DetectCard(previewData,width,height,-1,-1,-1,-1,bounds);
	}

	/**
	 * 预览图片检测卡片位置
	 *
	 * @param previewData
	 *   : 预览图片的 YUV 或 RGB 数据
	 * @param width
	 * @param height
	* @param max_left 只识别该坐标以左的卡片/压纹
	* @param max_top 只识别该坐标以上的卡片/压纹
	* @param max_right 只识别该坐标以右的卡片/压纹
	* @param max_bottom 只识别该坐标以下的卡片/压纹
	 * @param bounds
	 *   : 返回的量化坐标，int 数组长度至少为 8
	 *          x1, y1, x2, y2, x3, y3, x4, y4
	 */
	public static native int DetectCard(byte[] previewData, int width, int height, int max_left, int max_top, int max_right, int max_bottom, int[] bounds);

	/**
	 * 识别预览图片
	 * @param previewData
	 *   : 图片 YUV 或 RGB 数据
	 * @param width
	 * @param height
	 *
	 * @param result
	 *   : 识别结果信息
	 */
	public static native int RecognizeCardPreview(byte[] previewData, int width,
			int height, Result result);

	/**
	 * 识别拍照图片
	 * @param imageData 图片数据
	 * @param width
	 * @param height
	 * @param result 识别结果信息
	 */
	public static native int RecognizeCard(byte[] imageData, int width, int height, Result result);
	
	/**
	 * 图像方向调整，返回调整方向处理后的图像
	 * 
	 * @param yuvData
	 *   : YUV_NV12 格式数据
	 * @param width
	 * @param height
	 * @param bounds
	 *   : 图片中卡片位置，int 数组长度至少为 8，x1, y1, x2, y2, x3, y3, x4, y4
	 * @param result
	 *   : 返回的图片信息
	 */
	public static native int ProcessImagePreview(byte[] yuvData, int width,
			int height, int[] bounds, Result result);

	/**
	 * 图像裁剪和方向调整处理，返回调整方向裁剪后的图像
	 * 
	 * @param imageData
	 *   : 图片数据
	 * @param width
	 * @param height
	 * @param result
	 *   : 返回的图片信息
	 */
	public static native int ProcessImage(byte[] imageData, int width, int height, Result result);

    /**
     *
     * @param instCode 银行机构代码
     * @return 银行机构中文和英文名
     */
	public static native String[] GetInstNameCn(String instCode);

	/**
	 * 识别图片文件，points 为卡片区域（可为 null）
	 */
	public static native int RecognizeCardSelect(String filepath, Result result, int[] points);

	/**
	 * 从图片文件中裁剪卡片区域并调整方向，返回处理后的图像
	 */
	public static native int ProcessImagePreviewSelect(String filepath, int[] points, Result result);

    /**
     * 释放识别时所用的内存,调用了ProcessImagePreview后调用此函数
     */
    public static native int ReleaseMemory();
	/**
	 * 信用卡识别结果
	 */
	public static class Result {
		public static final int MAX_LINE_IN_CARD = 32; // 证件最大行数
		public static final int MAX_CHAR_IN_LINE_CARD = 240; // 证件每行最大字符数

		/**
		 * Every array is allocated up front at a fixed size so the native side can fill it in
		 * place, which caps a result at 32 lines. linePos holds 4 ints per line (32 * 4 = 128) and
		 * lineOriginalPos 8 per line (32 * 8 = 256).
		 */
		public Result() {
			lineType = new int[MAX_LINE_IN_CARD]; // 每行类型
			lineTypeStr = new String[MAX_LINE_IN_CARD]; // 每行类型
			lineText = new String[MAX_LINE_IN_CARD]; // 每行文本
			textMark = new byte[MAX_LINE_IN_CARD]; // 每行标识
			linePos = new int[MAX_LINE_IN_CARD * 4]; // 每行坐标
			lineOriginalPos = new int[MAX_LINE_IN_CARD * 8]; // 每行原始图片坐标
			successFlag = new int[MAX_LINE_IN_CARD * 8];
		}
		
		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			res.append("Result [type=");
			res.append(type);
			res.append(", cardType=");
			res.append(cardType);
			res.append(", linesNum=");
			res.append(linesNum);
			res.append(", lineType=");
			res.append(Arrays.toString(lineType));
			res.append(", lineTypeStr=");
			res.append(Arrays.toString(lineTypeStr));
			res.append(", lineText=");
			res.append(Arrays.toString(lineText));
			res.append(", linePos=");
			res.append(Arrays.toString(linePos));
			res.append("]");
			return res.toString();
		}

        /**
         * Scans all MAX_LINE_IN_CARD slots, not just the first linesNum, and the first matching
         * line wins; returns null if none matches. linePos stores width and height, so right and
         * bottom are sums: x=10, y=20, w=100, h=30 gives Rect(10, 20, 110, 50).
         */
        public Rect getCardNumberPos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_NUMBER) {
                    return new Rect(linePos[i*4], linePos[i*4+1], linePos[i*4]+linePos[i*4+2], linePos[i*4+1]+linePos[i*4+3]);
                }
            }
            return null;
        }
        /**
         * Same first-match lookup as getCardNumberPos, and it uses the same line, so the text and
         * the Rect always describe one line.
         */
        public String getCardNumber() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_NUMBER) {
                    return lineText[i];
                }
            }
            return null;
        }
		//卡类型
		public int getBankCardType() {
			return bankCardType;
		}

        /**
         * Looks up the valid-thru line by the same first-match, null-if-absent rule as
         * getCardNumber.
         */
        public String getCardValidThru() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_VALID_THRU) {
                    return lineText[i];
                }
            }
            return null;
        }

        public Rect getCardValidThruPos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_VALID_THRU) {
                    return new Rect(linePos[i*4], linePos[i*4+1], linePos[i*4]+linePos[i*4+2], linePos[i*4+1]+linePos[i*4+3]);
                }
            }
            return null;
        }

        public String getCardHoldername() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_HOLDER_NAME) {
                    return lineText[i];
                }
            }
            return null;
        }

        public Rect getCardHoldernamePos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_HOLDER_NAME) {
                    return new Rect(linePos[i*4], linePos[i*4+1], linePos[i*4]+linePos[i*4+2], linePos[i*4+1]+linePos[i*4+3]);
                }
            }
            return null;
        }

        /**
         * Copies this line's 8 corner values into a new array, so rotate180 reorders only the copy
         * and lineOriginalPos itself is never changed. Returns null when no line has this type.
         */
        public int[] getCardNumberOriginalPos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_NUMBER) {
                    int[] tmp = new int[8];
                    for (int j = 0; j < 8; ++j) {
                        tmp[j] = lineOriginalPos[i*8+j];
                    }
                    rotate180(tmp);
                    return tmp;
                }
            }
            return null;
        }
        public int[] getCardValidThruOriginalPos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_VALID_THRU) {
                    int[] tmp = new int[8];
                    for (int j = 0; j < 8; ++j) {
                        tmp[j] = lineOriginalPos[i*8+j];
                    }
                    rotate180(tmp);
                    return tmp;
                }
            }
            return null;
        }
        public int[] getCardHoldernameOriginalPos() {
            for (int i = 0; i < lineType.length; i++) {
                if (lineType[i] ==  ITEM_CREDITCARD_HOLDER_NAME) {
                    int[] tmp = new int[8];
                    for (int j = 0; j < 8; ++j) {
                        tmp[j] = lineOriginalPos[i*8+j];
                    }
                    rotate180(tmp);
                    return tmp;
                }
            }
            return null;
        }

        /**
         * Works in place on an 8-int corner array (x1, y1 … x4, y4) and changes it only when
         * rotateAngle is exactly 180; any other angle leaves it as is. Point 1 trades places with
         * point 3, and point 2 with point 4, so the order starts from the opposite corner:
         * (0,0),(10,0),(10,5),(0,5) becomes (10,5),(0,5),(0,0),(10,0).
         */
        void rotate180(int[] tmp) {
            // 旋转180度时交换对角的点
            if (rotateAngle == 180) {
                int x = tmp[0];
                int y = tmp[1];
                tmp[0] = tmp[4];
                tmp[1] = tmp[5];
                tmp[4] = x;
                tmp[5] = y;
                x = tmp[2];
                y = tmp[3];
                tmp[2] = tmp[6];
                tmp[3] = tmp[7];
                tmp[6] = x;
                tmp[7] = y;
            }
        }

		/**
		 * Returns the same field as the deprecated getCardType, so the two always agree.
		 */
		public int getCreditCardType() {
		    return type;
        }

		@Deprecated
		public int getCardType() {
			return type;
		}

		public String cardInsId;//发卡机构编号

		public String cardInsName;//发卡机构名

		//建议使用getBankCardType()方法获取卡种
		public String cardType; // 卡种

        public int   type;       // 卡类型
        public int    bankCardType;     // 卡种
        public int 	linesNum; // 识别到的文字行数
        public int[]	lineType; // 每行类型，参考下面的定义
        public String[]  lineTypeStr; // 每行类型
        public String[]  lineText; // 每行文本
        public byte[] textMark; 
        public int[]    linePos;  // 每行的位置，每相邻4个组成一个区域（x，y，width，height）
        public int[]    lineOriginalPos;
        public int rotateAngle;
        // Warning: 以下数据并不是返回所有识别结果时都存在，请先判断是否为null
        public byte[]   processedImage; // 图像裁剪、纠偏处理之后的图像数据
        public int      newWidth;
        public int      newHeight;
        public int[] successFlag;
		
		/**
		 * The getters match these codes against lineType entries. A fresh lineType is all 0, which
		 * matches none of 40, 41 or 42, so unfilled slots are never picked.
		 */
		final int ITEM_EXPIRE_DATA = 8;
		final int ITEM_CREDITCARD_NUMBER = 40;
		final int ITEM_CREDITCARD_VALID_THRU = 41;
		final int ITEM_CREDITCARD_HOLDER_NAME = 42;
	}
}
