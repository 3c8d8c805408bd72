/*
 * Chooses where app files live: the external storage root when storage permissions are granted and
 * that root exists and is mounted, otherwise the app's internal files directory. One instance is
 * kept, built from the first context passed to getInstance, and context arguments on later calls
 * are ignored.
 */
package com.zenvetia.core.utils;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储工具类
 */
public class StorageUtils {
    private static StorageUtils instance;
    private Context context = null;

    private StorageUtils (Context context) {
        // Keeps the application context so the singleton holds no Activity; a null argument falls
        // back to the Application stored in AppInfo, which may itself be null.
        this.context = context == null ? null : context.getApplicationContext();
        if (context == null) {
            this.context = AppInfo.getInstance().getApplication();
        }
    }

    public static StorageUtils getInstance(Context context) {
        if (null == instance) {
            instance = new StorageUtils(context);
        }
        return instance;
    }

    /**
     * 读写存储权限是否打开
     */
    public boolean hasStoragePermission() {
        boolean isOpen = pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return isOpen;
    }

    /**
     * 根目录是否存在
     */
    public boolean isRootDirExists() {
        boolean isExists = Environment.getExternalStorageDirectory().exists();
        return isExists;
    }

    /**
     * 检测外部存储是否已挂载
     */
    public boolean isSdCardExists() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * 获取存储目录，外部存储不可用时使用应用内部目录
     */
    public File getStorageDir() {
        if (hasStoragePermission() && isRootDirExists() && isSdCardExists()) {
            return Environment.getExternalStorageDirectory();
        } else {
            // Null only when neither a context nor an AppInfo application was available when the
            // instance was built.
            if(context == null) {
                return null;
            }
            return context.getFilesDir();
        }
    }

    /**
     * 获取存储根路径
     */
    public String getStoragePath() {
        // Relies on getStorageDir returning a directory, so a context must have been available.
        return getStorageDir().getPath();
    }

    /**
     * 获取存储目录
     */
    public File getPublicDirectory(String type) {
        // Unlike getStorageDir, only permission is checked here, not whether storage is present or
        // mounted.
        if (hasStoragePermission()) {
            return Environment.getExternalStoragePublicDirectory(type);
        } else {
            if(context == null) {
                return null;
            }
            return context.getFilesDir();
        }
    }
}
