/*
 * Error variant of RespDataJsonObj: code 0 fails the 200 check, getValue is always null, and
 * getError returns errorStr after printing the wrapped exception's stack trace, if any.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity
import org.json.JSONObject

/**
 * 带有错误条件的返回结果定义
 * 通过封装Exception为RespData传递请求异常。
 */
class RespDataJsonObjError constructor(val errorStr: String = "",val myException: Exception? = null) : RespDataJsonObj(0,null), IKeepEntity, RespException {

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
