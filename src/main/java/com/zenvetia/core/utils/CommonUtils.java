/*
 * Static helpers for screen measurement and unit conversion, bitmap shrinking, connectivity
 * checks, keyboard hiding, input validation and version or channel strings. The display-based
 * helpers share getDisplayMetrics and turn a null result from it into 0. The version helper reads
 * from the AppInfo singleton, so it returns "" until an Application has been stored there.
 */
package com.zenvetia.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 公用方法抽取
 */
public class CommonUtils {
    private static AtomicInteger mIntegerAtomic = new AtomicInteger(1);

    /**
     * Uses the default display's metrics from the WindowManager; with density 3.0, for example, 16
     * dp becomes 48.0 px. A null context or unavailable metrics gives 0.
     */
    public static float dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics metrics = getDisplayMetrics(context);
        if (metrics == null) {
            return 0;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static String getChannelName(Context context) {
        String channelName = d.b.a.a.g_2.b(context.getApplicationContext());
        // A null or empty result from the lookup above is replaced by the fixed name "ITCollege".
        if (TextUtils.isEmpty(channelName)) {
            channelName = "ITCollege";
        }
        return channelName;
    }

    public static String getVersionName() {
        return AppInfo.getInstance().getVersionName();
    }

    public static String getVersionNameForContext(Context context) {
        return AppInfo.getInstance().getVersionName();
    }

    public static String getAndroidVersion() {
        // Yields a string such as "Android-29" from the running device's API level.
        return "Android-" + Build.VERSION.SDK_INT;
    }

    /**
     * 通过WindowManager获取屏幕DisplayMetrics
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        // A null here makes dpToPx and getScreenWidth return 0 instead of failing.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null || windowManager.getDefaultDisplay() == null) {
            return null;
        }
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        if (metrics == null) {
            return 0;
        }
        return metrics.widthPixels;
    }

    public static Bitmap compressBitmap(Bitmap bitmap, int maxBytes) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // 如果已满足大小限制，就不进行处理了
        if (bitmap.getByteCount() <= maxBytes) {
            return bitmap;
        }
        // Each pass rescales from the original, dividing both sides by 2, then 3, then 4 and so
        // on; bytes fall with area, so a 4,000,000-byte bitmap with maxBytes 300,000 goes to
        // 1,000,000, then about 444,000, then 250,000 at divisor 4, where the loop stops. If the
        // original gets recycled the loop ends and returns the last scaled copy even if it is
        // still too large.
        int i = 2;
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
        while (newBitmap.getByteCount() > maxBytes && !bitmap.isRecycled()) {
            i++;
            newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / i, bitmap.getHeight() / i, true);
        }
        return newBitmap;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (null != context) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // True only when there is an active network and it reports itself available; a null
            // context gives false.
            return (info != null) && info.isAvailable();
        }
        return false;
    }

    /**
     * wifi是否已链接
     */
    public static boolean isWifiConnected(Context context) {
        // The context must be non-null because it is used before any check; only the currently
        // active network's type is compared with Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo mWifi = cm.getActiveNetworkInfo();
        return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int pxToDp(Context context, float pxValue) {
        if (context == null) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest dp: 25 px at density 2.0 gives 12.5
        // + 0.5 = 13.
        return (int)(pxValue / scale + 0.5f);
    }

    public static void hideKeyboard(Context context, View view) {
        // The context must be non-null since the service lookup comes first; a null view simply
        // returns, and any exception from hiding is printed and swallowed.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null == imm || null == view) {
            return;
        }
        try {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Pattern expression = Pattern.compile(
        "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    /**
     * 判断是不是手机号码
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        // matches() must cover the whole string, so only a 1 followed by exactly ten more digits
        // passes; the argument must not be null.
        return Pattern.compile("^(1)\\d{10}$").matcher(phoneNumber).matches();
    }

    public static boolean isValidName(String name) {
        // The whole name must be 1 to 10 characters drawn from CJK ideographs U+4E00 to U+9FA5,
        // the middle dot, digits and ASCII letters, so a space or an eleventh character fails.
        return Pattern.compile("[\\u4e00-\\u9fa5\\u00b7\\dA-Za-z]{1,10}").matcher(name).matches();
    }

    /**
     * Shared formatters: one for date and time to the second, the next for the date alone.
     */
    @SuppressLint("SimpleDateFormat") public static SimpleDateFormat mSimpleFormatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @SuppressLint("SimpleDateFormat") public static SimpleDateFormat mSimpleFormatDate = new SimpleDateFormat("yyyy-MM-dd");

}
