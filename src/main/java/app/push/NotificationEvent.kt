/*
 * Carries an incoming push message's Context and data map to event consumers.
 */
package app.push

import android.content.Context

class NotificationEvent(
    private val context: Context,
    private val data: Map<String, String>
) : PushEvent()
