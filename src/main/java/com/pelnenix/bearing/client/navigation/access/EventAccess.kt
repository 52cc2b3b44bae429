/*
 * Checks a typed short code against the server's event access endpoint and turns the outcome into
 * the next screen. checkEventPassword brackets the request with the delegate's progress calls,
 * then redirects to login, hands the delegate an intent, or passes on the error. The returned
 * event_secret goes to openEventIntent for downloaded events, otherwise to downloadEventIntent,
 * which puts it and the short code on the directory info URL.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Check if the event short code passes event password access checks.
 * Passes the resulting intent or the error result to [passwordDelegate].
 */
fun checkEventPassword(
        context: Context,
        shortCode: String?,
        lightWeightEvent: LightWeightEvent,
        isDownloaded: Boolean,
        coroutineScope: CoroutineScope,
        passwordDelegate :CheckPasswordDelegate
){

    passwordDelegate.startProgress()
    coroutineScope.launch {
        // The HTTP call and the login test both run on the IO dispatcher.
        val (result :HttpResult, shouldRedirect :Boolean) = withContext(Dispatchers.IO){
            val uri = HostProviderManager.usingDataCenter(lightWeightEvent.dataCenter) {com.pelnenix.bearing.client.global.service.CompassUriBuilder(
                CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS,
                lightWeightEvent.oid
            ).toString()
            }
            val postData = JSONObject()
            postData.put("short_code", shortCode)
            // The redirect flag is true only when the event requires login and the user is not
            // authenticated in it.
            CompassHttpClient.getInstance()
                .post(uri, postData, null as JSONObject?)
                .waitForResponse() to
                    (lightWeightEvent.isLoginRequired
                            && !User.getInstance().isAuthenticatedInEvent(lightWeightEvent.oid))
        }
        // Progress stops once the request returns, whatever its result.
        passwordDelegate.stopProgress()

        when (result) {
            is JsonHttpResult -> {
                // Redirecting replaces the success callback, so no intent is built, and the short
                // code goes along to the login page.
                if (shouldRedirect) {
                        AuthenticationHelper.redirectToLoginPage(lightWeightEvent.oid, shortCode, null, lightWeightEvent.isLoginRequired)
                } else {
                    // optString gives an empty string for a missing key, and a null json leaves
                    // the secret null.
                    val eventSecret = result.json?.optString("event_secret")
                    val intent = when(isDownloaded){
                        true -> openEventIntent(context, lightWeightEvent, eventSecret)
                        else -> downloadEventIntent(context, lightWeightEvent, shortCode, eventSecret, passwordDelegate.metricContext)
                    }

                    passwordDelegate.onSucess(intent)

                }
            }
            is ErrorHttpResult -> {
                // Error results reach the delegate unchanged.
                passwordDelegate.onError(result)
            }
        }
    }
}

/**
 * Targets the v2 event directory path by rewriting the stored directory info URL.
 */
fun downloadEventIntent(context: Context, lightWeightEvent: LightWeightEvent, shortCode: String?, eventSecret: String?, metrics:TrackedParameterContext? ) :Intent{



    // The request is configured and built inside let, so let yields the finished request.
    return  EventDownloadingActivity.buildEventDownloadingIntent(context, EventDownloadRequest.Builder(lightWeightEvent.oid).let{builder->
        //Get the proper directory info url
        val directoryInfoUrl: String = lightWeightEvent.getDirectoryInfoUrl().replace("api/client/event_directory", "api/client/v2/event_directory")
        val directoryBuilder: CompassUriBuilder = CompassUriBuilder(directoryInfoUrl)
        // The secret is appended only when it is non-null and non-empty.
        eventSecret?.let {
            if (eventSecret.isNotEmpty()) {
                directoryBuilder.appendQueryParameter("event_secret", eventSecret)
            }
        }
        // Unlike the secret, the short code is always appended.
        directoryBuilder.appendQueryParameter("short_code", shortCode)


        builder.directoryInfoUrl(directoryBuilder.toString())
        //TODO should we check to see if event is already dl'ed
        builder.eventJSON(lightWeightEvent.eventJson)
        builder.taskType(3)
        builder.build()

    }, metrics)

}

/**
 * Passes the secret through as received, even when it is null or empty.
 */
fun openEventIntent(context: Context?, lightWeightEvent: LightWeightEvent, eventSecret: String?) :Intent{
    return  EventOpeningActivity.buildEventOpeningIntent(context, lightWeightEvent.oid, lightWeightEvent.name, eventSecret)

}
