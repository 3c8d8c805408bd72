/*
 * Error variant of RespDataGsonObj carrying an error message and optional exception; it fixes rs
 * to 0 and data to null, so isSuccess is false and getValue returns null.
 */
package com.zenvetia.core.netretrofit.bean

import android.util.Log
import com.google.gson.JsonObject
import com.zenvetia.core.IKeepEntity

/**
 * 带有错误条件的返回结果定义
 * 通过封装Exception为RespData传递请求异常。
 */
class RespDataGsonObjError ( val errorStr: String = "",val myException: Exception? = null) : RespDataGsonObj(0,null), IKeepEntity {



    override fun getValue(): JsonObject? {
        // The constructor always passes null data, so this early return is the path taken.
        if (data == null) {
            return null
        }
        var jsonObject: JsonObject? = null

        try {
            jsonObject = data.asJsonObject
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "resultmessage is not jsonobject")
        }

        return jsonObject
    }
}
