/*
 * Error variant of RespDataJavaBean: code 0 makes isSuccess false, getValue is always null, and
 * getError returns errorStr, printing any wrapped exception's stack trace on each call.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity

/**
 * 带有错误条件的返回结果定义
 * 通过封装Exception为RespData传递请求异常。
 */
open class RespDataJavaBeanError<T : Any> constructor(val errorStr: String, val myException: Exception? = null) : RespDataJavaBean<T>(0,errorStr,null), IKeepEntity, RespException {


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
