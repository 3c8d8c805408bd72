/*
 * Reads a request body into memory as UTF-8 text, returning null when there is no body or writing
 * it throws IOException.
 */
@file:JvmName("RequestBodyReader")

package com.zenvetia.core.netretrofit.interceptor

import java.io.IOException
import okhttp3.RequestBody
import okio.Buffer

fun readBodyAsString(body: RequestBody?): String? {
    if (body != null) {
        try {
            val buffer = Buffer()
            body.writeTo(buffer)
            return buffer.readUtf8()
        } catch (e: IOException) {
            return null
        }
    }
    return null
}
