package com.pelnenix.bearing.net.httpclient

import com.android.volley.Header
import com.android.volley.Request
import com.android.volley.toolbox.HttpResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Conversions between Volley's requests/responses and OkHttp's, used by OkHttpStack.
 */

/**
 * The OkHttp form of a Volley request. Headers are the request's own plus [additionalHeaders];
 * null header values are left out. GET, HEAD and DELETE carry no body (as Volley's own stacks).
 */
@Throws(IOException::class)
fun Request<*>.toRequest(additionalHeaders: Map<String, String>?): okhttp3.Request {
    val builder = okhttp3.Request.Builder().url(url)

    val allHeaders = HashMap<String, String?>()
    allHeaders.putAll(headers)
    additionalHeaders?.let { allHeaders.putAll(it) }
    for ((name, value) in allHeaders) {
        if (value != null) {
            builder.header(name, value)
        }
    }

    when (method) {
        Request.Method.DEPRECATED_GET_OR_POST -> {
            val data: ByteArray? = body
            if (data != null) builder.post(data.toRequestBody(bodyContentType.toMediaTypeOrNull())) else builder.get()
        }
        Request.Method.GET -> builder.get()
        Request.Method.DELETE -> builder.delete()
        Request.Method.HEAD -> builder.head()
        Request.Method.POST -> builder.post(requestBody())
        Request.Method.PUT -> builder.put(requestBody())
        Request.Method.PATCH -> builder.patch(requestBody())
        Request.Method.OPTIONS -> builder.method("OPTIONS", null)
        Request.Method.TRACE -> builder.method("TRACE", null)
        else -> throw IllegalStateException("Unknown method type.")
    }
    return builder.build()
}

private fun Request<*>.requestBody(): RequestBody {
    val data: ByteArray = body ?: ByteArray(0)
    return data.toRequestBody(bodyContentType.toMediaTypeOrNull())
}

/**
 * The Volley form of an OkHttp response. A gzip body is unpacked here: the app asks for gzip
 * itself, so OkHttp leaves the body compressed.
 */
@Throws(IOException::class)
fun Response.toResponse(): HttpResponse {
    val gzipped = "gzip".equals(header("Content-Encoding"), ignoreCase = true)
    val volleyHeaders = ArrayList<Header>()
    for (i in 0 until headers.size) {
        val name = headers.name(i)
        if (gzipped && (name.equals("Content-Encoding", true) || name.equals("Content-Length", true))) {
            continue
        }
        volleyHeaders.add(Header(name, headers.value(i)))
    }

    val responseBody = body
    if (responseBody == null) {
        return HttpResponse(code, volleyHeaders)
    }
    return if (gzipped) {
        val raw = responseBody.bytes()
        val data = if (raw.isEmpty()) raw else GZIPInputStream(raw.inputStream()).use(InputStream::readBytes)
        responseBody.close()
        HttpResponse(code, volleyHeaders, data)
    } else {
        val data = responseBody.bytes()
        HttpResponse(code, volleyHeaders, data)
    }
}

/** An IOException with this one as its cause and the given message. */
fun IOException.wrap(message: String): IOException = IOException(message, this)
