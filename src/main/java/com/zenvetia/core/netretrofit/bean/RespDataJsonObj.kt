/*
 * Wraps a code/data response and turns data into an org.json JSONObject by serializing the Gson
 * object and parsing the text again; success means code 200.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity
import org.json.JSONException
import org.json.JSONObject

/**
 * 以 code、data 格式返回、data 按 JSONObject 解析的返回结果定义
 */
open class RespDataJsonObj constructor(
    val code: Int?,
    val data: JsonElement?
) : RespBase<JSONObject>(code, null, data), IKeepEntity {

    override fun isSuccess(): Boolean {
        return code == 200
    }

    fun getCodeOrZero(): Int {
        return code ?: 0
    }

    override fun getValue(): JSONObject? {
        var jsonObject: JSONObject? = null

        try {
            // asJsonObject throws IllegalStateException when data is an array, primitive or JSON
            // null; null data skips the call and returns null.
            val objSource = data?.asJsonObject?.toString()
            if (objSource.isNullOrEmpty()) {
                return null
            }
            // A parse failure raises JSONException, caught below, leaving the result null.
            jsonObject = JSONObject(objSource)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonObject
    }
}
