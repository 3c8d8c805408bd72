/*
 * Records user actions with device, location and network details, sending each one to the server
 * at once and keeping a CSV line on local storage when there is no network or the upload does not
 * succeed. All lines go to the single file in logDir, which initLogDir prepares. initLogDir also
 * creates the executor, so it must run before the first line is written. Writes run in order on
 * that one background thread, and each write looks the file up again and skips the line unless the
 * directory holds exactly one file.
 */
package com.zenvetia.core.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenvetia.core.net.ServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionLogger {
    private static ExecutorService executor;
    private static final String logDir;

    static {
        // Computed once at class load from the AppInfo application, so that Application should be
        // stored before this class is first used; the storage location chosen then stays fixed for
        // the process.
        logDir = StorageUtils.getInstance(AppInfo.getInstance().getApplication()).getStoragePath() +
            StoragePaths.INSTANCE.getActionDir();
    }

    public static void createLogFile() {
        Date date = new Date(System.currentTimeMillis());
        String currentTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
        // The name is "android", a yyyyMMddHHmmss stamp, then "useractionlog.csv", appended
        // directly to logDir with no separator added; a failure to create the file is only
        // printed.
        File logFile = new File(logDir + "android" + currentTime + "useractionlog.csv");
        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeCsvLine(final String userId, final String userState, final String netType, final String province,
        final String city, final String deviceInfo, final String osVersion, final String appVersion, final String appSource,
        final String actionId, final String actionTime, final String actionKey, final String pageKey, final String isRealTime) {
        // Fourteen comma-joined fields ending in CRLF, in the same order as the upload parameters,
        // with isRealTime last.
        String output =
            userId + "," + userState + "," + netType + "," + province + "," + city + "," + deviceInfo + "," + osVersion + ","
                + appVersion + "," + appSource + "," + actionId + "," + actionTime + "," + actionKey + "," + pageKey + "," + isRealTime
                + "\r\n";
        enqueueWrite(output);
    }

    /**
     * Synchronized on the class; the file is returned only when the directory holds exactly one
     * entry, so zero or several entries give null and the caller drops the line.
     */
    public synchronized static File findLogFile() {
        File dir = new File(logDir);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length == 1) {
                return files[0];
            }
        }
        return null;
    }

    private static String currentTimeString() {
        Date date = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String getNetworkTypeCode(String network) {
        // Maps a network name to a code, for example "4G" to "2" and "WIFI" to "1"; any other name
        // gives "-1".
        switch (network) {
            case "2G":
                return "4";
            case "3G":
                return "3";
            case "4G":
                return "2";
            case "WIFI":
                return "1";
            default:
                return "-1";
        }
    }

    private static String getNetworkFlag(String network) {
        // Any network other than "NONE" gives "1", which logActionInternal stores as userState.
        if (!"NONE".equals(network)) {
            return "1";
        } else {
            return "2";
        }
    }

    public static void initLogDir() {
        File dir = new File(logDir);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // 文件数不为1时清空目录，创建新文件
            if (files != null && files.length != 1) {
                for (File f : files) {
                    f.delete();
                }
                createLogFile();
            }
        } else {
            // mkdir creates only the last path level, so the parent must already exist for
            // createLogFile to succeed.
            dir.mkdir();
            createLogFile();
        }
        // Each call makes a fresh single-thread executor and replaces the reference that
        // enqueueWrite uses.
        executor = Executors.newSingleThreadExecutor();
    }

    private static void uploadAction(final String userId, final String userState, final String netType, final String province,
        final String city, final String deviceInfo, final String osVersion, final String appVersion, final String appSource,
        final String actionId, final String actionTime, final String actionKey, final String pageKey) {
        com.zenvetia.core.net.okhttp.PostRequestBuilder request = com.zenvetia.core.net.okhttp.HttpClient.post();
        request.url(ServerConfig.getUserActionTimeUrl());
        // The request carries the same fields as the CSV line, except isRealTime.
        request.putParams("userId", userId);
        request.putParams("userState", userState);
        request.putParams("netType", netType);
        request.putParams("province", province);
        request.putParams("city", city);
        request.putParams("deviceModel", deviceInfo);
        request.putParams("osVersion", osVersion);
        request.putParams("appVersion", appVersion);
        request.putParams("appSource", appSource);
        request.putParams("actionId", actionId);
        request.putParams("actionTime", actionTime);
        request.putParams("actionKey", actionKey);
        request.putParams("pageKey", pageKey);
        // 实时上传，失败或返回异常时写入本地
        request.build().b(new com.zenvetia.core.net.okhttp.callback.JsonCallback() {
            // Stores the action as a CSV line with "0" in the last column.
            @Override public void d(Call call, Exception e, int id) {
                writeCsvLine(userId, userState, netType, province, city, deviceInfo, osVersion, appVersion, appSource, actionId,
                    actionTime, actionKey, pageKey, "0");
            }

            @Override public void e(JSONObject json, int id) {
                // A null JSON body stores nothing.
                if (json == null) {
                    return;
                }
                try {
                    // Any rs other than 1 stores the line; a body without an integer rs throws
                    // JSONException, which is printed, and the action is not stored.
                    int returnCode = json.getInt("rs");
                    if (returnCode != 1) {
                        writeCsvLine(userId, userState, netType, province, city, deviceInfo, osVersion, appVersion, appSource, actionId,
                            actionTime, actionKey, pageKey, "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void logAction(Context context, String actionKey, String pageKey) {
        logActionWithId(context, actionKey, pageKey, -1);
    }

    public static void logActionWithId(Context context, String actionKey, String pageKey, int actionId) {
        // logAction passes -1, so those actions carry the string "-1" as actionId.
        logActionInternal(context, actionKey, pageKey, String.valueOf(actionId));
    }

    public static void logActionInternal(Context context, String actionKey, String pageKey, String actionId) {
        if (context == null) {
            return;
        }

        String userId = UserStore.getUserIdOrVisitId(context);
        String networkType = NetworkUtils.getNetworkType(context);
        String userState = getNetworkFlag(networkType);
        String netType = getNetworkTypeCode(networkType);
        // An empty or missing province or city becomes "-1"; when a value is present its UserStore
        // getter runs twice.
        String province = TextUtils.isEmpty(UserStore.getProvinceName(context)) ? "-1" : UserStore.getProvinceName(context);
        String city = TextUtils.isEmpty(UserStore.getCityName(context)) ? "-1" : UserStore.getCityName(context);
        // 去掉csv文件分隔符，避免乱格式
        city = city.replace(",", "");
        city = city.replace("，", "");
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        String osVersion = CommonUtils.getAndroidVersion();
        String appVersion = CommonUtils.getVersionName();
        String appSource = CommonUtils.getChannelName(context);
        // The time is taken here, so a line written later after a failed upload still shows when
        // the action happened.
        String actionTime = currentTimeString();

        // 无网络，写入本地
        if ("NONE".equals(networkType)) {
            writeCsvLine(userId, userState, netType, province, city, deviceInfo, osVersion, appVersion, appSource, actionId,
                actionTime, actionKey, pageKey, "0");
        } else {
            uploadAction(userId, userState, netType, province, city, deviceInfo, osVersion, appVersion, appSource, actionId,
                actionTime, actionKey, pageKey);
        }
    }

    /**
     * Lines are appended in submit order because the executor has a single thread.
     */
    private static void enqueueWrite(final String content) {
        // executor is null until initLogDir has run.
        executor.execute(new Runnable() {
            @Override public void run() {
                appendToFile(content);
            }
        });
    }

    private static void appendToFile(String content) {
        // The file is looked up on every write, so a line is dropped when the directory no longer
        // holds exactly one file.
        File file = findLogFile();
        if (file == null) {
            return;
        }
        FileWriter fw = null;
        try {
            // true opens the file in append mode so earlier lines are kept, and the finally block
            // closes the writer even when the write fails.
            fw = new FileWriter(file, true);
            fw.write(content);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
