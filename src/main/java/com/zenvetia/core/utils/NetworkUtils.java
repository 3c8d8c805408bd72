/*
 * Reports device network facts: the Wi-Fi interface's MAC address, and the active connection as a
 * label and two numeric codes. getNetworkType reads ConnectivityManager and maps mobile subtypes
 * to 2G, 3G or 4G; getNetworkTypeCode and getNetworkStatus each call it and turn the label into a
 * code.
 */
package com.zenvetia.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is read; if none exists the
                // loop ends and null is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two lowercase hex digits and a colon; %x treats a negative
                    // byte as unsigned, so -1 prints as ff. Six bytes give 17 characters once the
                    // trailing colon is removed.
                    res.append(String.format("%02x:", b));
                }

                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }
                return res.toString();
            }

        } catch (Exception ex) {
            // Any failure while listing or reading interfaces also yields null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取网络类型的统计码
     */
    public static int getNetworkTypeCode(Context context) {
        String networkType = getNetworkType(context);
        int networkTypeCode = -1;
        // WIFI gives 1, 4G gives 2, 3G gives 3 and 2G gives 4; NONE, an empty label or an unmapped
        // subtype name gives -1.
        switch (networkType) {
            case "2G":
                networkTypeCode = 4;
                break;
            case "3G":
                networkTypeCode = 3;
                break;
            case "4G":
                networkTypeCode = 2;
                break;
            case "WIFI":
                networkTypeCode = 1;
                break;
            default:
                break;
        }

        return networkTypeCode;
    }

    /**
     * 获取当前网络信息。
     *
     * @return 返回类型：“WIFI", "2G"，"3G"， "4G"， "NONE"，其他移动网络返回子类型名，其他连接返回空串
     */

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connectivityManager != null) {
            info = connectivityManager.getActiveNetworkInfo();
        }
        String type = "NONE";
        // No ConnectivityManager, no active network, or a network not yet connected all leave
        // NONE.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = info.getSubtypeName();
                // The subtype name stays as the label when the switch below neither matches the
                // subtype nor recognizes the name.
                type = subTypeName;
                Log.e("ykn", "Network getSubtypeName : " + subTypeName);
                int subType = info.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = "2G";
                        break;
                    // The default label sits between cases, but Java still matches every listed
                    // case first; default only runs for unlisted subtypes, and its break keeps it
                    // from falling into the 3G cases.
                    default:
                        // 中国移动  联通 电信 三种3G制式
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        }
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        // 4G
                        type = "4G";
                        break;
                }
                Log.e("ykn", "Network getSubtype : " + subType);
            } else {
                // Connected networks that are neither Wi-Fi nor mobile give an empty string.
                type = "";
            }
        }
        Log.e("ykn", "Network Type : " + type);
        return type;
    }

    /**
     * 获取网络状态（是否有网络）
     * @return 1: 普通情况；2:网络异常（用户网络断开了）
     */
    public static int getNetworkStatus(Context context) {
        int status = 1;
        // Only NONE counts as disconnected; any other label, including an empty one, gives 1.
        if ("NONE".equals(getNetworkType(context))) {
            status = 2;
        }
        return status;
    }
}
