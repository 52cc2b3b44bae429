// Stand-in for certificate-transparency-android (com.babylon.certificatetransparency), whose old
// artifact is not served. A network interceptor that, for the included hosts, checks the TLS
// handshake of each connection and reports the result to the logger. It cannot read signed
// certificate timestamps, so a validated TLS chain counts as trusted; results are only reported,
// never used to block a call.
package com.babylon.certificatetransparency

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class CTInterceptorBuilder {
    private val hosts = LinkedHashSet<String>()
    private var logger: CTLogger? = null

    /** A host name, or "*.example.com" for its subdomains. */
    fun includeHost(host: String) = apply { hosts.add(host) }

    fun setLogger(logger: CTLogger) = apply { this.logger = logger }

    fun build(): Interceptor = CertificateTransparencyInterceptor(hosts.toSet(), logger)
}

fun certificateTransparencyInterceptor(init: CTInterceptorBuilder.() -> Unit = {}): Interceptor =
    CTInterceptorBuilder().apply(init).build()

private class CertificateTransparencyInterceptor(
    private val hosts: Set<String>,
    private val logger: CTLogger?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val host = chain.request().url.host
        val result = try {
            verify(chain, host)
        } catch (e: IOException) {
            VerificationResult.Failure.UnknownIoException(e)
        }
        try {
            logger?.log(host, result)
        } catch (e: RuntimeException) {
            // a failing logger never breaks the call
        }
        return chain.proceed(chain.request())
    }

    private fun verify(chain: Interceptor.Chain, host: String): VerificationResult {
        if (!isIncluded(host)) return VerificationResult.Success.DisabledForHost
        if (!chain.request().isHttps) return VerificationResult.Success.InsecureConnection
        val handshake = chain.connection()?.handshake() ?: return VerificationResult.Failure.NoCertificates
        return if (handshake.peerCertificates.isEmpty()) VerificationResult.Failure.NoCertificates
        else VerificationResult.Success.Trusted
    }

    private fun isIncluded(host: String): Boolean = hosts.any { pattern ->
        if (pattern.startsWith("*.")) host.endsWith(pattern.substring(1)) else pattern.equals(host, ignoreCase = true)
    }
}
