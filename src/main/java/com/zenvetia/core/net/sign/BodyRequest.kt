/*
 * Builds the OkHttp request body for a request whose fields are held by the inherited base class,
 * choosing form, multipart or JSON text encoding from bodyType. The override d() reads the
 * inherited map c_3 and hands it to one of three private builders. setBodyType has to be called
 * before d() runs, otherwise the form encoding default is used. For JSON, each value string is
 * tried as a JSON object, then as a JSON array, and only then stored as a plain string.
 */
package com.zenvetia.core.net.sign

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BodyRequest(
    url: String?,
    tag: Any?,
    params: MutableMap<String, String>?,
    headers: MutableMap<String, String>?,
    files: MutableList<d.f.a.a.b.c.a>?,
    method: Int
) : d.f.a.a.d.d_2(url, tag, params, headers, files, method) {

    private val contentType = "application/json;charset=UTF-8"

    // 用于可以在外部改变body类型
    private var bodyType: BodyType = BodyType.CommonType


    /**
     * The when covers all three enum values, so a new BodyType must be added here too.
     */
    override fun d(): RequestBody? {

        return when (bodyType) {
            BodyType.CommonType -> {
                buildFormBody(c_3)
            }
            BodyType.MultipartFormType -> {
                buildMultipartBody(c_3)
            }
            BodyType.TextBodyType -> {
                val jsonString = toJsonString(c_3)
                buildTextBody(jsonString)
            }
        }
    }


    private fun buildFormBody(params: Map<String, String>?): RequestBody? {
        val builder = FormBody.Builder()
        // A null or empty map still yields an empty form body rather than null.
        if (params != null && !params.isEmpty()) {
            for (key in params.keys) {
                if (params[key] != null) {
                    builder.add(key, params[key]!!)
                }
            }
        }
        return builder.build()
    }


    private fun buildMultipartBody(params: Map<String, String>?): RequestBody? {
        val builder = MultipartBody.Builder()
        // FORM makes the body multipart/form-data, so each entry becomes a named text part.
        builder.setType(MultipartBody.FORM)
        if (params != null && !params.isEmpty()) {
            for (key in params.keys) {
                if (params[key] != null) {
                    builder.addFormDataPart(key, params[key]!!)
                }
            }
        }
        return builder.build()
    }

    private fun buildTextBody(text: String?): RequestBody? {
        // Null text becomes an empty body with the JSON media type, not a missing body.
        val body = text ?: ""
        return RequestBody.create(contentType.toMediaTypeOrNull(), body)
    }

    private fun toJsonString(params: Map<String, String>?): String {
        val jsonObject = JSONObject()

        if (params != null && !params.isEmpty()) {
            for (key in params.keys) {
                try {
                    // Nested JSON is embedded as structure, so a value {"a":1} under key k gives
                    // {"k":{"a":1}} instead of a quoted string.
                    val childObj = JSONObject(params[key]!!)
                    jsonObject.put(key, childObj)
                    continue
                } catch (ignore: JSONException) {

                }
                try {
                    val childArray =
                        JSONArray(params[key]!!)
                    jsonObject.put(key, childArray)
                    continue
                } catch (ignore: JSONException) {

                }

                // Anything that parses as neither, e.g. "42" or "abc", is stored as a JSON string.
                jsonObject.put(key, params[key]!!)
            }
        }
        return jsonObject.toString()
    }

    fun setBodyType(type: BodyType) {
        bodyType = type
    }

    public enum class BodyType {
        CommonType, MultipartFormType, TextBodyType
    }


}
