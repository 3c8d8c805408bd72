// Last check before the wire: fails the call when a body not marked "Unsafe: True" is not CryptoUtils text under PRIMARY_KEY.
package com.zenvetia.core.net.security

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

class SecurityCheckInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body != null && request.header(SecurityInterceptor.UNSAFE) != "True") {
            val buffer = Buffer()
            // Copies the body into a buffer to read it; the request itself goes on unchanged.
            body.writeTo(buffer)
            try {
                // The opened text is discarded; only whether decryption succeeds matters.
                CryptoUtils.decrypt(buffer.readUtf8(), CryptoUtils.PRIMARY_KEY)
            } catch (e: Exception) {
                // Any failure, a bad Base64 character included, becomes an IOException, the
                // exception type intercept may throw.
                throw IOException("request body is not encrypted", e)
            }
        }
        return chain.proceed(request)
    }
}
