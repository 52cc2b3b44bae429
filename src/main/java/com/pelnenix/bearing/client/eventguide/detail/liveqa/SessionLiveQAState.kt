/*
 * Reads a session's Live Q&A flags and its question-posting link from JSON shaped as
 * data.attributes and data.links. Missing objects or keys leave the flags false. The setters are
 * private, so the values only come from this parsing.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

class SessionLiveQAState(json: JSONObject) {
    var isEnabled: Boolean = false
        private set
    var isActive: Boolean = false
        private set
    var isModerator: Boolean = false
        private set
    var postQuestionUrl: String? = null
        private set

    init {
        val data = json.optJSONObject("data")
        if (data != null) {
            val attrs = data.optJSONObject("attributes")
            if (attrs != null) {
                isEnabled = attrs.optBoolean("enabled")
                isActive = attrs.optBoolean("active")
                isModerator = attrs.optBoolean("moderator")
            }
            val links = data.optJSONObject("links")
            // Stays null when data or links is missing, but a links object without create still
            // yields a non-null value from optString.
            postQuestionUrl = links?.optString("create")
        }
    }
}
