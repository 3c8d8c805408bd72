/*
 * Wraps an rs/rsdesp response whose resultMessage is already a typed object; success is rs 1.
 */
package com.zenvetia.core.netretrofit.bean

import com.zenvetia.core.IKeepEntity

open class RespJavaBean<T : Any> constructor(rs: Int?, rsdesp: String?, val resultMessage: T?) :
    RespBase<T>(rs, rsdesp, null), IKeepEntity {
    override fun getValue(): T? {
        return resultMessage
    }
}
