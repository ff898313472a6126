/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is posted to the main thread,
 * where the core app is initialized before its data map goes to FcmManager. New tokens are passed
 * straight to FcmManager.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer
import app.push.FcmManager

class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Initialization and message handling run on the main thread.
        val self = this
        Handler(Looper.getMainLooper()).post { self.dispatchMessage(self, remoteMessage) }
    }

    /**
     * CoreInitializer runs first, so FcmManager only sees the message data after initialization.
     */
    private fun dispatchMessage(self: FlipboardFcmMessagingService, remoteMessage: RemoteMessage) {
        CoreInitializer.initialize(self)
        FcmManager.onMessageReceived(self, remoteMessage.getData())
    }

    override fun onNewToken(token: String) {
        FcmManager.onNewToken(token)
    }
}
