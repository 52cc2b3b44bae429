// Stand-in for certificate-transparency-android (com.babylon.certificatetransparency): receives
// each verification result.
package com.babylon.certificatetransparency

interface CTLogger {
    fun log(host: String, result: VerificationResult)
}
