/*
 * Acts as Volley's HTTP stack, running requests through OkHttp with a certificate-transparency
 * interceptor. The constructor reads the environment string resource, collects the hosts to
 * verify, and builds the interceptor and a base client once. Each request then derives its own
 * client from that base, adding the interceptor as a network interceptor and setting all four
 * timeouts from the request's timeout.
 */
package com.pelnenix.bearing.net.httpclient

import com.android.volley.Request
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse
import com.babylon.certificatetransparency.CTLogger
import com.babylon.certificatetransparency.VerificationResult
import com.babylon.certificatetransparency.certificateTransparencyInterceptor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.CCLogger
import com.newrelic.agent.android.instrumentation.Instrumented
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

@Instrumented
class OkHttpStack
    : BaseHttpStack() {
    private val client : OkHttpClient
    private var transparencyInterceptor : Interceptor

    init {
        val hosts = CertificateTransparencyUtil.getHosts(ApplicationDelegate.getContext().getString(R.string.cc_environment))

        // Only hosts from CertificateTransparencyUtil are checked. The logger records each
        // verification, reporting IO failures with their wrapped cause, other failures as errors,
        // and anything else as a success.
        transparencyInterceptor = certificateTransparencyInterceptor {
            hosts.forEach { includeHost(it) }
            setLogger(object: CTLogger {
                override fun log(host: String, result: VerificationResult) {
                    when (result) {
                        is VerificationResult.Failure.UnknownIoException -> {
                            CCLogger.error("OkHttpStack", "Verifying hostname", "Error verifying $host -> ${result}", result.ioException.wrap("Error verifying $host -> ${result}"))
                        }
                        is VerificationResult.Failure -> {
                            CCLogger.error("OkHttpStack", "Verifying hostname", "Error verifying $host -> ${result}", Exception("Error verifying $host -> ${result}"))
                        }
                        else -> {
                            CCLogger.log("OkHttpStack", "Verifying hostname", "Succeeded verifying $host -> ${result}")
                        }
                    }

                }
            })
        }

        client = OkHttpClient.Builder().build()
    }

    @Throws(IOException::class)
    override fun executeRequest(request: Request<*>, additionalHeaders: Map<String, String>?): HttpResponse {
        // Volley gives the timeout in milliseconds; the same value bounds the whole call and each
        // connect, read and write phase.
        val timeout = request.timeoutMs.toLong()
        try {
            // newBuilder shares the base client's pools, so building a per-request client stays
            // cheap.
            val clientBuilder = client.newBuilder().apply {
                addNetworkInterceptor(transparencyInterceptor)
                callTimeout(timeout, TimeUnit.MILLISECONDS)
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
                readTimeout(timeout, TimeUnit.MILLISECONDS)
                writeTimeout(timeout, TimeUnit.MILLISECONDS)
            }

            val okClient = clientBuilder.build()
            val okHttpRequest = request.toRequest(additionalHeaders)
            return okClient.newCall(okHttpRequest).execute().toResponse()
        } catch (err: Exception) {
            CCLogger.error("OkHttpStack", "executeRequest", "Error converting request $request to OkHttpClient", err)
            throw err
        }
    }
}
