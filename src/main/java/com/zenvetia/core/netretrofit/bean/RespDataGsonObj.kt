/*
 * Wraps a response whose data field is read as a Gson JsonObject; the same data also serves
 * RespBase as the error payload, and rsdesp is always null, so success needs rs 1.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenvetia.core.IKeepEntity

/**
 * data 字段按 json Object 解析的返回结果
 */
 open class RespDataGsonObj constructor(
    rs: Int?,
    val data: JsonElement?
) : RespBase<JsonObject>(rs, null, data), IKeepEntity {
    override fun getValue(): JsonObject? {
        var jsonObject: JsonObject? = null

        try {
            jsonObject = data?.asJsonObject
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonObject
    }
}
