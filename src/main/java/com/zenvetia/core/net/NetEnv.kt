/*
 * Fixed backend settings; only the host can change at run time.
 */
package com.zenvetia.core.net

/**
 * Backend settings. The host is the system property "zenvetia.backend", read on each call.
 */
object NetEnv {
    /**
     * With the property unset, the built-in default is used; setting it redirects every later
     * call.
     */
    @JvmStatic
    fun getApiHost(): String = System.getProperty("zenvetia.backend", "https://api.zenvetia.example")

    @JvmStatic
    fun getPineappleUrlPrefix(): String = "/api"

    @JvmStatic
    fun getAppKey(): String = "pappleeng"

    /** The WeChat mini program type: "0" release. */
    @JvmStatic
    fun getWeChatEnv(): String = "0"
}
