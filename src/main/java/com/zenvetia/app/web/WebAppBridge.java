/*
 * Exposes native actions to JavaScript in a WebView: the page calls doAction, gotoNative or
 * getData with an action or type name and optional JSON strings, and each call is dispatched
 * through a string switch. Results go back either as getData's return value or by posting a
 * javascript: URL that calls a function named in the callbacks JSON. Window changes are delegated
 * to the Context when it implements BridgeHost, mostly through its runOnUiThread, because
 * interface calls arrive on a WebView background thread rather than the UI thread. Unrecognised
 * names fall through to a toast asking the user to update.
 */
package com.zenvetia.app.web;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenvetia.app.ui.launching.FreeLoginActivity;
import com.zenvetia.app.ui.launching.OneClickLoginActivity;
import com.zenvetia.core.net.security.CryptoUtils;
import com.zenvetia.core.utils.AppInfo;
import com.zenvetia.core.utils.CommonUtils;
import com.zenvetia.core.utils.ObservableStore;
import com.zenvetia.core.utils.PreferenceKeys;
import com.zenvetia.core.utils.ToastUtils;
import com.zenvetia.core.utils.UserStore;
import com.zenvetia.core.utils.WeChatLoginHelper;
import com.zenvetia.core.utils.WechatUtils;
import com.zenvetia.core.utils.PreferenceHelper;
import com.melsanor.piappleeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppBridge {

    /**
     * Used for system services, resources and starting activities, and cast to BridgeHost whenever
     * it implements that interface.
     */
    private Context context;
    /**
     * Target for callbacks, which are always delivered by posting a loadUrl call so it runs on the
     * UI thread.
     */
    private WebView webView;

    public WebAppBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void doAction(String action, String callbacks, String data) {
        if (action == null) {
            return;
        }
        // Holds function names such as succeedCallback and failedCallback, which later become
        // javascript: URLs.
        JSONObject callbacksJson = null;
        if (callbacks != null) {
            try {
                callbacksJson = new JSONObject(callbacks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject dataJson = null;
        if (data != null) {
            try {
                dataJson = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (action) {
            case "intentWX": {
                // Optional copy text goes to the clipboard under the label "copy" and optional
                // toast text is shown; missing keys give empty strings from optString and are
                // skipped.
                if (dataJson != null) {
                    String copyStr = dataJson.optString("copy");
                    if (!TextUtils.isEmpty(copyStr)) {
                        ClipboardManager clipboardManager = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(
                                ClipData.newPlainText("copy", copyStr));
                    }
                    String toastStr = dataJson.optString("toast");
                    if (!TextUtils.isEmpty(toastStr)) {
                        ToastUtils.showToast(context, toastStr);
                    }
                }
                // Runs even when data is missing or unparseable, so the action always opens the
                // app.
                WechatUtils.INSTANCE.openWechat(context);
                break;

            }
            case "closeWindow": {
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).closeWindow();
                } else return;
                break;
            }
            case "actionPostNormalFeed": {
                // Both objects must be present for the action to proceed, although only the data
                // is passed on.
                if (dataJson == null || callbacksJson == null) return;
                postNormalFeed(dataJson);
                break;
            }
            case "actionPostPicFeed": {
                if (dataJson == null) return;
                postPicFeed(dataJson);
                break;
            }
            case "actionShare": {
                if (dataJson == null || callbacksJson == null) return;
                if (context instanceof BridgeHost) {
                    // Copied into locals because the lambda may only capture effectively final
                    // variables, and dataJson and callbacksJson are assigned more than once above.
                    JSONObject finalDataJson = dataJson;
                    JSONObject finalCallbacksJson = callbacksJson;
                    ((BridgeHost) context).runOnUiThread(() -> shareContent(finalDataJson, finalCallbacksJson));
                } else return;
                break;
            }
            case "openWxScan": {
                openWeChatScan();
                break;
            }
            case "setAlertContent": {
                if (dataJson == null || callbacksJson == null) return;
                // optString gives an empty string for a missing title or content, so the alert can
                // still show with blank parts.
                String title = dataJson.optString("title");
                String content = dataJson.optString("content");
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).showAlert(true, title, content);
                } else return;
                break;
            }

            case "openGallery": {
                if (data == null) return;
                try {
                    JSONObject json = new JSONObject(data);
                    json.optString("stuId");
                    json.optString("imgName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "downloadImgUrl": {
                // Proceeds only when url is present and not JSON null; the callback names are
                // copied into the data object, as empty strings when the callbacks object lacks
                // them.
                if (dataJson != null && callbacksJson != null && dataJson.has("url") && !dataJson.isNull("url")) {
                    try {
                        dataJson.put("failedCallback", callbacksJson.optString("failedCallback"));
                        dataJson.put("succeedCallback", callbacksJson.optString("succeedCallback"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else return;
                break;
            }
            case "saveResumeToPhotos": {
                if (dataJson == null || callbacksJson == null) return;
                break;
            }

            case "shareScreenShot": {
                if (callbacksJson == null) return;
                callbacksJson.optString("finishScreenShotCallback");
                if (context instanceof BridgeHost) {
                } else return;
                break;
            }
            case "encrypt": {
                if (callbacksJson == null)
                    return;

                // The raw data string, not the parsed JSON, is encrypted with the user key; null
                // or empty input, or any exception from the cipher, reports through failedCallback
                // instead.
                if (TextUtils.isEmpty(data)) {
                    callFailedCallback(callbacksJson);

                } else {
                    try {
                        String str = CryptoUtils.encrypt(data, CryptoUtils.USER_KEY);
                        // The result is passed as one single-quoted argument, e.g. succeedCallback
                        // "onEnc" gives javascript:onEnc('<ciphertext>').
                        final String loadUrl = "javascript:" + callbacksJson.optString("succeedCallback") + "('" + str + "')";
                        webView.post(() -> loadEncryptedResult(loadUrl));
                    } catch (Exception e) {
                        callFailedCallback(callbacksJson);
                    }
                }

                break;
            }
            case "deEncrypt": {
                if (callbacksJson == null)
                    return;

                // Mirrors encrypt: decrypts the raw string with the same user key and reports the
                // plaintext the same way.
                if (TextUtils.isEmpty(data)) {
                    callFailedCallback(callbacksJson);

                } else {
                    try {
                        String str = CryptoUtils.decrypt(data, CryptoUtils.USER_KEY);
                        final String loadUrl = "javascript:" + callbacksJson.optString("succeedCallback") + "('" + str + "')";
                        webView.post(() -> loadDecryptedResult(loadUrl));
                    } catch (Exception e) {
                        callFailedCallback(callbacksJson);
                    }
                }

                break;
            }
            case "uploadContacts": {
                // Stays null when no callbacks object was sent, and that null is handed to the
                // host as is.
                String succeedCallback = null;
                if (callbacksJson != null) {
                    succeedCallback = callbacksJson.optString("succeedCallback");
                }
                ((BridgeHost) context).setShareCallback(succeedCallback);
                break;
            }
            case "goToWXPay":
                break;
            case "doOpenMiniProgram":
                break;
            case "wakeUpWXPay":
                break;
            case "permitSwipe": {
                break;
            }
            case "shareImgToWx": {
                break;
            }
            case "sharePoster": {
                break;
            }
            case "showShareButton": {
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).setShareButtonVisible(true);
                } else return;
                break;
            }
            case "hideShareButton": {
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).setShareButtonVisible(false);
                } else return;
                break;
            }
            case "setShareContent": {
                if (dataJson == null || callbacksJson == null) return;
                if (context instanceof BridgeHost) {
                } else return;
                break;
            }
            case "wxAuthenticate": {
                // The callback name is saved in preferences under wx_auth_call_back_success before
                // login starts, so it outlives this call; with no non-empty name, login is not
                // started at all.
                if (callbacksJson != null) {
                    String succeedCallback = callbacksJson.optString("succeedCallback");
                    if (!TextUtils.isEmpty(succeedCallback)) {
                        PreferenceHelper.getInstance().putString("wx_auth_call_back_success", succeedCallback);
                        WeChatLoginHelper.loginWithWeChat(context, false,
                                context.getString(R.string.wx_app_not_installed_tips));
                    }
                }
                break;
            }
            case "gotoFreeTiku": {
                // Opening the download is posted to the UI thread because this method runs on a
                // background thread.
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).runOnUiThread(this::openApkDownload);
                } else return;
                break;
            }

            case "actionSetTitle": {
                if (dataJson == null) return;
                setActivityTitle(dataJson);
                break;
            }

            // The method reference is bound to the host now and executed later on the UI thread.
            case "hideBackButton": {
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).runOnUiThread(((BridgeHost) context)::hideBackButton);
                } else return;
                break;
            }

            case "delCloseBtn": {
                if (context instanceof BridgeHost) {
                    ((BridgeHost) context).runOnUiThread(this::removeCloseButton);
                } else return;
                break;
            }

            // Any unrecognised action shows the update tips toast.
            default: {
                showUpdateTips();
            }

        }

    }


    /**
     * Form for pages that send no parameter; forwards with a null param.
     */
    @JavascriptInterface
    public void gotoNative(String action) {
        gotoNative(action, null);
    }

    @JavascriptInterface
    public void gotoNative(String action, String param) {
        if (action == null) return;

        switch (action) {
            case "messagepage":
            case "communitypage":
            case "topic":
            case "homework":
            case "gotoFeedSend":
            case "gotoFeedSearch":
            case "goToPay":
            case "goToPayWithoutInfo":
            case "studyReport":
            case "melsanorVideo":
            case "intelligentexercise":
            case "studyGroup":
            case "realexamExercise":
            case "goToQuestionAnalysis":
            case "goToOrder":
            case "modelExam":
            case "chapterExercise":
            case "gotoFeedDetail":
            case "gotoQuestionLibrary":
            case "gotoSectionDetail":
            case "gotoIntelligentPractice":
            case "home":
                break;
            case "studypage":
                if (param != null) {
                    try {
                        new JSONObject(param).optString("packageId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "visitTeacher": {
                openTeacherPage();
                break;
            }
            case "gotoLogin": {
                // A param that is not valid JSON is only logged; the login screen opens either
                // way.
                if (param != null) {
                    try {
                        new JSONObject(param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                gotoLogin();
                break;
            }
            case "gotoSignin": {
                gotoLogin();
                break;
            }

            default:
                showUpdateTips();
        }

    }


    /**
     * 获取传递给JavaScript的信息：用户信息、设备信息、token、地理位置 <br/>
     * type 为 null 时返回全部信息 <br/>
     *
     * @param type  需要的信息的类型
     * @param extra 备用信息
     * @return 信息的json str
     */
    @JavascriptInterface
    public String getData(String type, String extra) {
        // Reported as "android-" plus the API level, e.g. API 33 gives android-33.
        int sdkVersion = Build.VERSION.SDK_INT;
        String result = "";
        // Computed before any branch so both the full response and userInfo can include it; a
        // cipher failure is swallowed and yields an empty string in the output.
        String encryptedUserId = null;
        try {
            encryptedUserId = CryptoUtils.encrypt(UserStore.getUserIdOrVisitId(context), CryptoUtils.USER_KEY);
        } catch (Exception e) {
        }
        String defaultEncryptedUserId = encryptedUserId == null
                ? "" : encryptedUserId;

        //if not designate type, return all msg
        if (type == null) {
            // Logged-out callers get an empty string rather than an empty JSON object.
            if (!UserStore.isLoggedIn(context)) {
                return "";
            }
            // The full response nests userInfo, deviceInfo, token and location under one object;
            // each section has its own try, so a failure in one still leaves the others.
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonUserObject = new JSONObject();
            try {
                jsonUserObject.put("userName", UserStore.getUserName(context));
                jsonUserObject.put("userId", UserStore.getUserIdOrVisitId(context));
                jsonUserObject.put("encryptedUserId", defaultEncryptedUserId);
                jsonUserObject.put("gender", UserStore.getSex(context));
                jsonUserObject.put("nickName", UserStore.getNickName(context));
                jsonUserObject.put(PreferenceKeys.isTeacher, UserStore.isTeacher(context));
                jsonUserObject.put("address", UserStore.getAddress(context));
                jsonUserObject.put("birthday", UserStore.getBirthday(context));
                jsonUserObject.put("district", UserStore.getDistrict(context));
                jsonUserObject.put(PreferenceKeys.isVip, UserStore.isVip(context));
                jsonUserObject.put("isWifi", CommonUtils.isWifiConnected(context));
                jsonUserObject.put("userAuth", UserStore.getUserAuth(context));
                jsonUserObject.put(PreferenceKeys.hasPackage, UserStore.hasPackage(context));
                jsonUserObject.put("orderSum", UserStore.getOrderSum(context));
                jsonObject.put("userInfo", jsonUserObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            JSONObject jsonInforObject = new JSONObject();
            try {
                jsonInforObject.put("osVersion", "android-" + sdkVersion);
                jsonInforObject.put("appVersion", CommonUtils.getVersionNameForContext(context));
                jsonInforObject.put("app", "exampleapp");
                jsonObject.put("deviceInfo", jsonInforObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The token is the login phone number encrypted with the token key, a different key
            // from the one used for the user id.
            String loginPhone = UserStore.getPhoneNum(context);

            try {
                jsonObject.put("token", CryptoUtils.encrypt(loginPhone, CryptoUtils.TOKEN_KEY));

            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject locationObject = new JSONObject();
            // The stored value is "longitude;latitude", e.g. "116.4;39.9" splits into two parts;
            // an empty stored value splits into one part, so the location section is left out.
            String[] position = UserStore.getLatLng(context).split(";");
            if (position.length > 1) {
                try {
                    locationObject.put("longitude", position[0]);
                    locationObject.put("latitude", position[1]);
                    // Attached before the province fields are added; they still appear because the
                    // same object is filled in afterwards.
                    jsonObject.put("location", locationObject);

                    locationObject.put("homeProvinceName", ObservableStore.province.get());
                    locationObject.put("homeProvinceId", ObservableStore.provinceId.get());
                } catch (JSONException e) {
                }
            }
            return jsonObject.toString();

        } else {
            // A typed request returns just that section as a flat object; location is the only
            // type served to logged-out users.
            JSONObject jsonObject = new JSONObject();
            switch (type) {
                case "userInfo":
                    if (!UserStore.isLoggedIn(context)) {
                        return "";
                    }

                    try {
                        jsonObject.put("userName", UserStore.getUserName(context));
                        jsonObject.put("userId", UserStore.getUserIdOrVisitId(context));
                        jsonObject.put("encryptedUserId", defaultEncryptedUserId);
                        jsonObject.put("gender", UserStore.getSex(context));
                        jsonObject.put("nickName", UserStore.getNickName(context));
                        jsonObject.put(PreferenceKeys.isTeacher, UserStore.isTeacher(context));
                        jsonObject.put("address", UserStore.getAddress(context));
                        jsonObject.put("birthday", UserStore.getBirthday(context));
                        jsonObject.put("district", UserStore.getDistrict(context));
                        jsonObject.put(PreferenceKeys.isVip, UserStore.isVip(context));
                        jsonObject.put("isWifi", CommonUtils.isWifiConnected(context));
                        jsonObject.put("userAuth", UserStore.getUserAuth(context));
                        jsonObject.put(PreferenceKeys.hasPackage, UserStore.hasPackage(context));
                        jsonObject.put("orderSum", UserStore.getOrderSum(context));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result = jsonObject.toString();
                    break;
                case "deviceInfo":
                    if (!UserStore.isLoggedIn(context)) {
                        return "";
                    }


                    try {
                        jsonObject.put("osVersion", "android-" + sdkVersion);
                        jsonObject.put("appVersion", CommonUtils.getVersionNameForContext(context));
                        jsonObject.put("app", "exampleapp");

                    } catch (JSONException e) {

                    }
                    result = jsonObject.toString();
                    break;
                case "location":
                    String[] position = UserStore.getLatLng(context).split(";");
                    if (position.length > 1) {
                        try {
                            jsonObject.put("longitude", position[0]);
                            jsonObject.put("latitude", position[1]);

                            jsonObject.put("homeProvinceName", ObservableStore.province.get());
                            jsonObject.put("homeProvinceId", ObservableStore.provinceId.get());
                        } catch (JSONException e) {
                        }
                    }

                    result = jsonObject.toString();
                    break;
                case "token": {
                    if (!UserStore.isLoggedIn(context)) {
                        return "";
                    }
                    String loginPhone = UserStore.getPhoneNum(context);
                    try {
                        String token = CryptoUtils.encrypt(loginPhone, CryptoUtils.TOKEN_KEY);
                        // Wrapped in double quotes so the return value reads as a JSON string
                        // literal, e.g. abc becomes "abc"; if encryption fails the result stays an
                        // empty string.
                        result = "\"" + token + "\"";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    // Unknown types show the update toast only for logged-in users and return an
                    // empty string in both cases.
                    if (!UserStore.isLoggedIn(context)) {
                        return "";
                    }
                    showUpdateTips();
                }
            }
        }
        return result;
    }


    /**
     * Same as the two-argument form with no extra value.
     */
    @JavascriptInterface
    public String getData(String type) {
        return getData(type, null);
    }


    /**
     * Returns the full nested response, since a null type selects everything.
     */
    @JavascriptInterface
    public String getData() {
        return getData(null);
    }

    /**
     * A missing title key makes getString throw and keeps the built-in default, while an empty
     * title stops here; the title is applied on the UI thread, and only when the context is a
     * BridgeHost.
     */
    private void setActivityTitle(JSONObject extra) {
        if (null == extra) {
            return;
        }
        String title = "示例学院";
        try {
            title = extra.getString("title");
        } catch (JSONException e) {
        }
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (context instanceof BridgeHost) {
            // Copied into a final local because title is reassigned above and the lambda needs an
            // effectively final value.
            String finalTitle = title;
            ((BridgeHost) context).runOnUiThread(() -> forwardToActivity(finalTitle));
        }
    }


    /**
     * Runs the given javascript: URL in the page; like the two loaders below, it is only invoked
     * from a webView.post task.
     */
    private void loadJavascript(String url) {
        webView.loadUrl(url);
    }

    private void loadEncryptedResult(String url) {
        webView.loadUrl(url);
    }

    private void loadDecryptedResult(String url) {
        webView.loadUrl(url);
    }

    /**
     * Shared fallback for unknown actions, page names and data types.
     */
    private void showUpdateTips() {
        ToastUtils.showToast(context, AppInfo.getInstance().getString(R.string.usercenter_update_tips));
    }

    private void callFailedCallback(JSONObject object) {
        // Calls the page's failure function with no arguments, e.g. failedCallback "onErr" loads
        // javascript:onErr().
        final String callBackFailed = "javascript:" + object.optString("failedCallback") + "()";
        webView.post(() -> loadJavascript(callBackFailed));
    }

    /**
     * Picks the one-click login screen when UserStore reports fast login is possible, otherwise
     * the other login screen; the intent has no FLAG_ACTIVITY_NEW_TASK, so starting it relies on
     * the context being an Activity.
     */
    private void gotoLogin() {
        Intent intent = new Intent();
        if (UserStore.isCanLoginFast(context)) {
            intent.setClass(context, OneClickLoginActivity.class);
        } else {
            intent.setClass(context, FreeLoginActivity.class);
        }
        context.startActivity(intent);
    }

    private void postNormalFeed(JSONObject extra) {
    }


    private void postPicFeed(JSONObject extra) {
    }

    private void shareContent(JSONObject extraData, JSONObject callbackData) {
    }


    private void openTeacherPage() {
    }


    /**
     * Fetches the launch intent for the package named here, adds the boolean extra and VIEW
     * action, and starts it in a new task clearing the top; if the context, package manager or
     * package is missing, a toast says the app is not installed.
     */
    private void openWeChatScan() {
        if (context != null) {
            if (context.getPackageManager() != null) {
                if (context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm") != null) {
                    Intent intent = context.getPackageManager()
                            .getLaunchIntentForPackage("com.tencent.mm");
                    intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return;
                }
            }
        }
        ToastUtils.showToast(context, AppInfo.getInstance().getString(R.string.usercenter_uninstall_wechat_tips));
    }


    /**
     * Hands the fixed download URL to whichever app handles ACTION_VIEW; only reached on the UI
     * thread through gotoFreeTiku.
     */
    private void openApkDownload() {
        Uri uri = Uri.parse("https://store.example/appsh5/tiku/ExamApp.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }


    /**
     * The cast holds because the only caller, setActivityTitle, checks instanceof BridgeHost
     * first.
     */
    private void forwardToActivity(String title) {
        ((BridgeHost) context).setTitle(title);
    }

    /**
     * Only reached through delCloseBtn after its instanceof check, so the cast holds.
     */
    private void removeCloseButton() {
        ((BridgeHost) context).hideCloseButton();
    }


}
