/*
 * Wraps an rs/rsdesp response and renders resultMessage as a string, whatever JSON kind it holds.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity

class RespString constructor(rs: Int?, rsdesp: String?, val resultMessage: JsonElement?) :
    RespBase<String>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): String? {
        var outputStr: String? = null
        try {
            // Both Kotlin null and a JSON null element give null.
            if (resultMessage == null || resultMessage.isJsonNull) {
                return null
            }
            // Primitives give their bare value, e.g. "abc" becomes abc and 12 becomes 12; objects
            // and arrays give their JSON text, e.g. {"a":1}.
            if (resultMessage.isJsonPrimitive) {
                outputStr = resultMessage.asString
            } else {
                outputStr = resultMessage.toString()
            }


        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return outputStr
    }
}
