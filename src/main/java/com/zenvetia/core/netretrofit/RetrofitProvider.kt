/*
 * Supplies one shared OkHttp client and Gson instance for every Retrofit built through the
 * companion, and lets implementers create API services from their own Retrofit. The companion's
 * init builds both once, on first access: timeouts, no retry on connection failure, a fixed chain
 * of network interceptors, an on-disk response cache, and Gson with the org.json adapters and a
 * fixed date format. newRetrofitBuilder returns a fresh builder wired to those shared instances,
 * and the caller still has to set a base URL before building.
 */
package com.zenvetia.core.netretrofit

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zenvetia.core.net.security.SecurityCheckInterceptor
import com.zenvetia.core.net.security.SecurityInterceptor
import com.zenvetia.core.net.sign.SignInterceptor
import com.zenvetia.core.netretrofit.interceptor.AppChannelInterceptor
import com.zenvetia.core.netretrofit.interceptor.CommonParamsInterceptor
import com.zenvetia.core.utils.AppInfo
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

interface RetrofitProvider {
    val retrofit: Retrofit

    /**
     * 使用当前的Retrofit创建ApiService
     */
    fun <Service> createService(serviceClass: Class<Service>): Service {
        return retrofit.create(serviceClass)
    }

    companion object RetrofitHolder {
        private val clientBuilder = OkHttpClient.Builder()
        private val client: OkHttpClient
        private val gson: Gson

        init {
            clientBuilder.connectTimeout(20, TimeUnit.SECONDS)
            clientBuilder.writeTimeout(30, TimeUnit.SECONDS)
            clientBuilder.readTimeout(30, TimeUnit.SECONDS)
            clientBuilder.retryOnConnectionFailure(false)

            // Network interceptors run in the order they are added. The channel header and common
            // parameters are therefore already on the request when the later interceptors receive
            // it.
            clientBuilder.addNetworkInterceptor(AppChannelInterceptor())
            clientBuilder.addNetworkInterceptor(CommonParamsInterceptor())

            clientBuilder.addNetworkInterceptor(StethoInterceptor())

            clientBuilder.addNetworkInterceptor(SecurityInterceptor())
            clientBuilder.addNetworkInterceptor(SignInterceptor())
            clientBuilder.addNetworkInterceptor(SecurityCheckInterceptor())

            // Reading the cache directory needs AppInfo to already hold the application when this
            // holder is first touched. The cache is capped at 80,000,000 bytes.
            val cacheDir = AppInfo.getInstance().application.cacheDir
            clientBuilder.cache(Cache(cacheDir, 80000000))

            client = clientBuilder.build()
            gson = GsonBuilder()
                .registerTypeAdapter(JSONObject::class.java, JSONObjectAdapter)
                .registerTypeAdapter(JSONArray::class.java, JSONArrayAdapter)
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .enableComplexMapKeySerialization()
                .create()
        }

        fun newRetrofitBuilder(): Retrofit.Builder {
            return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
        }
    }
}
