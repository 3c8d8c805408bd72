/*
 * Wraps an rs/rsdesp response and converts resultMessage, a Gson object, into an org.json
 * JSONObject through its JSON text; success is rs 1.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity
import org.json.JSONException
import org.json.JSONObject

/**
 * resultMessage is var, but RespBase keeps the element passed at construction for error text, so
 * reassigning it changes only getValue.
 */
open class RespJsonObj constructor(rs: Int?, rsdesp: String?, var resultMessage: JsonElement?) :
    RespBase<JSONObject>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            val objSource= resultMessage?.asJsonObject?.toString()
            if (objSource.isNullOrEmpty()){
                return null
            }
            jsonObject = JSONObject(objSource)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        } catch (e:JSONException){
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonObject
    }

}
