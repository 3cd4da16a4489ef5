/*
 * Two static helpers: deleteAll removes a directory tree depth-first, and commentMsg turns a
 * status code from CCREngine.init into a Chinese message.
 */
package com.pelrofen.ccrengine;

import java.io.File;

public class CommonUtil {
    public static void deleteAll(File file) {
        // list() returns null for anything that is not a readable directory, so the method stops
        // here for those.
        if (file == null || file.list() == null) {
            return;
        }
        if (file.isFile() || file.list().length == 0) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i]);
                // For a plain file the recursive call returns at the first check, so this delete
                // is the call that removes it; a subdirectory is already gone by this point.
                files[i].delete();
            }
            if (file.exists()) {
                file.delete();
            }
        }
    }
    
    /**
     * Returns null for any code that has no case, so callers must handle a null message.
     */
    public static String commentMsg(int id){
        String msg = null;
        switch (id) {
            case CCREngine.AUTH_SUCCESS:
                msg="初始化成功";
                break;
            case CCREngine.ERROR_PACKAGENAME:
                msg="包名有误";
                break;
            case CCREngine.ERROR_APP_KEY:
                msg="AppKEY错误";
                break;
            case CCREngine.ERROR_EXPIRED:
                msg="超过时间限制";
                break;
            case CCREngine.ERROR_SIGNATURE:
                msg="签名有误";
                break;
            case CCREngine.ERROR_INNER:
                msg="其他错误";
                break;
            case CCREngine.SERVER_ERROR:
                msg="服务器错误";
                break;
            case CCREngine.INTERNET_ERROR:
                msg="网络错误";
                break;
            case CCREngine.ERROR_APP:
                msg="包名/签名错误";
                break;   
            case CCREngine.ERROR_DEVICE_NUM_LIMITED:
                msg="达到设备限制";
                break;                
            // The negative codes reuse existing texts: -3 maps to the same message as 103, -2 to
            // 101 and -1 to 102.
            case -3:
                msg="超过时间限制";
                break;
            case -2:
                msg="包名有误";
                break;
            case -1:
                msg="AppKEY错误";
                break;
            default:
                break;
        }

        return msg;
    }
}
