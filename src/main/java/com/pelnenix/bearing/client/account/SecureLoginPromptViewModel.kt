/*
 * Copies the event's name, oid and icon URL once at construction, and sends the user to the login
 * page when login is requested.
 */
package com.pelnenix.bearing.client.account

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.model.LightWeightEvent

/**
 * VM that houses the state for the login prompt dialog fragment
 */
@Keep
class SecureLoginPromptViewModel(lightweightEvent: LightWeightEvent, internal val shortCode: String?) : ViewModel() {
    val eventName: String = lightweightEvent.name
    val eventOid: String = lightweightEvent.oid
    val eventIconUrl: String = lightweightEvent.iconUrl
    var loginTriggered = false

    fun login() {
        // Only ever set to true within this class.
        loginTriggered = true
        AuthenticationHelper.redirectToLoginPage(eventOid, shortCode, null, true)
    }

}
