/*
 * Runs the network side of the login screen. Each public method builds a form request with
 * HttpClient for one step: account check, sending or checking an SMS code, login by code,
 * password, one-key token or WeChat, or WeChat binding. It then turns the JSON reply into calls on
 * the LoginView. The SMS check stores a token in UserStore, which the code, password and binding
 * logins later send. Every successful login ends in requestUserInfo, which fetches the profile
 * through Retrofit, uploads one first when the server has none, saves the user, reports the login
 * event and calls onLoginSuccess.
 */
package com.zenvetia.app.ui.launching

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.JsonObject
import com.zenvetia.core.net.DeviceInfo
import com.zenvetia.core.net.http.HttpClient
import com.zenvetia.core.net.http.callback.JsonObjectCallback
import com.zenvetia.core.net.http.callback.JsonResponseCallback
import com.zenvetia.core.netretrofit.bean.RespDataJsonObj
import com.zenvetia.core.netretrofit.bean.RespDataString
import com.zenvetia.core.netretrofit.client.RetrofitClient
import com.zenvetia.core.utils.UserStore
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.NetworkUtils
import com.zenvetia.core.utils.SharedPrefs
import com.melsanor.piappleeng.EventReporter
import com.melsanor.piappleeng.EventWrap
import okhttp3.Call
import org.json.JSONObject
import retrofit2.Callback
import retrofit2.Response
import userinfo.api.UserInfoApi
import java.net.SocketTimeoutException

/**
 * Keeps only a nullable view. Callbacks reach it through v?, so a null view skips the UI call, but
 * the context getter still dereferences it.
 */
open class LoginPresenter(private var v: LoginView?) {
    /**
     * Read again from the view on each use. The !! throws a NullPointerException whenever v is
     * null, so any method or callback that needs a context fails once the view is gone.
     */
    private val context: Context?
        get() = v!!.getContext()

    /**
     * A timeout always replaces the caller's message. Otherwise the message is replaced when no
     * network is available, and kept when one is. The !! throws if the view is null.
     */
    private fun showError(e: Exception?, msg: String?) {
        var msg = msg
        if (e is SocketTimeoutException) {
            msg = "网络超时"
        } else if (!CommonUtils.isNetworkAvailable(context)) {
            msg = "网络未连接"
        }
        v?.showMessage(msg)
    }

    /**
     * Sent as mobileType: 2 for a phone stored as abroad, 0 otherwise. verifySmsCode computes the
     * same value inline for its type field.
     */
    private val mobileType: Int
        get() = if (UserStore.isAbroadPhone(context)) 2 else 0

    /**
     * Empty for a domestic phone. For an abroad phone, the stored country code is split on commas
     * and the second part is sent, so a stored "a,b" gives "b". A value without a comma has no
     * index 1, and the lookup throws.
     */
    private val nationCode: String
        private get() {
            var nationCode = ""
            if (UserStore.isAbroadPhone(context)) {
                val countryCode = UserStore.getCountryCode(context)
                nationCode = countryCode.split(",")[1]
            }
            return nationCode
        }

    /**
     * Asks the server whether the number has an account and reports the answer through
     * onAccountChecked. Failures show the reply's errMsg, which becomes an empty string when the
     * field is missing, because no default is given.
     */
    fun checkAccountExist(mobile: String) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("loginAccount", mobile)
        builder.putParams("loginMethod", "check")
        builder.putParams("channel", "android_app")
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "校验手机号失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                // A null reply and an empty object both count as length 0 and end here. The code
                // below therefore always has a non-null jsonObj with at least one key.
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("校验手机号失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    // optInt yields 0 when rs is missing or not a number, so such a reply takes
                    // the failure branch below, just like any code other than 1.
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg")
                    v?.showMessage(errMsg)
                    // Each failure path passes its rs on, but registerDevice acts only on 1101, so
                    // for example rs 0 does nothing more.
                    registerDevice(rs)
                } else {
                    val resultMsg = jsonObj?.optJSONObject("resultMessage")
                    // A missing resultMessage, a missing userId and the value "-1" all give "-1",
                    // which the view receives as true. Any other userId, for example "42", gives
                    // false.
                    val userId = resultMsg?.optString("userId", "-1") ?: "-1"
                    v?.onAccountChecked(userId == "-1")
                }
            }
        })
    }

    /**
     * Checks an SMS code with the server and keeps the returned smsToken for the login methods.
     * This uses JsonResponseCallback, whose own onError runs before showError here.
     */
    fun verifySmsCode(mobile: String, code: String) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/util/checkSMS.action")
        builder.putParams("mobile", mobile)
        builder.putParams("code", code)
        // Same rule as mobileType: 2 for an abroad phone, else 0.
        builder.putIntParams("type", if (UserStore.isAbroadPhone(context)) 2 else 0)
        builder.putParams("nationCode", nationCode)
        builder.build().execute(object : JsonResponseCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                super.onError(call, e, id)
                showError(e, "验证码输入错误")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("验证码输入错误")
                    return
                }
                val smsToken = jsonObj?.optString("smsToken")
                // Rejects both a null token and an empty one. The token is stored before
                // onSmsCodeVerified so the later login calls can read it through getSmsToken.
                if (!TextUtils.isEmpty(smsToken)) {
                    UserStore.setSmsToken(context, smsToken)
                    v?.onSmsCodeVerified()
                } else {
                    v?.showMessage("验证码输入错误")
                }
            }
        })
    }

    /**
     * Requests an SMS code for the number. The type put last is 2 for an abroad phone and
     * loginType otherwise.
     */
    fun sendSms(mobile: String, loginType: Int) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/util/sendSMS.action")
        builder.putParams("mobile", mobile)
        builder.putIntParams("type", loginType)
        builder.putIntParams("type", if (UserStore.isAbroadPhone(context)) 2 else loginType)
        builder.putParams("nationCode", nationCode)
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "发送失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                // An empty response ends here with no message and without onSmsSent, unlike the
                // other failure paths.
                if ((jsonObj?.length()?:0) < 1) {
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    // Unlike checkAccountExist, a reply without errMsg falls back to the fixed
                    // send-failure text instead of an empty string.
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg", "发送失败")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    v?.onSmsSent()
                }
            }
        })
    }

    /**
     * Logs in with the SMS token that verifySmsCode stored, so a successful verifySmsCode must
     * come first. buildAccount is forwarded as a boolean form field.
     */
    fun loginByCode(mobile: String, buildAccount: Boolean) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("loginAccount", mobile)
        builder.putParams("loginMethod", "code")
        builder.putParams("loginSMSToken", UserStore.getSmsToken(context))
        builder.putBooleanParams("buildAccount", buildAccount)
        builder.putParams("channel", "android_app")
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.addCommonParams(context)
        builder.addUserParams(context)
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "登录失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("登录失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg", "登录失败")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    // A success reply without a resultMessage object returns silently: no message
                    // is shown and no login happens.
                    val resultMsg = jsonObj?.optJSONObject("resultMessage") ?: return
                    // The number passed in, not one taken from the reply, becomes the saved phone.
                    requestUserInfo(resultMsg, mobile)
                }
            }
        })
    }

    /**
     * Password login. The stored SMS token is added only when usePwd is true, after the common and
     * user parameters.
     */
    fun loginByPassword(mobile: String, password: String, usePwd: Boolean) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("loginAccount", mobile)
        builder.putParams("loginPsw", password)
        builder.putParams("loginMethod", "pwd")
        builder.putParams("channel", "android_app")
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.addCommonParams(context)
        builder.addUserParams(context)
        if (usePwd) {
            builder.putParams("loginSMSToken", UserStore.getSmsToken(context))
        }
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "登录失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("登录失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg", "登录失败")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    val resultMessage = jsonObj?.optJSONObject("resultMessage") ?: return
                    requestUserInfo(resultMessage, mobile)
                }
            }
        })
    }

    /**
     * One-key login with a token. The caller passes no phone number, so the account saved later is
     * taken from the reply.
     */
    fun loginByOneKey(token: String) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("loginMethod", "oneKeyLogin")
        builder.putParams("oneKeyToken", token)
        builder.putParams("appSiteId", CommonUtils.getChannelName(context))
        builder.putParams("channel", "android_app")
        // Sends the string stored under aUpdata in SharedPrefs, or an empty string when nothing is
        // stored.
        builder.putParams("updata", SharedPrefs.getInstance(context).getString("aUpdata", ""))
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.addCommonParams(context)
        builder.addUserParams(context)
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "登录失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("登录失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg", "登录失败")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    val resultMessage = jsonObj?.optJSONObject("resultMessage") ?: return
                    // optString gives an empty string when the reply has no mobile, and that empty
                    // value is then passed on as the phone.
                    val loginAccount = resultMessage.optString("mobile")
                    requestUserInfo(resultMessage, loginAccount)
                }
            }
        })
    }

    /**
     * Logs in with a WeChat code. If resultMessage carries no real userId, no login follows and
     * the view gets onWechatNotBound instead.
     */
    fun loginByWechat(code: String) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("wechatCode", code)
        builder.putParams("loginMethod", "wechat")
        builder.putParams("channel", "android_app")
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.addCommonParams(context)
        builder.addUserParams(context)
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "微信登录失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("微信登录失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    val resultMessage = jsonObj?.optJSONObject("resultMessage") ?: return
                    val userId = resultMessage.optString("userId", "-1")
                    // A userId of "-1", or a missing one (the default), counts as unbound. Any
                    // other id, for example "1001", logs in with the reply's mobile.
                    if ((userId ?: "-1") != "-1") {
                        val loginAccount = resultMessage.optString("mobile")
                        requestUserInfo(resultMessage, loginAccount)
                    } else {
                        v?.onWechatNotBound()
                    }
                }
            }
        })
    }

    /**
     * Links a WeChat code to a phone account, always sending the stored SMS token and
     * bindWxAccount=true. When usePwdSmsToken is true, the password and buildAccount=true are
     * added as well.
     */
    fun bindWechat(code: String, mobile: String, password: String, usePwdSmsToken: Boolean) {
        val builder = HttpClient
                .newRequest()
        builder.url("login/userManage/userLoginNew.action")
        builder.putParams("wechatCode", code)
        builder.putParams("loginAccount", mobile)
        builder.putParams("loginSMSToken", UserStore.getSmsToken(context))
        builder.putBooleanParams("bindWxAccount", true)
        builder.putParams("loginMethod", "wechat")
        builder.putParams("channel", "android_app")
        builder.putIntParams("mobileType", mobileType)
        builder.putParams("nationCode", nationCode)
        builder.addCommonParams(context)
        builder.addUserParams(context)
        if (usePwdSmsToken) {
            builder.putParams("loginPsw", password)
            builder.putBooleanParams("buildAccount", true)
        }
        builder.build().execute(object : JsonObjectCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                showError(e, "微信登录失败")
            }

            override fun onSuccess(jsonObj: JSONObject?, id: Int) {
                if ((jsonObj?.length()?:0) < 1) {
                    v?.showMessage("微信登录失败")
                    return
                }
                var rs: Int? = null
                if (jsonObj != null) {
                    rs = jsonObj.optInt("rs")
                }
                if (rs == null || rs != 1) {
                    val errMsg = if (jsonObj == null) null else jsonObj.optString("errMsg", "微信登录失败")
                    v?.showMessage(errMsg)
                    registerDevice(rs)
                } else {
                    val resultMessage = jsonObj?.optJSONObject("resultMessage") ?: return
                    // As in loginByCode, the mobile passed in is saved as the phone.
                    requestUserInfo(resultMessage, mobile)
                }
            }
        })
    }

    /**
     * Every login-step failure calls this with the reply's rs. Only rs 1101 sends the device
     * identifiers to the server; any other code or null returns at once.
     */
    fun registerDevice(rs: Int?) {
        if (rs == null || rs != 1101) {
            return
        }
        val builder = HttpClient
                .newRequest()
        builder.url("login/util/registeredDevice.action")
        builder.putParams("imei", DeviceInfo.getDeviceId(context))
        builder.putParams("oaid", "")
        builder.putParams("androidId", DeviceInfo.getAndroidId(context))
        builder.putParams("macAddress", NetworkUtils.getWlanMacAddress())
        builder.putParams("serialNumber", DeviceInfo.getSimSerialNumber(context))
        builder.putParams("deviceModel", DeviceInfo.getDeviceModel())
        builder.putParams("os", "android")
        builder.putParams("regId", UserStore.getPushRegId(context))
        builder.putParams("appSiteId", CommonUtils.getChannelName(context))
        builder.addCommonParams(context)
        builder.addUserParams(context)
        // A failed registration is only logged under TAG; the view is never told.
        builder.build().execute(object : JsonResponseCallback() {
            override fun onError(call: Call, e: Exception?, id: Int) {
                Log.e(TAG, "{registerDeviceUUID} onError: " + e?.message)
            }

            override fun onSuccess(jsonObject: JSONObject?, id: Int) {
                if (jsonObject != null) {
                    val dataObject = jsonObject.optJSONObject("data")
                    if (dataObject != null) {
                        // Stores the uuid from the reply's data object, or -1 when data has no
                        // uuid. A reply without a data object leaves the stored uuid unchanged.
                        val uuid = dataObject.optLong("uuid", -1)
                        UserStore.setDeviceUuid(context, uuid)
                    }
                }
            }
        })
    }

    /**
     * Starts the asynchronous profile fetch that finishes every successful login. The callback
     * keeps the login reply and the account so it can build or update the saved user.
     */
    private fun requestUserInfo(resultMsg: JSONObject, loginAccount: String) {
        // optInt gives 0 when the reply has no numeric userId, and 0 is then the id fetched.
        val userId = resultMsg.optInt("userId")
        val service = RetrofitClient.createService(UserInfoApi::class.java)
        val callback = UserInfoCallback(this, userId, resultMsg, loginAccount)
        service.getUserInfo(userId).enqueue(callback)
    }

    /**
     * Uploads a profile JSON and hands the result to the caller's callback, which UserInfoCallback
     * uses to fetch the profile again.
     */
    fun postUserInfo(param: JSONObject, callback: Callback<RespDataString>) {
        val service = RetrofitClient.createService(UserInfoApi::class.java)
        service.saveUserInfo(param).enqueue(callback)
    }

    /**
     * Reports a loginState event whose payload is the JSON text {"value":"in"}. UserInfoCallback
     * calls it just before onLoginSuccess.
     */
    fun publishLoginState() {
        val callbackParams = JsonObject()
        callbackParams.addProperty("value", "in")
        EventReporter.report(event = EventWrap("loginState", callbackParams.toString()))
    }

    /**
     * Finishes a login once the profile fetch answers. userJson is the resultMessage object from
     * the login reply and is changed in place, so the values merged from the server are the ones
     * saved.
     */
    private class UserInfoCallback(private val presenter: LoginPresenter, private val userId: Int, private val userJson: JSONObject, private val phone: String) : Callback<RespDataJsonObj> {
        override fun onFailure(call: retrofit2.Call<RespDataJsonObj>, t: Throwable) {
            presenter.v?.showMessage("登录失败")
        }

        override fun onResponse(call: retrofit2.Call<RespDataJsonObj>, response: Response<RespDataJsonObj>) {
            // An HTTP error, an empty body, or a body whose isSuccess is false all end the login
            // with the fixed failure message, and nothing is saved.
            if (!response.isSuccessful || response.body() == null || !response.body()!!.isSuccess()) {
                presenter.v?.showMessage("登录失败")
                return
            }
            // A null value means the server has no profile for this userId. Any non-null object is
            // merged below.
            val data = response.body()!!.value
            if (data == null) {
                // No profile on the server yet: upload the local one, then fetch it again
                val userInfo = JSONObject()
                userInfo.put("userId", userId)
                userInfo.put("userName", userJson.optString("nickName"))
                userInfo.put("sex", userJson.optString("sex"))
                userInfo.put("birthday", userJson.optString("birthday"))
                userInfo.put("headImgUrl", userJson.optString("imageUrl"))
                userInfo.put("phone", phone)
                presenter.postUserInfo(userInfo, SaveUserInfoCallback(this))
                // The user is saved from the login reply right away, before the upload answers, so
                // UserStore holds it even if the upload fails.
                UserStore.saveUserFromJson(presenter.context, userJson, phone)
                // The login is reported once, by the refetch that SaveUserInfoCallback starts.
                return
            } else {
                // isNull is true for a missing key as well as for JSON null, so either case stores
                // "" rather than the text "null". For example, data {"userName":"Ann"} gives
                // nickName "Ann" and birthday "".
                userJson.put("birthday", if (data.isNull("birthday")) "" else data.optString("birthday"))
                userJson.put("nickName", if (data.isNull("userName")) "" else data.optString("userName"))
                userJson.put("imageUrl", if (data.isNull("headImgUrl")) "" else data.optString("headImgUrl"))
                userJson.put("sex", if (data.isNull("sex")) "" else data.optString("sex"))
                UserStore.saveUserFromJson(presenter.context, userJson, phone)
                UserStore.setUserEducation(presenter.context, if (data.isNull("educational")) "" else data.optString("educational"))
                // registerId and isClose are read with optInt, so a missing or non-numeric value
                // is stored as 0.
                UserStore.setUserRegisterId(presenter.context, data.optInt("registerId"))
                UserStore.setImageUrl(presenter.context, if (data.isNull("headImgUrl")) "" else data.optString("headImgUrl"))
                UserStore.setWordAutoSpeak(presenter.context, data.optInt("isClose"))
            }
            // The event is reported before the view learns of the login, so listeners see the new
            // state first.
            presenter.publishLoginState()
            presenter.v?.onLoginSuccess()
        }

        /**
         * Nested in UserInfoCallback, it reads that class's private presenter, userJson and phone
         * through the callback field. The new fetch takes the merge branch if the server now
         * returns the profile.
         */
        class SaveUserInfoCallback(private val callback: UserInfoCallback) : Callback<RespDataString> {
            override fun onFailure(call: retrofit2.Call<RespDataString>, t: Throwable) {
                callback.presenter.v?.showMessage("登录失败")
            }

            override fun onResponse(call: retrofit2.Call<RespDataString>, response: Response<RespDataString>) {
                // Only a saved profile is fetched again; a failed upload ends the login like a failed fetch.
                if (!response.isSuccessful || response.body() == null || !response.body()!!.isSuccess()) {
                    callback.presenter.v?.showMessage("登录失败")
                    return
                }
                // Passes the stored login reply and phone, so the second fetch reads the same
                // userId again from that reply.
                callback.presenter.requestUserInfo(callback.userJson, callback.phone)
            }
        }
    }

    companion object {
        /**
         * Tag used for the device registration error log.
         */
        private const val TAG = "LoginBasePresenter"
    }
}
