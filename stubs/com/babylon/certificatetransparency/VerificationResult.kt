// Stand-in for certificate-transparency-android (package com.babylon.certificatetransparency),
// whose old artifact is not served: the outcome of checking one connection.
package com.babylon.certificatetransparency

import java.io.IOException

sealed class VerificationResult {
    sealed class Success : VerificationResult() {
        /** TLS with a validated certificate chain (this stand-in does not check SCTs). */
        object Trusted : Success() {
            override fun toString() = "Success: trusted certificate chain"
        }

        /** Plain HTTP: nothing to verify. */
        object InsecureConnection : Success() {
            override fun toString() = "Success: insecure connection, nothing to verify"
        }

        /** The host is not in the included list. */
        object DisabledForHost : Success() {
            override fun toString() = "Success: verification disabled for host"
        }
    }

    sealed class Failure : VerificationResult() {
        object NoCertificates : Failure() {
            override fun toString() = "Failure: no certificates"
        }

        class UnknownIoException(val ioException: IOException) : Failure() {
            override fun toString() = "Failure: IOException $ioException"
        }
    }
}
