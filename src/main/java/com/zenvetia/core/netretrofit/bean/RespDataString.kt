/*
 * Wraps a code/msg/data response whose data is a plain string returned as is; success means code
 * 200 and the error text is msg, or "null" when msg is null.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity

/**
 * 网络请求返回的结果统一封装的类
 * 返回的json结果中 data 为字符串时的格式封装
 */

open class RespDataString constructor(
    var code: Int?,
    var msg: String?,
    val data: String?
) : RespBase<String>(code, msg, null), IKeepEntity {

    override fun isSuccess(): Boolean {
        return code == 200
    }

    fun getCodeOrZero(): Int {
        return code ?: 0
    }

    override fun getValue(): String? {
        return data
    }

    override fun getError(): String? {
        return if (isSuccess()) {
            "result is ok"
        } else {
            msg.toString()
        }
    }
}
