package com.pelnenix.bearing.client.eventguide.schedule

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Used for displaying an external form employed to create, update, or cancel an
 * external appointment.
 */
class ExternalAppointmentWebViewActivity : BaseWebViewActivity(),
        CoroutineScope by (CoroutineScope(Dispatchers.main) +
                SupervisorJob() +
                CoroutineName("ExternalAppointmentWebViewActivity")
        ) {

    companion object {
        @JvmStatic
        private val TAG = ExternalAppointmentWebViewActivity::class.java.simpleName
    }

    /**
     * Read from the "oid" extra; while it is null, the toast, accept and remove handlers do
     * nothing.
     */
    private var scheduleItemOid: String? = null

    override fun onStartup(extras: Bundle?) {
        // Without an active event that has a non-empty oid, no request is made and the web view is
        // never loaded.
        val activeEvent = extras?.getParcelable<Event>("com.pelnenix.activeEvent")
        if (activeEvent != null && !activeEvent.oid.isNullOrEmpty()) {
            scheduleItemOid = extras?.getString("oid")
            // Falls back to "external_form" both when the key is absent and when it maps to null.
            var endpointPathDirective = extras?.getString("directive", "external_form")
                    ?: "external_form"
            startProgress()
            launch {
                // waitForResponse blocks until the reply arrives, so the request runs on the IO
                // dispatcher and the result is handled back on main.
                val response = withContext(Dispatchers.IO) {
                    val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT)
                    // An empty oid adds no segment; oid "42" with the default directive appends 42
                    // and then external_form.
                    scheduleItemOid?.takeIf { it.isNotEmpty() }?.let { url.appendPath(it) }
                    url.appendPath(endpointPathDirective)
                    // These are the exact prefixes shouldInterceptUrl looks for to end the flow.
                    url.appendQueryParameter("successUrl", "nx://done/succeeded")
                    url.appendQueryParameter("failureUrl", "nx://done/failed")
                    url.appendQueryParameter("cancelUrl", "nx://done/cancelled")
                    CompassHttpClient.getInstance().get(url.toString(), null, null).waitForResponse()
                }
                // Progress ends before the result is checked, so it also ends on failure.
                finishProgress()
                if (response is JsonHttpResult && response.json != null) {
                    try {
                        val externalUrl = response.json.getString("url")
                        val bodyMap = response.json.getJSONObject("body")
                        // Builds a form-encoded body: JSON null entries are dropped and only
                        // values are URL-encoded, so {"a":"x y","b":null} becomes "a=x+y".
                        val bodyString = bodyMap.asSequence()
                                .filterNot { it.second == JSONObject.NULL }
                                .map { it.first + "=" + URLEncoder.encode(it.second.toString(), Charset.defaultCharset().name()) }
                                .joinToString("&")
                        // Post the form body as UTF-8 bytes.
                        webView.postUrl(externalUrl, bodyString.toByteArray())
                    } catch (e: Exception) {
                        // A reply missing "url" or "body", or an encoding failure, lands here and
                        // closes the screen.
                        CCLogger.error(TAG, "onStartup", "Error forming post body", e)
                        onErrorOccurred()
                    }
                } else {
                    onErrorOccurred()
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops a pending fetch or result handler, so none runs after
        // destruction.
        cancel()
    }

    private fun onErrorOccurred() {
        onBackPressed()
    }

    override fun shouldInterceptUrl(url: String): Boolean {
        var resultCode = 0
        val action: String?
        if (url.startsWith("nx://done/")) {
            when {
                url.contains("succeeded") -> {
                    resultCode = Activity.RESULT_OK
                    action = Uri.parse(url).getQueryParameter("action")
                }
                url.endsWith("cancelled") -> {
                    resultCode = Activity.RESULT_CANCELED
                    action = null
                }
                url.endsWith("failed") -> {
                    resultCode = Activity.RESULT_FIRST_USER
                    action = null
                }
                else -> return false
            }
            // The follow-up action is started before the result is set and the activity finishes.
            launch {
                action?.let { handleAction(it) }
                setResult(resultCode)
                finish()
            }
            return true
        }
        return false
    }

    /**
     * Any other action, including null, is ignored.
     */
    private fun handleAction(action: String?) {
        action?.let {
            when (it) {
                "create" -> { }
                "update" -> showToast()
                "accept" -> acceptItem()
                "decline", "cancel" -> removeItem()
            }
        }
    }

    private fun showToast() {
        if (scheduleItemOid != null) {
            Toast.makeText(this, R.string.appointment_update_pending, Toast.LENGTH_LONG)?.show()
        }
    }

    /**
     * Runs as background work: looks up the stored item by oid and accepts the invitee handed to
     * the callback, if any.
     */
    private fun acceptItem() = scheduleItemOid?.let {
        work("accept appointment work") {
            val scheduleItem = SyncObject.findFirstByOid(ScheduleItem::class.java, it)
            scheduleItem?.getSelfScheduleItemInvitee { invitee -> invitee?.accept() }
        }
    }

    /**
     * Deletes the locally stored item with this oid, if one is found.
     */
    private fun removeItem() = scheduleItemOid?.let {
        work("remove appointment work") {
            val scheduleItem = SyncObject.findFirstByOid(ScheduleItem::class.java, it)
            scheduleItem?.delete()
        }
    }
}
