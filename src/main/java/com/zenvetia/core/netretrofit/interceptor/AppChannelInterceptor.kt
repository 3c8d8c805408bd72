/*
 * Adds an appChannelCode header carrying NetEnv's app key to each request passing through.
 */
package com.zenvetia.core.netretrofit.interceptor

import com.zenvetia.core.net.NetEnv
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AppChannelInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // The headers builder appends rather than replaces, so a request that already has
        // appChannelCode ends up with two values.
        val headBuilder = request.headers.newBuilder()
        return chain.proceed(
            builder
                .headers(
                    headBuilder
                        .add("appChannelCode", NetEnv.getAppKey())
                        .build()
                )
                .build()
        )
    }
}
