/*
 * Provides push through Firebase: register fetches the instance ID token, listening starts or
 * stops SnsListenerService, and registration state comes from a shared-preferences flag. The
 * context delegate is nullable, and the methods that use it do nothing, or return false, when it
 * yields null.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.client.notifications.push.PushProvider
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback
import com.pelnenix.util.weakReference
import com.google.firebase.iid.FirebaseInstanceId

class SnsPushProvider(context: Context) : PushProvider {

    private val context: Context? by weakReference(context)

    override fun register(callback: PushTokenCallback) {
        context?.let {
            // Only a success listener is attached, so onTokenReady is called asynchronously and
            // only when the token lookup succeeds.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
                callback.onTokenReady(result.token)
            }
        }
    }

    override fun startListening() {
        context?.let {
            it.startService(Intent(it, SnsListenerService::class.java))
        }
    }

    override fun stopListening() {
        context?.let {
            it.stopService(Intent(it, SnsListenerService::class.java))
        }
    }

    override fun isRegistered(): Boolean {
        return context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                it
            )
            // This class only reads the flag; it defaults to false when unset.
            prefs.getBoolean(
                "registrationComplete",
                false
            )
        } ?: false
    }

    override fun isPushEnabled(): Boolean {
        return NotificationSyncHelper.isPushEnabled()
    }
}
