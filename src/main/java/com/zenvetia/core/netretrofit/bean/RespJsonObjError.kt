/*
 * Error variant of RespJsonObj: rs 0 fails isSuccess, errorStr is also rsdesp, getValue is always
 * null, and getError prints the wrapped exception, if any, before returning errorStr.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity
import org.json.JSONObject

class RespJsonObjError constructor(val errorStr: String = "",val myException: Exception? = null ) : RespJsonObj(0,errorStr,null), IKeepEntity, RespException {

    override fun getException(): Exception? {
        return myException;
    }

    override fun getValue(): JSONObject? {
        return null
    }

    override fun getError(): String? {
        myException?.printStackTrace()
        return errorStr
    }
}
