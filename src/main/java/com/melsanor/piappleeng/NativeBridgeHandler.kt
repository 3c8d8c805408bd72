/*
 * Bridges a Flutter MethodChannel to native Android features. handleMethodCall unpacks a
 * two-element argument list and passes it either to skipPage, which opens screens, or to
 * callNativeEvent, which reads user data, shows toasts, shares to WeChat, updates the profile and
 * handles version updates. Replies go through replySuccess or replyFail, which send a JSON array
 * string made of a status word and an optional message. Profile edits send requests through
 * RequestFactory and reply from nested callback classes once the server answers, writing the new
 * value to UserStore only then. The singleton shares one weakly held context, which setContext
 * must supply before any call that needs a context.
 */
package com.melsanor.piappleeng

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.util.Base64

import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt

import com.google.gson.JsonObject
import com.zenvetia.app.ui.launching.FreeLoginActivity
import com.zenvetia.app.ui.launching.OneClickLoginActivity
import com.zenvetia.app.web.ZenvetiaWebActivity
import com.zenvetia.core.VersionUpdateEvent
import com.zenvetia.core.net.ServerConfig
import com.zenvetia.core.net.request.RequestFactory
import com.zenvetia.core.net.request.callback.JsonObjectCallback
import com.zenvetia.core.net.request.callback.JsonObjectResultCallback
import com.zenvetia.core.utils.UserStore
import com.zenvetia.core.utils.BitmapUtils
import com.zenvetia.core.utils.ClipboardUtils
import com.zenvetia.core.utils.ObservableStore
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.PreferenceKeys
import com.zenvetia.core.utils.ToastUtils
import com.zenvetia.core.utils.WeChatLoginHelper
import com.zenvetia.core.utils.WeChatShare
import com.zenvetia.core.utils.WechatUtils
import com.zenvetia.core.utils.saveImage
import com.zenvetia.core.utils.PreferenceHelper
import com.zenvetia.core.version.ApkDownloadManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference

import okhttp3.Call

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object it is one process-wide instance, so all callers share the context and the
 * WeChat login Result stored in PreferenceHelper. It implements the two broadcast-receiver
 * listeners so that native events can be turned into replies or reported events.
 */
object NativeBridgeHandler : FreeStudyBroadcastReceiver.WeChatLoginListener,
    FreeStudyBroadcastReceiver.OnSelectProvinceListener {
    /**
     * Held weakly so the bridge does not keep an Activity alive. It stays null until setContext
     * runs and reads as null again once the context is collected, so code using mContext must
     * handle null.
     */
    private var contextRef: WeakReference<Context>? = null
    val mContext: Context?
        get() = contextRef?.get()

    /**
     * Replaces any earlier context, so the last caller's context is used for every later call.
     */
    fun setContext(context: Context) {
        contextRef = WeakReference(context)
    }

    /**
     * Runs once, when the object is first accessed, and sets the default province name and id in
     * ObservableStore before any province selection arrives.
     */
    init {
        ObservableStore.province = ObservableField("北京市")
        ObservableStore.provinceId = ObservableInt(4)
    }

    /**
     * The checks run in order, and the first one that fails replies fail at once, so a false
     * return means the caller must not reply again. A nickname equal to the stored one counts as a
     * failure, so resubmitting an unchanged name replies fail without sending a request. True is
     * returned without replying.
     */
    private fun validateNickname(nickname: String?, result: MethodChannel.Result?): Boolean {
        if (TextUtils.isEmpty(nickname)) {
            replyFail(result)
            return false
        }

        if (UserStore.getNickName(mContext) == nickname) {
            replyFail(result)
            return false
        }

        if (!CommonUtils.isValidName(nickname)) {
            replyFail(result)
            return false
        }

        return true
    }

    /**
     * Both reply helpers send a JSON array as a string; for example replyFail(result, "x") sends
     * ["fail","x"]. A null result makes them do nothing, which is how profile updates called
     * without a Result stay silent.
     */
    private fun replyFail(result: MethodChannel.Result?, msg: String? = null) {
        result?.success(JSONArray().apply {
            put("fail")
            put(msg)
        }.toString())
    }

    private fun replySuccess(result: MethodChannel.Result?, msg: String? = null) {
        result?.success(JSONArray().apply {
            put("success")
            put(msg)
        }.toString())
    }

    /**
     * Nested in the object, so it calls the object's private reply helpers and mContext directly.
     * A network failure shows a toast and replies fail.
     */
    class NicknameUpdateCallback(private val result: MethodChannel.Result?, private val nickname: String?) : JsonObjectResultCallback() {
        override fun onFailure(call: Call, e: Exception, id: Int) {
            ToastUtils.showToast(mContext, "网络连接异常")
            replyFail(result)
        }

        override fun onSuccess(response: JSONObject?, id: Int) {
            if (response == null) {
                replyFail(result)
            } else {
                // optInt defaults to 0, so a response without "rs" counts as a rejection. Only rs
                // == 1 stores the new nickname, and only after the server has accepted it;
                // otherwise the server's errMsg is shown as a toast.
                if (response.optInt("rs", 0) == 1) {
                    UserStore.setNickName(mContext, nickname)
                    replySuccess(result)
                } else {
                    val errMsg = response.optString("errMsg")
                    ToastUtils.showToast(mContext, errMsg)
                    replyFail(result)
                }
            }
        }
    }

    /**
     * The reply is left to NicknameUpdateCallback; this method itself never replies.
     */
    private fun updateNickname(nickname: String?, result: MethodChannel.Result?) {
        RequestFactory.create().apply {
            setUrl("login/userManage/changeNickNameNew")
            addParam("nickName", nickname)
            addParam("channelSource", "CS_APP_ANDROID")
            addUserInfo(mContext)
        }.build().execute(NicknameUpdateCallback(result, nickname))
    }

    class GenderUpdateCallback(private val result: MethodChannel.Result?) : JsonObjectCallback() {
        override fun onSuccess(json: JSONObject?, id: Int) {
            if (json == null) {
                replyFail(result)
            } else {
                // The stored sex comes from the response's "sex" field, not from the value that
                // was sent, so a response lacking that field stores an empty string.
                val sex = json.optString("sex", "")
                UserStore.setSex(mContext, sex)
                replySuccess(result)
            }
        }
    }

    /**
     * Sends nothing and replies fail when the gender is empty or already stored. With the default
     * null result, that reply does nothing.
     */
    private fun updateGender(gender: String?, result: MethodChannel.Result? = null) {
        if (!gender.isNullOrEmpty() && UserStore.getSex(mContext) != gender) {
            val callback = GenderUpdateCallback(result)
            RequestFactory.create().apply {
                setUrl("mobile_um/userManage/userInfoManage.action")
                addUserInfo(mContext)
                addParam("sex", gender)
                addExtraParam("specifyVersion", "4.3.0")
            }.build().execute(callback)
        } else {
            replyFail(result)
        }
    }

    /**
     * Any non-null response counts as success, and the requested birthday, not a value from the
     * response, is written to UserStore.
     */
    class BirthdayUpdateCallback(private val result: MethodChannel.Result?, private val birthday: String?) : JsonObjectCallback() {
        override fun onSuccess(json: JSONObject?, id: Int) {
            if (json == null) {
                replyFail(result)
            } else {
                UserStore.setBirthday(mContext, birthday)
                replySuccess(result)
            }
        }
    }

    /**
     * Uses the same guard as updateGender, but identifies the user by getUserIdOrVisitId as an
     * explicit "userId" parameter instead of through addUserInfo.
     */
    fun updateBirthday(birthday: String?, result: MethodChannel.Result? = null) {
        if (!birthday.isNullOrEmpty() && UserStore.getBirthday(mContext) != birthday) {
            val callback = BirthdayUpdateCallback(result, birthday)
            RequestFactory.create().apply {
                setUrl("mobile_um/userManage/userInfoManage.action")
                addParam("userId", UserStore.getUserIdOrVisitId(mContext))
                addParam("birthday", birthday)
                addExtraParam("specifyVersion", "4.3.0")
            }.build().execute(callback)
        } else {
            replyFail(result)
        }
    }

    /**
     * A network failure replies fail. A non-null response stores the new avatar URL and then calls
     * UserStore.refreshTimestamp before replying success.
     */
    class AvatarUploadCallback(private val result: MethodChannel.Result?, private val url: String?) : JsonObjectCallback() {
        override fun onFailure(call: Call, e: Exception, id: Int) {
            replyFail(result)
        }

        override fun onSuccess(json: JSONObject?, id: Int) {
            if (json == null) {
                replyFail(result)
            } else {
                UserStore.setImageUrl(mContext, url)
                UserStore.refreshTimestamp()
                replySuccess(result)
            }
        }
    }

    /**
     * Skips the request and replies fail when the URL is empty or equals the stored one. The
     * endpoint is built from ServerConfig.mobileBaseUrl, and the account parameters come from
     * addAccountParams.
     */
    private fun uploadAvatar(url: String?, result: MethodChannel.Result? = null) {
        if (!url.isNullOrEmpty() && UserStore.getImageUrl(mContext) != url) {
            val callback = AvatarUploadCallback(result, url)
            RequestFactory.create().apply {
                setUrl("${ServerConfig.mobileBaseUrl}login/um/uploadedFiles")
                addParam("url", url)
                addAccountParams(mContext)
            }.build().execute(callback)
        } else {
            replyFail(result)
        }
    }

    /**
     * Arguments arrive as a list of two: a name and an optional JSON string. A handler that throws,
     * as get(0) does on an empty list, replies fail. A method name other than the two handled here
     * matches no branch, and the Dart call gets no reply.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Arguments that are not a List become null, which makes action and event null. For
            // rnSkipPage that reaches skipPage's else branch, which replies fail with an errorMsg
            // built from "null".
            val list = call.arguments as? List<*>
            if (call.method == "rnSkipPage") {
                val action = list?.get(0) as? String
                // getOrNull lets a one-element list through with a null second value, which
                // skipPage and callNativeEvent then parse into a null jsonObject.
                val param = list?.getOrNull(1) as? String
                skipPage(action, param, result)
            } else if (call.method == "rnCallEvent") {
                val event = list?.get(0) as? String
                val extra = list?.getOrNull(1) as? String
                callNativeEvent(event, extra, result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            replyFail(result)
        }
    }

    override fun onWeChatLogin(bundleData: String?) {
        // The wxAuthenticate event stored this Result under this key. If nothing was stored, or
        // the value is not a Result, the cast yields null and no reply is sent. An empty login
        // payload replies fail with an empty message; otherwise the payload is passed back as the
        // message.
        val result = PreferenceHelper.getInstance().get("wx_auth_call_back_success") as? MethodChannel.Result
        if (bundleData.isNullOrEmpty()) {
            replyFail(result, "")
        } else {
            replySuccess(result, bundleData)
        }
    }

    override fun onSelectProvince(name: String, id: Int) {
        // No Result is involved here. The selection is pushed to the Dart side as a
        // "selectedProvince" event; for example, name "Hebei" and id 7 give
        // {"name":"Hebei","id":7}.
        val jsonObject = JsonObject().apply {
            addProperty("name", name)
            addProperty("id", id)
        }
        val callbackParams = jsonObject.toString()
        EventReporter.report(event = EventWrap("selectedProvince", callbackParams))
    }

    fun skipPage(action: String?, param: String?, result: MethodChannel.Result?) {
        // Parsed once, up front. A null or malformed param makes jsonObject null instead of
        // throwing, so every branch must handle a missing object.
        val jsonObject = runCatching { JSONObject(param) }.getOrNull()
        when(action) {
            "callLogin" -> {
                mContext?.let {
                    val intent = Intent()
                    // The fast-login screen is used only when UserStore allows it. Without a
                    // context, nothing starts and no reply is sent.
                    if (UserStore.isCanLoginFast(mContext)) {
                        intent.setClass(it, OneClickLoginActivity::class.java)
                    } else {
                        intent.setClass(it, FreeLoginActivity::class.java)
                    }
                    it.startActivity(intent)
                    replySuccess(result)
                }
            }

            "callVideo" -> {
            }
            "callAboutUs" -> {
            }
            "callPay" -> {
            }
            "selectProvince" -> {
            }
            "callNativeWebView" -> {
                // optString returns an empty string for a missing key, and with no JSON at all
                // both values are null. Success is replied even when no context is available and
                // no screen opens.
                val title = jsonObject?.optString("title")
                val url = jsonObject?.optString("url")
                contextRef?.get()?.run {
                    startActivity(ZenvetiaWebActivity.newIntent(this, url, title))
                }
                replySuccess(result)
            }

            "callExamWork" -> {
            }

            "schoolReport" -> {
            }

            "changePassword" -> {
            }

            "test" -> {

            }
            else -> {
                // Unknown actions reply fail with a JSON message naming the action; for example,
                // action "foo" produces {"errorMsg":"没有找到方法foo,请更新至最新版本app"}.
                val jsonResult = JsonObject().apply {
                    addProperty("errorMsg", "没有找到方法" + action + ",请更新至最新版本app")
                }
                replyFail(result, jsonResult.toString())
            }
        }
    }

    fun callNativeEvent(event: String?, extra: String?, result: MethodChannel.Result?) {
        // A single Gson object used by the branches that return data; its toString becomes the
        // reply message.
        val callbackParams = JsonObject()
        val jsonObject = runCatching { JSONObject(extra) }.getOrNull()
        when (event) {
            "userInfo" -> {
                // A logged-out user still gets a reply, but as fail. That message carries the
                // visitor id, Wi-Fi state, order sum, education, register id, avatar and
                // auto-speak flag, with the personal fields set to empty strings.
                val isLogin = UserStore.isLoggedIn(mContext)
                if (isLogin) {
                    callbackParams.addProperty("userName", UserStore.getUserName(mContext))
                    callbackParams.addProperty("touristId", UserStore.getVisitId(mContext))
                    callbackParams.addProperty("mobile", UserStore.getPhoneNum(mContext))
                    callbackParams.addProperty("userId", UserStore.getUserIdString(mContext))
                    callbackParams.addProperty("FEMALE", UserStore.getSex(mContext))
                    callbackParams.addProperty("nickName", UserStore.getNickName(mContext))
                    callbackParams.addProperty(PreferenceKeys.isTeacher, UserStore.isTeacher(mContext))
                    callbackParams.addProperty("address", UserStore.getAddress(mContext))
                    callbackParams.addProperty("birthday", UserStore.getBirthday(mContext))
                    callbackParams.addProperty("district", UserStore.getDistrict(mContext))
                    callbackParams.addProperty("userAuth", UserStore.getUserAuth(mContext))
                    callbackParams.addProperty("orderSum", UserStore.getOrderSum(mContext))
                    callbackParams.addProperty("gender", UserStore.getSex(mContext))
                    callbackParams.addProperty(PreferenceKeys.isVip, UserStore.isVip(mContext))
                    callbackParams.addProperty("isWifi", CommonUtils.isWifiConnected(mContext))
                    callbackParams.addProperty("orderSum", UserStore.getOrderSum(mContext))
                    callbackParams.addProperty("education", UserStore.getUserEducation(mContext))

                    callbackParams.addProperty("registerId", UserStore.getUserRegisterId(mContext))
                    callbackParams.addProperty("avatar", UserStore.getImageUrl(mContext))
                    callbackParams.addProperty("isClose", UserStore.getWordAutoSpeak(mContext))
                    replySuccess(result, callbackParams.toString())
                } else {
                    callbackParams.addProperty("userName", "")
                    callbackParams.addProperty("touristId", UserStore.getVisitId(mContext))
                    callbackParams.addProperty("mobile", "")
                    callbackParams.addProperty("userId", "")
                    callbackParams.addProperty("FEMALE", "")
                    callbackParams.addProperty("nickName", "")
                    callbackParams.addProperty(PreferenceKeys.isTeacher, "")
                    callbackParams.addProperty("address", "")
                    callbackParams.addProperty("birthday", "")
                    callbackParams.addProperty("district", "")
                    callbackParams.addProperty("userAuth", "")
                    callbackParams.addProperty("orderSum", "")
                    callbackParams.addProperty("gender", "")
                    callbackParams.addProperty(PreferenceKeys.isVip, "")
                    callbackParams.addProperty("isWifi", CommonUtils.isWifiConnected(mContext))
                    // Gson's addProperty replaces an existing key, so the empty "orderSum" set
                    // above ends as UserStore.getOrderSum.
                    callbackParams.addProperty("orderSum", UserStore.getOrderSum(mContext))
                    callbackParams.addProperty("education", UserStore.getUserEducation(mContext))

                    callbackParams.addProperty("registerId", UserStore.getUserRegisterId(mContext))
                    callbackParams.addProperty("avatar", UserStore.getImageUrl(mContext))
                    callbackParams.addProperty("isClose", UserStore.getWordAutoSpeak(mContext))
                    replyFail(result, callbackParams.toString())
                }
            }
            "locationInfo" -> {
                // The stored value is split on ";", with the first part as longitude and the
                // second as latitude; for example, "116.40;39.90" gives longitude "116.40" and
                // latitude "39.90". With fewer than two parts the reply is still success, carrying
                // the empty object "{}".
                val latLng: String = UserStore.getLatLng(mContext)
                val arr = latLng.split(";".toRegex()).toTypedArray()
                if (arr.size > 1) {
                    callbackParams.addProperty("longitude", arr[0])
                    callbackParams.addProperty("latitude", arr[1])
                }
                replySuccess(result, callbackParams.toString())
            }
            "addTeacherWeChat" -> {
                // Without a context nothing happens and no reply is sent. When WeChat is
                // installed, the teacherWeChatID value is copied to the clipboard before WeChat
                // opens, so it can be pasted there; a missing key copies an empty string.
                mContext?.run {
                    if (WechatUtils.isWechatInstalled(this)) {
                        val wechatId = jsonObject?.optString("teacherWeChatID")
                        ClipboardUtils.copyText(this, wechatId)
                        ToastUtils.showToast(this, getString(R.string.video_add_teacher_copy_wechat))
                        WechatUtils.openWechat(this)
                        replySuccess(result)
                    } else {
                        ToastUtils.showToast(this, getString(R.string.wx_app_not_installed_tips))
                        replyFail(result, getString(R.string.wx_app_not_installed_tips))
                    }
                }

            }

            "showFailToast" -> {
                // The three toast events share one rule: a missing JSON object or an empty "text"
                // replies fail and shows nothing. Otherwise the error, success or warning toast
                // style is shown and success is replied.
                val text = jsonObject?.optString("text")
                if (!text.isNullOrEmpty()) {
                    ToastUtils.showError(mContext, text)
                    replySuccess(result)
                } else {
                    replyFail(result)
                }
            }

            "showCompleteToast" -> {
                val text = jsonObject?.optString("text")
                if (!text.isNullOrEmpty()) {
                    ToastUtils.showSuccess(mContext, text)
                    replySuccess(result)
                } else {
                    replyFail(result)
                }
            }

            "showWarnText" -> {
                val text = jsonObject?.optString("text")
                if (!text.isNullOrEmpty()) {
                    ToastUtils.showWarning(mContext, text)
                    replySuccess(result)
                } else {
                    replyFail(result)
                }
            }

            "configParam" -> {
                // A fixed value, so this reply is always {"config":"Release"}.
                val config = "Release"
                callbackParams.addProperty("config", config)
                replySuccess(result, callbackParams.toString())
            }

            "sendBroadcast" -> {
            }

            "setCalendarRemind" -> {
            }

            "timeLineShare" -> {
                // Success is replied even when jsonObject is null and nothing is shared. Invalid
                // Base64 makes Base64.decode throw; handleMethodCall catches that and replies fail.
                // Undecodable image bytes give a null bitmap.
                mContext?.run {
                    if (WechatUtils.isWechatInstalled(this)) {
                        if(jsonObject != null) {
                            val imgString = jsonObject.optString("imageBase64")
                            val imgByte = Base64.decode(imgString, Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size)
                            WeChatShare.shareImage(mContext, bitmap)
                        }
                        replySuccess(result)
                    } else {
                        ToastUtils.showToast(this, getString(R.string.wx_app_not_installed_tips))
                        replyFail(result, getString(R.string.wx_app_not_installed_tips))
                    }
                }
            }
            "wxAuthenticate" -> {
                // No reply is sent here. The Result is stored in PreferenceHelper before login
                // starts, so that onWeChatLogin can find it when the login broadcast arrives and
                // answer this same call.
                result?.run {
                    PreferenceHelper.getInstance().put("wx_auth_call_back_success", this)
                    WeChatLoginHelper.loginWithWeChat(mContext, false, mContext?.getString(R.string.wx_app_not_installed_tips))
                }
            }
            "weChatShare" -> {
            }
            "miniProgramShare" -> {
                mContext?.run {
                    if (WechatUtils.isWechatInstalled(this)) {
                        // Success is replied as soon as sharing starts, not when it finishes. With
                        // a missing JSON object nothing is shared, yet success is still replied.
                        jsonObject?.run {
                            val title = optString("title")
                            val desc = optString("description")
                            val pageUrl = optString("pageUrl")
                            val imageUrl = optString("imageUrl")
                            val imageBase64 = optString("imageBase64")
                            val miniProgramOriginalId = optString("miniProgramOriginalId")
                            val miniProgramPath = optString("miniProgramPath")
                            // A non-empty imageUrl takes precedence over imageBase64. The image is
                            // saved first and the share happens in the save callback, with a null
                            // thumbnail if saving failed. Otherwise the Base64 bytes are decoded
                            // here, and invalid Base64 throws into handleMethodCall's catch, which
                            // replies fail.
                            if(imageUrl.isNotEmpty()) {
                                saveImage(mContext, imageUrl, null) { success, path ->
                                    val bitmap = if (success) BitmapUtils.loadBitmap(path) else null
                                    WeChatShare.shareMiniProgram(mContext, pageUrl, miniProgramOriginalId, miniProgramPath, title, desc, bitmap, 128)
                                }
                            } else {
                                val imgByte = Base64.decode(imageBase64, Base64.DEFAULT)
                                val bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size)
                                WeChatShare.shareMiniProgram(mContext, pageUrl, miniProgramOriginalId, miniProgramPath, title, desc, bitmap, 128)
                            }
                        }
                        replySuccess(result)
                    } else {
                        ToastUtils.showToast(this, getString(R.string.wx_app_not_installed_tips))
                        replyFail(result, getString(R.string.wx_app_not_installed_tips))
                    }
                }
            }
            "gotoMiniProgram" -> {
                val context = mContext
                // Opens the mini program only when both a context and JSON are present; no reply
                // is sent on any path.
                if (context != null && jsonObject != null) {
                    val miniProgramOriginalId = jsonObject.optString("miniProgramOriginalId")
                    val miniProgramPath = jsonObject.optString("miniProgramPath")
                    WechatUtils.openLaunchActivity(context, miniProgramOriginalId, miniProgramPath)
                }
            }
            "updateUserInfo" -> {
                // Only the nickname path replies to the Dart call: either validateNickname replies
                // fail itself, or NicknameUpdateCallback replies after the server answers. The
                // other three updates get no Result, so their outcomes are not reported. Each
                // field goes in its own request and is skipped when empty or unchanged. With no
                // JSON object nothing runs and no reply is sent.
                jsonObject?.run {
                    val nickname = optString("nickName")
                    val birthday = optString("birthday")
                    val gender = optString("gender")
                    val avatarUrl = optString("avatarUrl")
                    if (validateNickname(nickname, result)) {
                        updateNickname(nickname, result)
                    }

                    updateBirthday(birthday)
                    updateGender(gender)
                    uploadAvatar(avatarUrl)
                }
            }
            "getRnSchemeUri" -> {
                // The cast throws on a non-String value, and handleMethodCall turns that into a
                // fail reply.
                val schemeUri = PreferenceHelper.getInstance().get("rnSchemeUri") as String?
                if (schemeUri.isNullOrEmpty()) {
                    replyFail(result)
                } else {
                    replySuccess(result, schemeUri)
                }
            }
            "deviceInfo" -> {
                // For example, SDK_INT 34 gives osVersion "android-34".
                val version = Build.VERSION.SDK_INT
                callbackParams.addProperty("osVersion", "android-$version")
                callbackParams.addProperty("appVersion", CommonUtils.getVersionName())
                callbackParams.addProperty("platform", "android")
                replySuccess(result, callbackParams.toString())
            }
            "checkNewVersion" -> {
                // Replies only when a version event has been recorded; with none, the call gets no
                // reply. doUpdate follows the same rule and answers with the empty object "{}".
                VersionUpdateEvent.currentEvent?.let {
                    callbackParams.addProperty("versionName", it.versionName)
                    callbackParams.addProperty("versionCode", it.versionCode)
                    callbackParams.addProperty("appUrl", it.apkUrl)
                    callbackParams.addProperty("versionDesc", it.versionDetail)
                    callbackParams.addProperty("needUpdate", it.needUpdate)
                    replySuccess(result, callbackParams.toString())
                }
            }
            "doUpdate" -> {
                VersionUpdateEvent.currentEvent?.let {
                    ApkDownloadManager.downloadEvent(contextRef?.get(), it, false, true)
                    replySuccess(result, callbackParams.toString())
                }
            }
            "callLogOut" -> {
                // The order matters. The stored user is logged out, a "loginState" event with
                // {"value":"out"} is reported and the call is answered. Only then is the context,
                // which must be an Activity here, finished. The local callbackParams hides the
                // shared one.
                UserStore.logOutAppUser(mContext)
                //退出登录回调
                val callbackParams = JsonObject().apply {
                    addProperty("value", "out")
                }
                EventReporter.report(event = EventWrap("loginState", callbackParams.toString()))
                replySuccess(result)
                (mContext as Activity).finish()
            }
            "AccountUtils" -> {
                // Passes the parsed JSON, which may be null, and the Result to UserInfoChannel.
                // The context must already be set.
                UserInfoChannel.handleCall(mContext!!, jsonObject, result)
            }
            else -> {
                // Same fallback as in skipPage, but naming the event instead of the action.
                val jsonResult = JsonObject().apply {
                    addProperty("errorMsg", "没有找到方法" + event + ",请更新至最新版本app")
                }
                replyFail(result, jsonResult.toString())
            }
        }
    }
}
