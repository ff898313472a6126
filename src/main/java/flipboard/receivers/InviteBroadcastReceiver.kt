package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.toolbox.usage.UsageEvent

/**
 * Broadcast receiver which gets notified when a user chooses a component from the system share sheet.
 */
class InviteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // EXTRA_CHOSEN_COMPONENT is only delivered from API 22 on
            val clickedComponent = intent?.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            // The event is submitted even when no component was chosen; the target id is only set
            // when one was.
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            if (clickedComponent != null) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, clickedComponent.packageName)
            }
            usageEvent.submit()
        }
    }

    companion object
}
