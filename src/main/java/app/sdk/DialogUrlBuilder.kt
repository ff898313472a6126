package app.sdk

import android.net.Uri
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.internal.CustomTab as DialogBase
import com.facebook.internal.ServerProtocol as ServerEndpoints
import com.facebook.internal.Utility as UriUtils

/**
 * Represents a dialog whose url is constructed from a base url plus a set of parameters.
 *
 * @param action     The action (e.g., "oauth").
 * @param parameters Parameters for the dialog.
 */
class DialogUrlBuilder(action: String, parameters: Bundle?) : DialogBase(action, parameters) {
    companion object UrlFactory {
        fun buildUri(action: String, parameters: Bundle?): Uri {
            // "oauth" uses a fixed, unversioned path. Every other action goes under the API
            // version, so action "feed" gives "<api version>/dialog/feed".
            return if (action == "oauth") {
                UriUtils.buildUri(
                    ServerEndpoints.getDialogAuthority(),
                    "oauth/authorize",
                    parameters
                )
            } else {
                UriUtils.buildUri(
                    ServerEndpoints.getDialogAuthority(),
                    FacebookSdk.getGraphApiVersion() + "/dialog/" + action,
                    parameters
                )
            }
        }

    }

    init {
        // A null bundle becomes an empty one, so buildUri always receives a non-null Bundle.
        @Suppress("NAME_SHADOWING") val parameters: Bundle = parameters ?: Bundle()
        uri = buildUri(action, parameters)
    }
}
