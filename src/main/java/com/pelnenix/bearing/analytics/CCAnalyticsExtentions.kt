/*
 * Gates the core analytics library behind feature flags. Initialization runs when either the
 * full-integration flag or the single-fact flag is on, and it then seeds the base properties with
 * the current user and the selected event oid. Session and base-property updates run only under
 * full integration. trackFact takes a generator, so a fact is built only when a flag permits
 * tracking, and in single-fact mode only directory action facts are kept.
 */
package com.pelnenix.bearing.analytics

import android.app.Application
import android.content.Context
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.getEnabled
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.cvent.analytics.CoreAnalyticsAPI
import com.cvent.analytics.CoreAnalyticsConfig
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

object CCAnalyticsExtentions {
    @JvmStatic
    fun regenerateSessionId(context: Context) {
        // Skipped whenever full integration is off, including in single-fact mode.
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            CoreAnalyticsAPI.regenerateSessionId(context)
        }
    }

    @JvmStatic
    fun updateEventOid(eventOid: String?) {
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            // update the base properties with the most recent event oid
            CoreAnalyticsAPI.modifyBaseProperties(
                mapOf(
                    "event_oid".toProp(eventOid),
                )
            )
        }
    }

    @JvmStatic
    fun updateUser() {
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            // Without a current user the status is false, and isAuthenticated is consulted only
            // when a user exists.
            val authenticationStatus = User.getInstance()?.let {
                AuthenticationHelper.isAuthenticated()
            } ?: false

            // Blank strings become null just like missing ones, so an ident of "  " is passed as a
            // null ref. With no user, the Empty instance passes all three as null.
            val userProps = User.getInstance()?.let {
                CCUserProperties(
                    it.ident?.takeIf { !it.isBlank() },
                    it.invitationExtRef?.takeIf { !it.isBlank() },
                    it.invitationSource?.takeIf { !it.isBlank() },
                )
            } ?: CCUserProperties.Empty

            CoreAnalyticsAPI.modifyBaseProperties(
                mapOf(
                    "authentication_status".toProp(authenticationStatus),
                    "user".toProp(userProps)
                )
            )
        }
    }

    @JvmStatic
    fun initialize(application: Application) {
        // Builds the config from the V3 analytics URL, while the internal overload lets callers
        // supply their own config.
        initialize(
            application,
            CoreAnalyticsConfig(
                CompassUriBuilder(CompassUriBuilder.UrlType.V3_ANALYTICS).toString()
            )
        )
    }

    internal fun initialize(application: Application, config: CoreAnalyticsConfig) {
        // Either flag enables initialization, so single-fact mode still sets up the library before
        // directory facts are sent.
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration") ||
                ApplicationSettings.isFeatureEnabled("core_analytics_single_fact")) {
            CoreAnalyticsAPI.initialize(
                application,
                config,
                baseProperties = CCBaseProperties(
                    application.getString(R.string.cc_environment),
                    application.getString(R.string.cc_application_oid),
                    application.getString(R.string.analytics_layout),
                )
            )
            // With only the single-fact flag on, both of these calls return without effect,
            // because they check the integration flag alone.
            updateUser()
            val eventOid = Event.getSelectedEventOid()
            updateEventOid(eventOid)
        }
    }

    @JvmStatic
    fun trackFact(factGenerator: () -> CoreAnalyticsFact) {
        if (getEnabled("core_analytics_integration")) {
            CoreAnalyticsAPI.trackFact(factGenerator.invoke())
        } else if (getEnabled("core_analytics_single_fact")) {
            // only allow DirectoryActionFact for this mode
            val fact = factGenerator.invoke()
            // Any other fact type is built and then discarded.
            if (fact is CCDirectoryActionFact) {
                CoreAnalyticsAPI.trackFact(fact)
            }
        }
    }
}
