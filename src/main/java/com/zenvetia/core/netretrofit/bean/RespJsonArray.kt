/*
 * Wraps an rs/rsdesp response and converts resultMessage, a Gson array, into an org.json JSONArray
 * by serializing it and parsing the text again.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity
import org.json.JSONArray
import org.json.JSONException

class RespJsonArray constructor(rs: Int?, rsdesp: String?, val resultMessage: JsonElement?) :
    RespBase<JSONArray>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): JSONArray? {
        var jsonArray: JSONArray? = null
        try {
            // Null resultMessage yields null here; a non-array element throws
            // IllegalStateException, caught below.
            val arrSource=resultMessage?.asJsonArray?.toString()
            if (arrSource.isNullOrEmpty()){
                return null
            }
            // A parse failure raises JSONException, also caught, leaving null.
            jsonArray = JSONArray(arrSource)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        } catch (e:JSONException){
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonArray
    }
}
