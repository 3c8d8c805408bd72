/*
 * A download helper with its own OkHttp client: it builds the request, enqueues it and posts the
 * result back to the main looper.
 */
package com.zenvetia.core.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Created on the first download and shared by all later ones.
 */
private val imageClient by lazy { OkHttpClient() }

/**
 * Downloads url into the app's cache folder, as fileName or a name made from the url, and calls
 * back (success, file) on the main thread; file is null on failure.
 */
fun saveImage(context: Context?, url: String, fileName: String?, callback: (Boolean, File?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    // A malformed url makes the builder throw; runCatching turns that into null and a failure
    // callback.
    val request = runCatching { Request.Builder().url(url).build() }.getOrNull()
    if (context == null || request == null) {
        main.post { callback(false, null) }
        return
    }
    // hashCode is made unsigned so the name has no minus sign, for example -5 becomes 4294967291;
    // the same url always maps to the same file.
    val file = File(context.cacheDir, fileName ?: "image_" + url.hashCode().toUInt())
    imageClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            main.post { callback(false, null) }
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response; a non-2xx answer or a failed write gives false.
            val saved = response.use { r ->
                r.isSuccessful && runCatching { file.outputStream().use { r.body!!.byteStream().copyTo(it) } }.isSuccess
            }
            main.post { callback(saved, if (saved) file else null) }
        }
    })
}
