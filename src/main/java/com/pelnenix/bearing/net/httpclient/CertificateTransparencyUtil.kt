/*
 * Builds the host list for certificate-transparency checks from string-array resources: the array
 * chosen by the environment name, followed by the common array that is added for every
 * environment.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.Environment

object CertificateTransparencyUtil {
    fun getHosts(env: String): MutableList<String> {
        val environment = Environment.fromString(env)
        // An unmatched environment yields an empty array; toMutableList copies the array so the
        // common hosts can be appended.
        var hosts = when(environment) {
            Environment.QA -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_qa)
            Environment.STAGING -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_staging)
            Environment.HOTFIX -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_hotfix)
            Environment.PRODUCTION -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_production)
            else -> arrayOf<String>()
        }.toMutableList()

        val commonHosts = ApplicationDelegate.getContext().resources.getStringArray(R.array.host_common)
        hosts.addAll(commonHosts)

        return hosts
    }
}
