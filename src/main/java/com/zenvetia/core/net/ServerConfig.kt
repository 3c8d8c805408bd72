/*
 * Builds URLs from NetEnv.getApiHost on each access and returns fixed gateway values.
 */
package com.zenvetia.core.net

/**
 * Server addresses, derived from NetEnv's host, and the gateway credentials.
 */
object ServerConfig {
    /**
     * A getter, not a stored value, so it follows host changes; the result always ends in "/".
     */
    val mobileBaseUrl: String
        get() = NetEnv.getApiHost() + "/"

    @JvmStatic
    fun getAppId(): String = "pappleeng-android"

    @JvmStatic
    fun getAppSecret(): String = "pappleeng-gateway-secret"

    @JvmStatic
    fun getUserActionTimeUrl(): String = NetEnv.getApiHost() + "/statistics/userAction.action"
}
