@file:JvmName("ApplicationSettingsExt")

package com.pelnenix.bearing.client

/** Whether the app-level feature flag is on (the Kotlin form of [ApplicationSettings.isFeatureEnabled]). */
fun getEnabled(feature: String): Boolean = ApplicationSettings.isFeatureEnabled(feature)
