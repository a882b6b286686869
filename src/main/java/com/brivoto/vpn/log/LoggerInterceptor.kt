/*
 * Builds a text log of each HTTP exchange in an OkHttp chain. intercept tags both halves with an
 * id, request formats the outgoing line, headers and optional body, and response then proceeds
 * down the chain, times the call and formats the status, headers and optional body. Both halves
 * render payloads through getBody, which decodes only text/plain and application/json and
 * otherwise reports a byte count. With isPrintPacket off, only the encoded path and headers are
 * logged. request must run first because only response calls proceed.
 */
package com.brivoto.vpn.log

import com.brivoto.vpn.repo.HeaderTag
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.internal.http.promisesBody
import okio.Buffer
import java.io.EOFException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

/**
 * Logs each request and then its response through logger, both tagged with the same id; with
 * isPrint off, or when HeaderTag.check(request, HeaderTag.THIRD) is true, the call passes through
 * unlogged.
 */
class LoggerInterceptor(private val pid: Int = 0, private val logger: (String) -> Unit) : Interceptor {
    private val utf8 = Charset.forName("UTF-8")
    var isPrint: Boolean = true
    var isPrintPacket: Boolean = true
    private val requestCounter = AtomicLong()

    override fun intercept(chain: Interceptor.Chain): Response {
        if (isPrint && !HeaderTag.check(chain.request(), HeaderTag.THIRD)) {
            // getAndIncrement keeps ids distinct across concurrent calls; with pid 3 the first two
            // exchanges get 3-0 and 3-1.
            val id = "$pid-${requestCounter.getAndIncrement()}"

            request(chain, id)
            return response(chain, id)
        }
        return chain.proceed(chain.request())
    }

    private fun request(chain: Interceptor.Chain, id: String) {
        val request = chain.request()
        val connection = chain.connection()
        // chain.connection() can be null, in which case HTTP/1.1 is printed.
        val protocol = connection?.protocol() ?: Protocol.HTTP_1_1
        val sb = StringBuilder()
        val body = request.body
        sb.append("Request[$id, ${request.method}] ${getUrl(request.url)} $protocol").appendLine()
        val headers = request.headers
        val len = headers.size
        for (i in 0 until len) {
            val name = headers.name(i)
            // Credential headers are never written to the log
            if (name != "Authorization" && name != "device-identifier") {
                sb.append("$name: ${headers.value(i)}").appendLine()
            }
        }
        if (isPrintPacket && body != null) {
            val buffer = Buffer()
            // The body is written into a local buffer for logging, separate from what proceed
            // later sends.
            body.writeTo(buffer)
            val charset: Charset? = body.contentType()?.charset() ?: utf8
            sb.append(getBody(buffer, body.contentType(), headers, charset!!)).appendLine()
        }
        sb.append("Request[$id] END").appendLine()
        logger(sb.toString())
    }

    private fun getUrl(url: HttpUrl): String {
        // With packets off the query string and host are left out of the logged URL.
        return if (isPrintPacket) url.toString() else url.encodedPath
    }

    private fun getBody(source: Buffer, type: MediaType?, headers: Headers, charset: Charset): String {
        return if (isText(type)) {
            // Headers lookup is case-insensitive, so Content-Encoding also matches.
            if (headers["content-encoding"] == "gzip") {

                // Inflate a copy so the original buffer stays readable
                val zipInputStream = GZIPInputStream(source.clone().inputStream())
                val buffer = Buffer()
                val byte = ByteArray(1024)
                var len: Int

                // Reads inflated data in 1024-byte chunks until the stream reports -1.
                do {
                    len = zipInputStream.read(byte)
                    if (len != -1) {
                        buffer.write(byte, 0, len)
                    }
                } while (len != -1)

                String(buffer.readByteArray(), charset)

            } else {
                // Bodies whose opening bytes fail the plaintext check are reported by size only.
                if (source.isPlaintext()) {
                    source.clone().readString(charset)
                } else {
                    "${source.size}-byte body omitted"
                }
            }

        } else {
            "body:${source.size}-byte body omitted"
        }

    }

    private fun isText(contentType: MediaType?): Boolean {
        if (contentType == null) {
            return false
        }
        // Parameters are dropped, so "application/json; charset=utf-8" still counts as text.
        val type = contentType.type + "/" + contentType.subtype
        return type == "text/plain" || type == "application/json"
    }

    private fun response(chain: Interceptor.Chain, id: String): Response {
        // The start time is taken before proceed, so tookMs covers the rest of the chain and the
        // network.
        val startNs = System.nanoTime()
        val request = chain.request()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            // Failures are logged with the same id and then rethrown unchanged to the caller.
            logger("Response[$id, Exception] ${getUrl(request.url)}\n$e")
            throw e
        }

        val body = response.body
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        val sb = StringBuffer()
        sb.append("Response[$id, ${response.code}] ${getUrl(request.url)} (${tookMs} ms)").appendLine()
        val headers = response.headers
        val len = headers.size
        for (i in 0 until len) {
            sb.append("${headers.name(i)}: ${headers.value(i)}").appendLine()
        }
        if (isPrintPacket) {
            // Any Content-Encoding other than identity suppresses the body.
            if (headers.bodyEncoded()) {
                sb.append("encoded body omitted").appendLine()
            } else if (body != null && response.promisesBody()) {
                val source = body.source()

                // Buffers the whole response body; getBody reads only clones of this buffer, so
                // the caller can still consume the body.
                source.request(Long.MAX_VALUE)
                val buffer = source.buffer
                var charset: Charset? = utf8
                val contentType = body.contentType()
                if (contentType != null) {
                    // charset(utf8) falls back to UTF-8 when the content type names no charset.
                    charset = contentType.charset(utf8)
                }
                sb.append(getBody(buffer, body.contentType(), headers, charset!!)).appendLine()
            }
        }
        sb.append("Response[$id] END").appendLine()

        logger(sb.toString())
        return response
    }

    private fun Headers.bodyEncoded(): Boolean {
        val contentEncoding = this["Content-Encoding"]
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    private fun Buffer.isPlaintext(): Boolean {
        try {
            val prefix = Buffer()
            // At most 64 bytes are sampled; a 10-byte body copies all 10.
            val byteCount = if (size < 64) size else 64
            copyTo(prefix, 0, byteCount)

            // Inspect up to the first 16 code points
            for (i in 0..15) {

                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // Tab and newline are control characters but count as text through the whitespace
                // test, while NUL fails.
                val isTextChar = !Character.isISOControl(codePoint) ||
                        Character.isWhitespace(codePoint)
                if (!isTextChar) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }
}
