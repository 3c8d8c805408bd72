/*
 * Error variant of RespJavaBean: rs 0 makes isSuccess false, errorStr becomes both rsdesp and
 * getError's result, getValue is null, and any wrapped exception is printed per getError call.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity

/**
 * 请求返回的结果是javabean 并且是有rs
 * resultmessage类型的错误处理
 */
class RespJavaBeanError<T: Any> constructor(val errorStr: String, val myException: Exception? = null) : RespJavaBean<T>(0,errorStr,null), IKeepEntity, RespException {

    override fun getException(): Exception? {
        return myException;
    }

    override fun getValue(): T? {
        return null
    }

    override fun getError(): String? {
        myException?.printStackTrace()
        return errorStr
    }
}
