/*
 * Static store for the current user's session and profile, kept as keys in the SharedPrefs
 * instance that getPrefs fetches on each call. saveUserFromJson parses a server response into a
 * User and writes each field, first wiping every per-user key when the incoming ID differs from
 * the stored one. Logout removes only the has_login flag, cancels the app's notifications and
 * calls each registered LogoutListener; startLogin and startLoginWithNotice do that and then open
 * one of two login screens. The auth value is also held in memory under the class lock, and
 * visitId is the fallback identity when no userId is stored.
 */
package com.zenvetia.core.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenvetia.app.ui.launching.FreeLoginActivity;
import com.zenvetia.app.ui.launching.OneClickLoginActivity;
import com.zenvetia.core.greendao.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 用于存储用户信息
 */
public class UserStore {
    /**
     * Set when the class is first loaded and reset to the current time by each refreshTimestamp
     * call.
     */
    private static long lastLogoutTimestamp = System.currentTimeMillis();

    public static void refreshTimestamp() {
        lastLogoutTimestamp = System.currentTimeMillis();
    }

    /**
     * Shared for the whole process; clearSessionAndNotify calls the listeners in list order on
     * every logout.
     */
    private static List<LogoutListener> listeners = new ArrayList<>();

    /**
     * 用户退出时的通知
     */
    public interface LogoutListener {
        void onLogout();
    }

    public static boolean isLoggedIn(Context context) {
        // False when the key is absent, so a cleared flag reads the same as a stored false.
        return getPrefs(context).getBoolean("has_login", false);
    }

    public static void startLoginWithNotice(Context context, String text) {
        // Does nothing when no one is logged in, so repeated calls open at most one login screen
        // until the next login sets the flag again.
        if (!isLoggedIn(context)) {
            return;
        }
        // The session is cleared and listeners run before the login screen is started, so the new
        // screen finds has_login absent.
        clearSessionAndNotify(context, false);
        Intent intent = new Intent();
        // A stored true for isCanLoginFast picks OneClickLoginActivity; absent or false picks
        // FreeLoginActivity.
        if (isCanLoginFast(context)) {
            intent.setClass(context, OneClickLoginActivity.class);
        } else {
            intent.setClass(context, FreeLoginActivity.class);
        }
        context.startActivity(intent);
        ToastUtils.showToast(context, text);
    }

    public static void startLogin(Context context) {
        if (!isLoggedIn(context)) {
            return;
        }
        // Same steps as startLoginWithNotice, without the toast.
        logout(context);
        Intent intent = new Intent();
        if (isCanLoginFast(context)) {
            intent.setClass(context, OneClickLoginActivity.class);
        } else {
            intent.setClass(context, FreeLoginActivity.class);
        }
        context.startActivity(intent);
    }

    private static void saveUser(Context context, User user) {
        if (user == null) {
            return;
        }

        // getUserIdOrVisitId falls back to visitId when no userId is stored. Example: no userId,
        // visitId v1, incoming user 42: 42 differs from v1, so every per-user key is wiped; user
        // 42 logging in again later keeps its caches.
        if (!user.getUserID().equals(UserStore.getUserIdOrVisitId(context))) {
            clearAllUserData(context);
        }

        // Must come after clearAllUserData, which removes has_login; the reverse order would erase
        // the new login flag.
        setHasLogin(context, true);
        setUserId(context, user.getUserID());
        setUserImId(context, user.getUserIMID());
        setPhoneNum(context, user.getPhoneNumber());
        setAddress(context, user.getAddress());
        setDistrict(context, user.getDistrict());
        setBirthday(context, user.getBirthday());
        setSex(context, user.getSex());
        setNickName(context, user.getNickName());
        setUserName(context, user.getUserName());
        setSignature(context, user.getSignature());
        setImageUrl(context, user.getAvatar());
        setVip(context, user.isVip());
        saveClassNameList(context, user.getClassNameList());
        setOrderSum(context, user.getOrderSum());
    }

    // 解析User信息并存储在本地
    public static void saveUserFromJson(Context context, JSONObject json, String phoneNumber) {
        // A null parse result leaves every stored value unchanged, as saveUser returns at once.
        User user = User.parseFromJson(json, phoneNumber);
        saveUser(context, user);
    }

    private static void clearSessionAndNotify(Context context, boolean startLogin) {
        // Only the login flag is removed; profile keys stay until a user with a different ID is
        // saved.
        clearHasLogin(context);
        cancelNotifications(context);
        // Listeners must not register or unregister during onLogout, since the for-each iterator
        // would throw ConcurrentModificationException.
        for (LogoutListener listener : listeners) {
            listener.onLogout();
        }
    }

    private static void logout(Context context) {
        clearSessionAndNotify(context, true);
    }

    public static void logOutAppUser(Context context) {
        logout(context);
    }

    private static SharedPrefs getPrefs(Context context) {
        return SharedPrefs.getInstance(context);
    }

    private static void cancelNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only ones tied to the
        // session.
        manager.cancelAll();
    }

    public static int getUserIdNumber(Context context) {
        // Example: no userId stored gives "0", which is 0, so visitId is tried; visitId "123"
        // returns 123, while an empty visitId fails to parse and 0 is returned. Only the visitId
        // parse is caught: a stored userId that is not a decimal int throws NumberFormatException
        // to the caller.
        Integer userIdNumber = Integer.valueOf(getPrefs(context).getString("userId", "0"));
        if (userIdNumber == 0) {
            try {
                return Integer.valueOf(getVisitId(context));
            } catch (NumberFormatException e) {
                return userIdNumber;
            }
        }
        return userIdNumber;
    }

    public static String getUserIdOrVisitId(Context context) {
        // An empty userId counts as absent; the returned visitId can itself be empty.
        String userId = getPrefs(context).getString("userId", "");
        if (!TextUtils.isEmpty(userId)){
            return userId;
        }
        return getVisitId(context);
    }

    public static String getUserIdString(Context context) {
        return getPrefs(context).getString("userId", "");
    }

    public static void setUserId(Context context, String userId) {
        // getUserIdNumber later parses this string as an int.
        getPrefs(context).putString("userId", userId);
    }

    public static void clearUserId(Context context) {
        getPrefs(context).remove("userId");
    }

    public static void setPhoneNum(Context context, String phoneNum) {
        getPrefs(context).putString("phone_num", phoneNum);
    }

    public static void setCountryCode(Context context, String code) {
        getPrefs(context).putString("country_code", code);
    }

    public static String getCountryCode(Context context) {
        // Each getter in this class returns its fixed default when the key is absent, so clearing
        // a key brings that default back.
        return getPrefs(context).getString("country_code", "HK,852");
    }

    public static String getPhoneNum(Context context) {
        return getPrefs(context).getString("phone_num", "");
    }

    public static void clearPhoneNum(Context context) {
        getPrefs(context).remove("phone_num");
    }

    public static String getAddress(Context context) {
        return getPrefs(context).getString("address", "");
    }

    public static void setAddress(Context context, String address) {
        getPrefs(context).putString("address", address);
    }

    public static void clearAddress(Context context) {
        getPrefs(context).remove("address");
    }

    public static String getDistrict(Context context) {
        return getPrefs(context).getString("district", "北京市");
    }

    public static void setDistrict(Context context, String district) {
        getPrefs(context).putString("district", district);
    }

    public static void clearDistrict(Context context) {
        getPrefs(context).remove("district");
    }

    public static String getWxCode(Context context) {
        return getPrefs(context).getString("wx_code", "");
    }

    public static void setWxCode(Context context, String wxCode) {
        getPrefs(context).putString("wx_code", wxCode);
    }

    private static void saveClassNameList(Context context, List<String> classNameList) {
        // The list is kept as one JSON string; any reader has to parse it back into a list.
        String json = JsonUtils.toJson(classNameList);
        getPrefs(context).putString("classNameList", json);
    }

    public static String getUserName(Context context) {
        return getPrefs(context).getString("userName", "");
    }

    public static void setUserName(Context context, String name) {
        getPrefs(context).putString("userName", name);
    }

    public static void clearUserName(Context context) {
        getPrefs(context).remove("userName");
    }

    public static String getSex(Context context) {
        return getPrefs(context).getString("sex", "");
    }

    public static void setSex(Context context, String sex) {
        getPrefs(context).putString("sex", sex);
    }

    public static void clearSex(Context context) {
        getPrefs(context).remove("sex");
    }

    public static String getBirthday(Context context) {
        return getPrefs(context).getString("birthday", "");
    }

    public static void setBirthday(Context context, String birthday) {
        getPrefs(context).putString("birthday", birthday);
    }

    public static void clearBirthday(Context context) {
        getPrefs(context).remove("birthday");
    }

    public static Long getDownloadId(Context context) {
        // Returns -1 when no id has been stored.
        return getPrefs(context).getLong("DOWN_LOAD_ID", -1L);
    }

    public static void setDownloadId(Context context, Long id) {
        getPrefs(context).putLong("DOWN_LOAD_ID", id);
    }

    public static void clearDownloadId(Context context) {
        getPrefs(context).remove("DOWN_LOAD_ID");
    }

    public static String getNickName(Context context) {
        return getPrefs(context).getString("nickName", "");
    }

    public static void setNickName(Context context, String name) {
        getPrefs(context).putString("nickName", name);
    }

    public static void clearNickName(Context context) {
        getPrefs(context).remove("nickName");
    }

    public static String getImageUrl(Context context) {
        return getPrefs(context).getString("imageUrl", "");
    }

    public static void setImageUrl(Context context, String url) {
        getPrefs(context).putString("imageUrl", url);
    }

    public static void clearImageUrl(Context context) {
        getPrefs(context).remove("imageUrl");
    }

    public static boolean isVip(Context context) {
        return getPrefs(context).getBoolean(PreferenceKeys.isVip, false);
    }

    public static void setVip(Context context, boolean isPayUser) {
        getPrefs(context).putBoolean(PreferenceKeys.isVip, isPayUser);
    }

    public static void clearVipFlag(Context context) {
        getPrefs(context).remove(PreferenceKeys.isVip);
    }

    public static void setOrderSum(Context context, int orderSum) {
        getPrefs(context).putInt("orderSum", orderSum);
    }

    public static int getOrderSum(Context context) {
        return getPrefs(context).getInt("orderSum", 0);
    }

    public static void clearOrderSum(Context context) {
        getPrefs(context).remove("orderSum");
    }

    public static void clearPayUser(Context context) {
        getPrefs(context).remove("isPayUser");
    }

    public static void clearTrafficForPhone(Context context) {
        getPrefs(context).remove("trafficForPhone");
    }

    public static void clearWatchedVideoCache(Context context) {
        getPrefs(context).remove("watchedVideo");
    }

    private static void clearCalendarCache(Context context) {
        // Both keys make up this cache and are removed together.
        getPrefs(context).remove("calendar_date");
        getPrefs(context).remove("calendar_cache_time");
    }

    public static void clearLastRequestTime(Context context) {
        getPrefs(context).remove(PreferenceKeys.lastRequestTime);
    }

    public static void clearRemindTime(Context context) {
        getPrefs(context).remove("remindTime");
    }

    public static void clearWatchedVideo(Context context) {
        getPrefs(context).remove("watchedVideo");
    }

    public static boolean isTeacher(Context context) {
        return getPrefs(context).getBoolean(PreferenceKeys.isTeacher, false);
    }

    public static boolean hasPackage(Context context) {
        return getPrefs(context).getBoolean(PreferenceKeys.hasPackage, false);
    }

    private static void clearHasPackage(Context context) {
        getPrefs(context).remove(PreferenceKeys.hasPackage);
    }

    //清除后台播放视频的标志
    public static void clearPlayVideoOnBack(Context context) {
        getPrefs(context).remove("palyVideoOnBack");
    }

    public static void clearWatchedAdvisors(Context context) {
        getPrefs(context).remove(PreferenceKeys.watchedAdvisors);
    }

    public static void setAuthByWx(Context context, boolean isAuthByWx) {
        getPrefs(context).putBoolean("auth_by_wx", isAuthByWx);
    }

    private static void clearIdentity(Context context) {
        getPrefs(context).remove("identity");
    }

    private static void clearComplaintTemp(Context context) {
        getPrefs(context).remove("complaint_temp");
    }

    public static void clearCourseTip(Context context) {
        getPrefs(context).remove("courseTip");
    }

    private static void clearTrafficAndShowDialog(Context context) {
        getPrefs(context).remove(PreferenceKeys.trafficAndDialogShowed);
    }

    public static void setConfirmPrivacy(Context context, boolean confirmPrivacy) {
        getPrefs(context).putBoolean("confirm_user_privacy", confirmPrivacy);
    }

    public static String getProvinceName(Context context) {
        return getPrefs(context).getString("provinceName", "北京市");
    }

    public static String getCityName(Context context) {
        return getPrefs(context).getString("cityName", "北京市");
    }

    public static void clearIndicator(Context context) {
        // The key carries the current version code, so only the running version's entry is
        // removed; entries written under other version codes stay. Example: version code 57
        // removes indicator_57.
        getPrefs(context).remove("indicator_" + AppInfo.getInstance().getVersionCode());
    }

    public static void clearUserMark(Context context) {
        getPrefs(context).remove("userMark");
    }

    /**
     * 返回小米推送的regId，为空时返回visitId
     *
     * @param context Context
     * @return 小米推送的regId
     */
    public static String getPushRegId(Context context) {
        // With no regid stored the visitId is returned, so callers always receive a string,
        // possibly empty.
        String regId = getPrefs(context).getString("xiaomi_push_regid", "");
        if (!TextUtils.isEmpty(regId)) {
            return regId;
        }
        return getVisitId(context);
    }

    public static void clearShowOldQuestionTag(Context context) {
        getPrefs(context).remove("show_old_question_tag");
    }

    public static String getVisitId(Context context) {
        // Empty when none was set; getUserIdOrVisitId, getUserIdNumber and getPushRegId all fall
        // back to it.
        return getPrefs(context).getString("visitId", "");
    }

    public static void setVisitId(Context context, String visitId) {
        getPrefs(context).putString("visitId", visitId);
    }

    public static long getDeviceUuid(Context context) {
        return getPrefs(context).getLong("device_uuid", -1L);
    }

    public static void setDeviceUuid(Context context, long deviceUuid) {
        getPrefs(context).putLong("device_uuid", deviceUuid);
    }

    private static void clearClassNameList(Context context) {
        getPrefs(context).remove("classNameList");
    }

    public static boolean isPrivacyConfirmed(Context context) {
        return getPrefs(context).getBoolean("confirm_user_privacy", false);
    }

    public static void setCanLoginFast(Context context, boolean loginFast) {
        getPrefs(context).putBoolean("isCanLoginFast", loginFast);
    }

    public static boolean isCanLoginFast(Context context) {
        // Absent reads as false, which sends the login flows to FreeLoginActivity.
        return getPrefs(context).getBoolean("isCanLoginFast", false);
    }

    /**
     * Wipes the login flag, profile fields and per-user caches; within this class only saveUser
     * calls it, on a user switch. Afterwards userId is gone, so getUserIdOrVisitId returns the
     * visitId until saveUser writes the new id.
     */
    private static void clearAllUserData(Context ctx) {
        clearHasLogin(ctx);
        clearUserId(ctx);
        clearUserImId(ctx);
        clearPhoneNum(ctx);
        clearAddress(ctx);
        clearDistrict(ctx);
        clearBirthday(ctx);
        clearSex(ctx);
        clearNickName(ctx);
        clearUserName(ctx);
        clearAddress(ctx);
        clearUserMark(ctx);
        clearCollege(ctx);
        clearShowCollege(ctx);
        clearConstellation(ctx);
        clearHobby(ctx);
        clearDistrict(ctx);
        clearImageUrl(ctx);
        clearVipFlag(ctx);
        clearPayUser(ctx);
        clearRemindTime(ctx);
        clearTrafficForPhone(ctx);
        clearComplaintTemp(ctx);
        clearCourseTip(ctx);
        clearLastRequestTime(ctx);
        clearWatchedVideo(ctx);
        clearHasPackage(ctx);
        clearTrafficAndShowDialog(ctx);
        clearIdentity(ctx);
        clearWatchedAdvisors(ctx);
        clearPlayVideoOnBack(ctx);
        clearIndicator(ctx);
        clearCalendarCache(ctx);
        clearWatchedVideoCache(ctx);
        clearShowOldQuestionTag(ctx);
        clearClassNameList(ctx);
        clearYouzanTipDisplay(ctx);
        clearOrderSum(ctx);
        clearAbTestKey(ctx);
        clearUserEducation(ctx);
        clearUserRegisterId(ctx);
        clearWordAutoSpeak(ctx);
    }

    public static void clearCollege(Context ctx) {
        getPrefs(ctx).remove("college");
    }

    public static void clearYouzanTipDisplay(Context context) {
        getPrefs(context).remove("is_youzan_tip_display");
    }

    public static void clearShowCollege(Context ctx) {
        getPrefs(ctx).remove("show_college");
    }

    public static void clearConstellation(Context ctx) {
        getPrefs(ctx).remove("constellation");
    }

    public static void clearHobby(Context ctx) {
        getPrefs(ctx).remove("hobby");
    }

    public static void clearWordAutoSpeak(Context context) {
        getPrefs(context).remove("word_auto_speak");
    }

    public static void setUserImId(Context ctx, String imId) {
        getPrefs(ctx).putString("userIMId", imId);
    }

    public static void clearUserImId(Context ctx) {
        getPrefs(ctx).remove("userIMId");
    }

    public static boolean isAbroadPhone(Context ctx) {
        return getPrefs(ctx).getBoolean("abroad_phone", false);
    }

    public static void setAbroadPhone(Context ctx, boolean isAbroadPhone) {
        getPrefs(ctx).putBoolean("abroad_phone", isAbroadPhone);
    }

    public static void clearHasLogin(Context ctx) {
        getPrefs(ctx).remove("has_login");
    }

    public static void setHasLogin(Context ctx, boolean hasLogin) {
        // Within this class only saveUser writes true here; logout removes the key rather than
        // writing false.
        getPrefs(ctx).putBoolean("has_login", hasLogin);
    }

    public static void setSignature(Context ctx, String signature) {
        getPrefs(ctx).putString("signature", signature);
    }

    public synchronized static String getUserAuth(Context ctx) {
        // Read from prefs once, then served from memory; the cached value can be the default
        // string when nothing was stored. A user_auth value written by any path other than
        // setUserAuth is not seen while a value is cached.
        if (cachedAuth == null) {
            cachedAuth = getPrefs(ctx).getString("user_auth", "SP_userAuthDefaultValue");
        }
        return cachedAuth;
    }

    public synchronized static void setUserAuth(Context ctx, String auth) {
        // Memory and prefs are updated together under the class lock, so getUserAuth returns what
        // the last setUserAuth stored.
        cachedAuth = auth;
        getPrefs(ctx).putString("user_auth", auth);
    }

    public static String getSmsToken(Context ctx) {
        return getPrefs(ctx).getString("smsToken", "");
    }

    public static void setSmsToken(Context ctx, String smsToken) {
        getPrefs(ctx).putString("smsToken", smsToken);
    }

    public static boolean isEncryptStatus(Context ctx) {
        // Defaults to true when the key is absent, as does isQuestionEncrypted below.
        return getPrefs(ctx).getBoolean("encryptStatus", true);
    }

    public static boolean isQuestionEncrypted(Context ctx) {
        return getPrefs(ctx).getBoolean("questionencryptStatus", true);
    }

    public static void setUserEducation(Context ctx, String userEducation) {
        getPrefs(ctx).putString("user_education", userEducation);
    }

    public static String getUserEducation(Context ctx) {
        return getPrefs(ctx).getString("user_education", "");
    }

    public static void clearUserEducation(Context ctx) {
        getPrefs(ctx).remove("user_education");
    }

    public static boolean isTrafficAndDilogShowed(Context ctx) {
        return getPrefs(ctx).getBoolean(PreferenceKeys.trafficAndDialogShowed, false);
    }

    public static void clearAbTestKey(Context context) {
        getPrefs(context).remove("ab_test_key");
    }

    public static int getUserRegisterId(Context context) {
        return getPrefs(context).getInt("user_register_id", 0);
    }

    public static void setUserRegisterId(Context context, int userRegisterId) {
        getPrefs(context).putInt("user_register_id", userRegisterId);
    }

    public static void clearUserRegisterId(Context context) {
        getPrefs(context).remove("user_register_id");
    }

    public static int getWordAutoSpeak(Context context) {
        return getPrefs(context).getInt("word_auto_speak", 0);
    }

    public static void setWordAutoSpeak(Context context, int wordAutoSpeak) {
        getPrefs(context).putInt("word_auto_speak", wordAutoSpeak);
    }

    public static String getLatLng(Context context) {
        return getPrefs(context).getString("latlng", "-1;-1");
    }

    /**
     * Shared by getUserAuth and setUserAuth and guarded by the class lock; null means not yet
     * loaded.
     */
    private static String cachedAuth = null;
}
