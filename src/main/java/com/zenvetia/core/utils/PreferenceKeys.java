/*
 * Holds preference key strings as public static fields; they are not final, so assigning one
 * changes the key seen by every later reader.
 */
package com.zenvetia.core.utils;

public class PreferenceKeys {
    public static  String lastRequestTime       = "last_request_time"; // 最后一次请求时间
    public static  String hasNicknameLog        = "hasNicknameLog";
    public static  String hasPackage            = "hasPackage";
    public static  String isVip                 = "isVip";
    public static  String isTeacher             = "isTeacher";
    public static  String watchedAdvisors       = "watchedAdvisors";
    public static  String trafficAndDialogShowed = "trafficAndDialogShowed";
}
