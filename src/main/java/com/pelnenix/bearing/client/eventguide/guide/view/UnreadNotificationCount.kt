/*
 * Exposes the number of notifications in the unread state as a suspending call.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.client.model.Notification

private suspend fun unreadNotificationCount() = Notification.NotificationState.UNREAD.count
