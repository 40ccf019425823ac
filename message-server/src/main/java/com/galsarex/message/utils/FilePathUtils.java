/*
 * Extracts the extension and the file name from a URL or path string, cutting off query
 * parameters.
 */
package com.galsarex.message.utils;

public class FilePathUtils {

    public static void main(String[] args) {
        System.out.println(getFileNameSuffix("abc/xx.jpg?s=1"));
        System.out.println(getFileName("abc/xx.jpg?s=1"));
    }


    public static String getFileNameSuffix(String url){
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }
        // The suffix keeps its leading dot: for abc/xx.jpg?s=1 it is .jpg?s=1, which is trimmed to
        // .jpg below.
        String suffix = url.substring(dotIndex);
        // 地址没有文件名后缀处理
        if (suffix.contains("/") && !(suffix.contains("?") || suffix.contains("&"))) {
            return "";
        }
        // 处理参数
        if (suffix.contains("?")) {
            suffix = suffix.substring(0,suffix.indexOf("?"));
        }
        if (suffix.contains("&")) {
            suffix = suffix.substring(0,suffix.indexOf("&"));
        }
        // 点号只出现在主机名或目录中
        if (suffix.contains("/")) {
            return "";
        }
        return suffix;
    }

    public static String getFileName(String url){
        // With no slash, lastIndexOf returns -1 and the whole string is kept; only a question mark
        // cuts the name, not an ampersand.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (fileName.contains("?")) {
            fileName = fileName.substring(0,fileName.indexOf("?"));
        }
        return fileName;
    }

}
