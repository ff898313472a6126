package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {
    /**
     * Receiving the broadcast has no effect.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Nothing to do when the package has been replaced.
    }
}
