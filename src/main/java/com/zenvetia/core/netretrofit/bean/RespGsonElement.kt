/*
 * Wraps an rs/rsdesp response and returns resultMessage as a raw Gson element, whatever its JSON
 * kind.
 */
package com.zenvetia.core.netretrofit.bean

import com.google.gson.JsonElement
import com.zenvetia.core.IKeepEntity

open class RespGsonElement constructor(rs: Int?, rsdesp: String?, val resultMessage: JsonElement?) :
    RespBase<JsonElement>(rs, rsdesp, resultMessage), IKeepEntity {
    override fun getValue(): JsonElement? {
        return resultMessage
    }
}
