/*
 * Reports whether the device's API level is at least the given one.
 */
package com.zenvetia.core.utils;

import android.os.Build;

public class VersionUtils {

    public static boolean isSdkAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
