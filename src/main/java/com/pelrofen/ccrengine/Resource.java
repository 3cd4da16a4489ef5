/*
 * Gives the text that the scan screens show when the camera can't be opened.
 */
package com.pelrofen.ccrengine;

/**
 * Texts that the scan screens show.
 */
public class Resource {

    /**
     * 摄像头无法打开时显示的提示
     */
    public static String getCameraErrorString() {
        return "无法打开摄像头，请检查相机权限或是否被其他应用占用";
    }
}
