package com.zenvetia.core.netretrofit.client

import com.zenvetia.core.net.NetEnv
import com.zenvetia.core.netretrofit.IRetrofitProvider
import retrofit2.Retrofit

/**
 * Base URL is built once when this object is first touched, so a later host or prefix change in
 * NetEnv does not reach this instance.
 */
object RetrofitClient : IRetrofitProvider {

    private val retrofit: Retrofit = IRetrofitProvider.commonRetrofit
        .baseUrl("${NetEnv.getApiHost()}${NetEnv.getPineappleUrlPrefix()}/")
        .build()

    override fun getRetrofit(): Retrofit {
        return retrofit
    }

}
