/*
 * Holds one process-wide Application and channel string that other code stores through the setters
 * and reads back through getInstance(). The derived getters for resource strings and version code
 * and name fall back to "" or -1 until setApplication has been called, so callers that run before
 * setup get those defaults instead of an exception.
 */
package com.zenvetia.core.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    private Application application;
    private String channel;
    private volatile static AppInfo instance;

    private AppInfo() {}

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * each creating an object.
     */
    public static AppInfo getInstance() {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public String getChannel() {
        return channel;
    }

    public String getString(int resId) {
        if(application != null) {
            return application.getResources().getString(resId);
        }
        return "";
    }

    /**
     * Returns -1 both when no application has been stored and when the package manager cannot find
     * this app's own package name.
     */
    public int getVersionCode() {
        if(application != null) {
            PackageManager packageManager = application.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public String getVersionName() {
        if(application != null) {
            PackageManager packageManager = application.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
                return packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive match, so a null channel or "Debug" gives false.
     */
    public boolean isDebug() {
        return "debug".equals(channel);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
