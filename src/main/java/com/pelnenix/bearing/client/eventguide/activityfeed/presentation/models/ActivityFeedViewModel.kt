/*
 * Keeps a single ActivityFeedModel in a ViewModel so it outlives configuration changes.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel

@Keep
class ActivityFeedViewModel : ViewModel() {

    val model: ActivityFeedModel = ActivityFeedModel()
}
