/*
 * Builds gateway requests: e() passes the pair gateway and 1 through d() before constructing a
 * BodyRequest with the collected parts and the JSON text body type. bodyType has no setter here,
 * so it stays TextBodyType.
 */
package com.zenvetia.core.net.sign

class GatewayRequestBuilder : d.f.a.a.b.c() {
    private var bodyType: BodyRequest.BodyType = BodyRequest.BodyType.TextBodyType
    private val parts: MutableList<d.f.a.a.b.c.a> = mutableListOf()

    override fun d(key: String, value: String): GatewayRequestBuilder {
        super.a(key, value)
        return this
    }
    override fun e(): d.f.a.a.d.e_2 {
        // SignInterceptor signs only requests whose gateway header equals 1.
        d("gateway","1")
        val bodyRequest = BodyRequest(a_3, b, d, c_3, parts, e_3)
        bodyRequest.setBodyType(bodyType)
        return bodyRequest.b()
    }

    fun addValue(key: String, value: Any): GatewayRequestBuilder {
        super.c(key, value.toString())
        return this
    }

    fun markUnsafe(): GatewayRequestBuilder {
        super.a("Unsafe", "True")
        return this
    }

    override fun h(url: String): GatewayRequestBuilder {
        super.b(url)
        return this
    }
}
