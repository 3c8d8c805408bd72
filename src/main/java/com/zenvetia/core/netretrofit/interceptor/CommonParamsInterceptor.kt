/*
 * Injects shared parameters into POST requests that opt in with a common_params header listing
 * comma-separated tokens. intercept strips that header and picks rebuildFormBody or
 * rebuildJsonBody from the body's content type. It then resets Content-Length for the new body.
 * Both rebuild methods map the same tokens to the same fields, reading user and location data from
 * UserStore, the app key from NetEnv, and version data from the device and package. Tokens they
 * don't know are skipped.
 */
package com.zenvetia.core.netretrofit.interceptor

import android.app.Application
import android.os.Build
import android.text.TextUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenvetia.core.net.NetEnv
import com.zenvetia.core.utils.AppInfo
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.UserStore
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 添加公共参数
 *
 * 大体流程:
 * 1.不存在body:创建FormBody,添加公共参数;
 * 2.存在body,Json:读取请求body,加入公共参数,重新生成body;
 * 3.存在body,FormBody:读取请求body,加入公共参数,重新生成body;
 * 4.从请求头取出公共参数字段;
 * 4.1 不包含头,直接返回原请求;
 * 4.2 去除对应字段
 * 5.获取请求Body的类型
 * 5.1 不存在,直接加入公共参数生成新body;
 * 5.2 存在:
 * 5.2.1 ApplicationJson,使用JsonObject加入公参,组成新body
 * 5.2.2 FormObject,读取已有FormBody所有键值对,并加入公参,组成新body
 */
class CommonParamsInterceptor : Interceptor {

    /**
     * Copies any existing form pairs into a new builder, then appends fields for each token.
     * FormBody keeps duplicates, so a field already present or a token listed twice gives repeated
     * names. For example, the tokens userId and version_info append userId, osVersion, appVersion
     * and channelCode.
     */
    fun rebuildFormBody(body: FormBody?, commonParams: Array<String>): RequestBody {
        val formBodyBuilder = if (body == null) FormBody.Builder() else {
            val temp = FormBody.Builder()
            for (i in 0 until body.size) {
                temp.add(body.name(i), body.value(i))
            }
            temp
        }
        val application: Application = AppInfo.getInstance().getApplication()
        for (key in commonParams) {
            when (key) {
                USER_ID -> {
                    val userId = UserStore.getUserIdString(application)
                    formBodyBuilder.add(USER_ID, userId)
                }
                CHANNEL_APP_ID -> {
                    val channelAppId = NetEnv.getAppKey()
                    formBodyBuilder.add(
                        CHANNEL_APP_ID,
                        channelAppId
                    )
                }
                VERSION_INFO -> {
                    formBodyBuilder.add(
                        OS_VERSION,
                        "Android-" + Build.VERSION.SDK_INT
                    )
                    val appVersion = CommonUtils.getVersionNameForContext(application)
                    formBodyBuilder.add(APP_VERSION, appVersion)
                    formBodyBuilder.add(CHANNEL_CODE, "CS_APP_ANDROID")
                }
                CITY_LATLAN -> {
                    val latLan = UserStore.getLatLng(application)
                    // The stored value is longitude then latitude, separated by a semicolon:
                    // "116.4;39.9" gives longitude 116.4 and latitude 39.9. With fewer than two
                    // parts, both are sent as empty strings.
                    val latLans =
                        latLan.split(";").toTypedArray()
                    var latitude = ""
                    var longitude = ""
                    if (latLans.size > 1) {
                        longitude = latLans[0]
                        latitude = latLans[1]
                    }
                    val province = UserStore.getProvinceName(application)
                    formBodyBuilder.add(PROVINCE, province)
                    val city = UserStore.getCityName(application)
                    formBodyBuilder.add(CITY, city)
                    formBodyBuilder.add(LATITUDE, latitude)
                    formBodyBuilder.add(LONGITUDE, longitude)
                }
                else -> {}
            }
        }
        return formBodyBuilder.build()
    }

    /**
     * Parses the existing body into a JsonObject, or starts an empty one when the body is missing,
     * empty or unreadable, then sets fields per token. addProperty overwrites a field of the same
     * name, while the form path appends.
     */
    fun rebuildJsonBody(body: RequestBody?, commonParams: Array<String>): RequestBody {
        var oldBody = readBodyAsString(body)
        val oldBodyObject: JsonObject
        if (oldBody == null || oldBody.isEmpty()) {
            oldBodyObject = JsonObject()
        } else {
            val jsonParser = JsonParser()
            // The body must be a top-level JSON object; an array or primitive fails this cast.
            oldBodyObject = jsonParser.parse(oldBody) as JsonObject
        }
        val application: Application = AppInfo.getInstance().getApplication()

        for (key in commonParams) {
            when (key) {
                USER_ID -> {
                    val userId = UserStore.getUserIdString(application)
                    oldBodyObject.addProperty(USER_ID, userId)
                }
                CHANNEL_APP_ID -> {
                    val channelAppId = NetEnv.getAppKey()
                    oldBodyObject.addProperty(CHANNEL_APP_ID, channelAppId)
                }
                VERSION_INFO -> {
                    oldBodyObject.addProperty(OS_VERSION, "Android-" + Build.VERSION.SDK_INT)
                    oldBodyObject.addProperty(APP_VERSION, CommonUtils.getVersionNameForContext(application))
                    oldBodyObject.addProperty(CHANNEL_CODE, "CS_APP_ANDROID")
                }
                CITY_LATLAN -> {
                    val latLan = UserStore.getLatLng(application)
                    val latLans = latLan.split(";").toTypedArray()
                    var latitude = ""
                    var longitude = ""
                    if (latLans.size > 1) {
                        longitude = latLans[0]
                        latitude = latLans[1]
                    }
                    oldBodyObject.addProperty(PROVINCE, UserStore.getProvinceName(application))
                    oldBodyObject.addProperty(CITY, UserStore.getCityName(application))
                    oldBodyObject.addProperty(LATITUDE, latitude)
                    oldBodyObject.addProperty(LONGITUDE, longitude)
                }
                else -> {}
            }
        }
        oldBody = oldBodyObject.toString()
        // The new body always carries JSON_MEDIA_TYPE with a UTF-8 charset, whatever the original
        // declared.
        return oldBody.toRequestBody(JSON_MEDIA_TYPE)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 只拦截POST请求
        if (request.method != "POST") {
            // Non-POST requests are forwarded as they are, common_params header included.
            return chain.proceed(request)
        }

        val headers = request.headers
        val commonParamsHeader: String? = headers[COMMON_PARAM_HEADER]
        if (commonParamsHeader.isNullOrEmpty()) {
            return chain.proceed(request)
        }

        // The opt-in header is removed from each request that gets past the checks above.
        val newRequestBuilder = request.newBuilder()
            .headers(headers.newBuilder().removeAll(COMMON_PARAM_HEADER).build())

        // 这里分割公共参数字段
        val commonParams = TextUtils.split(
            commonParamsHeader, ","
        )
        // 公共参数字段为空,无需操作
        if (commonParams == null || commonParams.isEmpty()) {
            newRequestBuilder.method(request.method, request.body)
            return chain.proceed(newRequestBuilder.build())
        }
        // Tokens are matched exactly, without trimming. A header of "userId, version_info" yields
        // " version_info", which no branch recognizes.
        var body = request.body
        val type = body?.contentType()?.toString()
        // 请求类型为空,默认按照FormBody处理
        if (type.isNullOrEmpty() || type == "null") {
            // No body, or a body without a content type, gets a fresh form body holding only the
            // common fields. Any original body content is not copied.
            body = rebuildFormBody(null, commonParams)
        } else if (type.contains(CONTENT_TYPE_JSON, true)) {
            // Content types are matched case-insensitively by substring, so
            // application/json;charset=UTF-8 also takes the JSON path.
            body = rebuildJsonBody(body, commonParams)
        } else if (type.contains(CONTENT_TYPE_FORM, true)) {
            // The form branch requires the body to be an okhttp FormBody instance; another body
            // class with a form content type fails this cast.
            body = rebuildFormBody(body as FormBody, commonParams)
        }
        // Bodies of any other content type, such as multipart, pass through unchanged, though
        // Content-Length is still rewritten.
        newRequestBuilder.method(request.method, body)
        // 按新的body重新设置Content-Length
        newRequestBuilder.removeHeader(CONTENT_LENGTH)
        // The length is recomputed from the rebuilt body. For example, the form body "a=1" (3
        // bytes) becomes "a=1&userId=42" (13 bytes).
        val contentLength = if (body == null) "0" else body.contentLength().toString()
        newRequestBuilder.addHeader(CONTENT_LENGTH, contentLength)
        return chain.proceed(newRequestBuilder.build())
    }

    companion object {
        private const val CONTENT_TYPE_JSON = "application/json"
        private const val CONTENT_TYPE_FORM = "application/x-www-form-urlencoded"
        private val JSON_MEDIA_TYPE = "application/json;charset=UTF-8".toMediaTypeOrNull()
        private const val CONTENT_LENGTH = "Content-Length"
        /**
         * userId and channelAppId are each both a token and a field name. version_info and
         * city_latlan are tokens that expand into several fields.
         */
        private const val COMMON_PARAM_HEADER = "common_params"

        private const val USER_ID = "userId"
        private const val CHANNEL_APP_ID = "channelAppId"
        private const val VERSION_INFO = "version_info"
        private const val OS_VERSION = "osVersion"
        private const val APP_VERSION = "appVersion"
        private const val CHANNEL_CODE = "channelCode"
        private const val CITY_LATLAN = "city_latlan"
        private const val PROVINCE = "province"
        private const val LATITUDE = "latitude"
        private const val LONGITUDE = "longitude"
        private const val CITY = "city"
    }
}
