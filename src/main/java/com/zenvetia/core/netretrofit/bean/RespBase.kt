/*
 * Base of every response wrapper here: holds status rs, where 1 is success, a description and a
 * raw payload used only for error text; subclasses supply getValue.
 */
package com.zenvetia.core.netretrofit.bean

import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity

abstract class RespBase<T : Any> constructor(
    open val rs: Int?,
    open val rsdesp: String?,
    private val innerResult: JsonElement?
) : RespValue<T>, IKeepEntity {
    open fun isSuccess(): Boolean {
        return rs == 1
    }

    open fun getError(): String? {
        return if (isSuccess()) {
            "result is ok"
        } else {
            // Example: rs 0, rsdesp empty and payload {"a":1} yield the text {"a":1}; with no
            // payload, the fixed message below.
            if (!rsdesp.isNullOrEmpty()) {
                //当错误详情不为空时直接返回错误详情
                rsdesp
            } else innerResult?.toString() ?: "resultmessage is null"
        }
    }

    companion object {
        const val TAG = "RespBase"
    }
}
