/*
 * Wraps an rs/rsdesp response whose resultMessage is read as a Gson JsonObject; success is rs 1
 * and the element doubles as RespBase's error payload.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenvetia.core.IKeepEntity

class RespGsonObj constructor(rs: Int?, rsdesp: String?, val resultMessage: JsonElement?) :
    RespBase<JsonObject>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): JsonObject? {
        var jsonObject: JsonObject? = null

        try {
            // Any other JSON kind throws IllegalStateException, logged, giving null.
            jsonObject = resultMessage?.asJsonObject
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonObject
    }
}
