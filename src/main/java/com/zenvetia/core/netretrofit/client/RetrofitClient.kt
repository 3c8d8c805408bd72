/*
 * Builds one shared Retrofit instance on first access, with the API host, the URL prefix and a
 * trailing slash as its base URL.
 */
package com.zenvetia.core.netretrofit.client

import com.zenvetia.core.net.NetEnv
import com.zenvetia.core.netretrofit.RetrofitProvider
import retrofit2.Retrofit

object RetrofitClient : RetrofitProvider {

    override val retrofit: Retrofit = RetrofitProvider.newRetrofitBuilder()
        .baseUrl("${NetEnv.getApiHost()}${NetEnv.getPineappleUrlPrefix()}/")
        .build()

}
