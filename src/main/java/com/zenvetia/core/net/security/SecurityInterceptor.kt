// Encrypts each request body under CryptoUtils.PRIMARY_KEY unless marked "Unsafe: True" (so marked while UserStore's encryptStatus is off).
package com.zenvetia.core.net.security

import com.zenvetia.core.utils.AppInfo
import com.zenvetia.core.utils.UserStore
import java.io.IOException
import java.security.GeneralSecurityException
import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Must run before SecurityCheckInterceptor, which rejects any unmarked body that is not sealed.
 */
class SecurityInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body == null || request.header(UNSAFE) == "True") {
            return chain.proceed(request)
        }
        // With no application known yet, the setting cannot be read, so the body is sealed.
        val application = AppInfo.getInstance().application
        if (application != null && !UserStore.isEncryptStatus(application)) {
            // The mark lets the later check pass the plain body.
            return chain.proceed(request.newBuilder().header(UNSAFE, "True").build())
        }
        val buffer = Buffer()
        body.writeTo(buffer)
        val encrypted = try {
            CryptoUtils.encrypt(buffer.readUtf8(), CryptoUtils.PRIMARY_KEY)
        } catch (e: GeneralSecurityException) {
            // intercept may only throw IOException, so cipher errors are wrapped.
            throw IOException(e)
        }
        // The sealed Base64 text keeps the original content type.
        val newBody = encrypted.toRequestBody(body.contentType())
        return chain.proceed(
            request.newBuilder()
                .method(request.method, newBody)
                .header("Content-Length", newBody.contentLength().toString())
                .build()
        )
    }

    companion object {
        const val UNSAFE = "Unsafe"
    }
}
