/*
 * Returns a new GatewayRequestBuilder on every call, with no shared state.
 */
package com.zenvetia.core.net.sign

class RequestBuilderFactory {
    companion object {
        fun createBuilder(): GatewayRequestBuilder {
            return GatewayRequestBuilder()
        }
    }
}
