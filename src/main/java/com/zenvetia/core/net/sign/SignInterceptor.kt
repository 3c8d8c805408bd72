/*
 * Signs gateway requests with an HMAC-SHA256 proxy-authorization header. intercept first applies
 * any credential override carried in the changeGatewayApi header and strips it; then, only when
 * the gateway header equals 1, sign reads the body as UTF-8 text, buildSignHeaders computes the
 * x-date and optional digest values, and buildSignature hashes them into the authorization string.
 * appKey and appSecret are mutable instance state used for every request passing through the same
 * interceptor.
 */
package com.zenvetia.core.net.sign

import android.text.TextUtils
import com.zenvetia.core.net.ServerConfig
import com.zenvetia.core.utils.AppInfo
import com.melsanor.piappleeng.R
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.codec.digest.HmacAlgorithms
import org.apache.commons.codec.digest.HmacUtils
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

class SignInterceptor : Interceptor {

    /**
     * Initial credentials from ServerConfig; updateCredentials can replace both at runtime.
     */
    private var appKey: String = ServerConfig.getAppId()
    private var appSecret: String = ServerConfig.getAppSecret()

    private val space = " "
    private val newline = "\n"
    private val dateHeader = "x-date"
    private val proxyAuthHeader = "proxy-authorization"
    private val digestHeader = "digest"
    private val colon = ":"
    private val signatureTemplate =
        "hmac username=\"%s\", algorithm=\"hmac-sha256\", headers=\"%s\", signature=\"%s\""

    private fun addHeaders(headers: Map<String, String>?, builder: Request.Builder) {
        if (headers != null && headers.isNotEmpty()) {
            for (item in headers) {
                builder.addHeader(item.key, item.value)
            }
        }
    }

    private fun encodeBase64(binaryData: ByteArray): String {
        val base64 = Base64.encodeBase64(binaryData)
        return String(base64, Charsets.UTF_8)
    }

    private fun buildSignature(headers: Map<String, String>?): String {
        if (headers == null || headers.size == 0) {
            // buildSignHeaders always puts x-date into the map, so this only throws when no
            // entries are passed.
            throw IllegalArgumentException(
                AppInfo.getInstance().getString(R.string.core_sign_header_not_empty)
            )
        }
        val header = StringBuilder()
        val headerNames = StringBuilder()
        // Counts entries so a newline separates lines but none follows the last, e.g. "x-date:
        // D\ndigest: S"; the map's iteration order fixes both the signed text and the names listed
        // in headers=, which therefore always match.
        val index = AtomicInteger(1)
        for (item in headers) {
            val key = item.key
            val value = item.value
            header.append(key).append(colon).append(space).append(value)
            if (index.get() < headers.size)
                header.append(newline)
            index.getAndIncrement()
            headerNames.append(key).append(space)
        }

        // The secret string is the HMAC key and the joined header lines are the signed input.
        val hmacSha256 = HmacUtils(HmacAlgorithms.HMAC_SHA_256, appSecret)
        val result = hmacSha256.hmac(String(header))
        val signature = encodeBase64(result)
        // Trimming drops the trailing space, giving e.g. headers="x-date digest".
        return String.format(signatureTemplate, appKey, String(headerNames).trim { it <= ' ' }, signature)
    }


    private fun sha256Digest(body: String): String {
        val digestSha256 = DigestUtils("SHA-256").digest(body)
        // Result looks like SHA-256=<base64 of the hash> and becomes the digest header value.
        return "SHA-256=" + encodeBase64(digestSha256)
    }

    /**
     * 转换request的body为String类型
     *
     * @param request 原始请求
     */
    private fun bodyToString(request: Request?): String {
        // A GET without body yields "", which buildSignHeaders treats as no body and so skips the
        // digest; other null-body cases and write failures return a fixed message text.
        return if (request == null || request.body == null) {
            if (request?.method == "GET") {
                ""
            } else {
                "request or request.body() null"
            }
        } else {
            try {
                // The body is written into an okio Buffer of a rebuilt request and read back as
                // UTF-8.
                val copy = request.newBuilder().build()
                val buffer = Buffer()
                copy.body!!.writeTo(buffer)
                buffer.readUtf8()
            } catch (e: IOException) {
                "requestBodyToString throws IOException"
            } catch (e: Exception) {
                "requestBodyToString throws Exception"
            }
        }

    }


    /**
     * 签名
     */
    fun sign(originalRequest: Request): Request {
        val builder = originalRequest.newBuilder()
        // The builder is built once just to read the body, then reused to attach the signing
        // headers.
        val bodyString = bodyToString(builder.build())
        val headsMap = buildSignHeaders(bodyString)
        addHeaders(headsMap, builder)
        return builder.build()
    }


    // 构建签名头
    fun buildSignHeaders(bodyString: String?): Map<String, String> {
        // resultMap holds the headers to add, while headsMap holds only the signed ones, so
        // proxy-authorization is never part of its own input.
        val resultMap = HashMap<String, String>(2)
        val xDateValue = GmtDateFormatter.format(Date())
        val headsMap = HashMap<String, String>(2)
        headsMap[dateHeader] = xDateValue
        resultMap[dateHeader] = xDateValue

        // Null or empty body means only x-date is signed.
        if (bodyString != null && bodyString != "") {
            val digest = sha256Digest(bodyString)
            headsMap[digestHeader] = digest
            resultMap[digestHeader] = digest
        }
        val signature = buildSignature(headsMap)
        resultMap[proxyAuthHeader] = signature
        return resultMap
    }

    /**
     * 允许外部更改签名凭证
     */
    fun updateCredentials(newCredentials:String?){
        // Expects at least three ;-separated parts with key second and secret third, e.g.
        // "true;k1;s1" sets appKey k1 and appSecret s1; the first part is not stored.
        val strings = newCredentials?.split(";")
        // A missing header gives null here and leaves the current credentials unchanged.
        if (!strings.isNullOrEmpty()) {
            appKey = strings[1]
            appSecret = strings[2]
            strings[0].toBoolean()
        }
    }



    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Only changeGatewayApi is removed below; the gateway header stays on the forwarded
        // request.
        val needSign = TextUtils.equals(originalRequest.header("gateway"), "1")
        val newCredentials = originalRequest.header("changeGatewayApi")
        // Updated before signing so an override already applies to this request.
        updateCredentials(newCredentials)
        val request =
            chain.request().newBuilder().removeHeader("changeGatewayApi").build()
        return if (needSign) {
            chain.proceed(sign(request))
        } else {
            chain.proceed(request)
        }
    }
}
