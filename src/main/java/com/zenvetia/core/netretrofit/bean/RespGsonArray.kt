/*
 * Wraps an rs/rsdesp response whose resultMessage is read as a Gson JsonArray; success is rs 1 and
 * the element doubles as RespBase's error payload.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity

class RespGsonArray constructor(rs: Int?, rsdesp: String?, val resultMessage: JsonElement?) :
    RespBase<JsonArray>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): JsonArray? {
        var jsonArray: JsonArray? = null
        try {
            // A non-array element throws IllegalStateException, which is logged and yields null.
            jsonArray = resultMessage?.asJsonArray
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }
        return jsonArray
    }
}
