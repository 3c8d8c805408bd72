/*
 * Wraps a code/msg/data response whose data is already a typed object; success means code 200, not
 * RespBase's rs 1, and the error text is msg.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity

/**
 * 网络请求返回的结果统一封装的类
 * 以 code、msg、data 格式返回的json数据的封装结果
 */

open class RespDataJavaBean<T : Any> constructor(
    var code: Int?,
    var msg: String?,
    val data: T?
) : RespBase<T>(code, msg, null), IKeepEntity {

    fun getCodeOrZero(): Int {
        return code ?: 0
    }

    override fun getValue(): T? {
        return data
    }

    override fun isSuccess(): Boolean {
        return code == 200
    }

    override fun getError(): String? {
        return if (isSuccess()) {
            "result is ok"
        } else {
            // A null msg becomes the text "null".
            msg.toString()
        }
    }
}
