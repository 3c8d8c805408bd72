// Stand-in for Bugly's crash reporting service (the real SDK reports to its servers at start): it keeps
// what the app hands it, so a run can see the channel, app id and user id that reports would carry.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static UserStrategy strategy;
    private static String appId;
    private static String userId;

    public static class UserStrategy {
        public String appChannel;
        public String appPackageName;
        public String appVersion;

        public UserStrategy(Context context) {
        }
    }

    /**
     * Context and debug are ignored; no reporting starts.
     */
    public static void initCrashReport(Context context, String id, boolean debug, UserStrategy userStrategy) {
        appId = id;
        strategy = userStrategy;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static UserStrategy getStrategy() {
        return strategy;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getUserId() {
        return userId;
    }
}
