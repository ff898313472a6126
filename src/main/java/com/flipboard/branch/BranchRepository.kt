package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import serialization.jsonSerializer
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

class BranchRepository(
    context: Context,
    isReportBugEnabled: Boolean,
    private val logToFirebase: (String) -> Unit,
    private val inviteUrlHandler: (url: String, properties: BranchProperties?) -> Intent
) {
    var initialized: Boolean = false
        private set
    fun isInitialized(): Boolean = initialized

    /**
     * Construction has side effects: the SDK calls run whenever a repository is created.
     */
    init {
        if (isReportBugEnabled) {
            Branch.enableLogging()
        }

        Branch.getAutoInstance(context)
    }

    private fun onBranchData(
        branchSetupCompleteListener: (BranchProperties?) -> Unit,
        branchData: JSONObject?,
        error: BranchError?
    ) {
        try {
            // A null payload skips decoding and reports null without reaching the catch.
            val listenerData = branchData?.let {
                jsonSerializer.decodeFromString<BranchProperties>(it.toString())
            }

            // Send the received BranchProperties object
            branchSetupCompleteListener(listenerData)

            if (branchData != null) {
                // Remember that we received data
                initialized = true
            }

            // An error is logged even when data also arrived.
            if (error != null) {
                // There was a problem, send it on to Firebase
                logToFirebase(error.message)
            }
        } catch (e: Exception) {
            // The properties could not be parsed, report none
            branchSetupCompleteListener(null)
        }
    }

    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent> {
        val deepLinkFlow = callbackFlow {
            val branchUniversalObject = LinkProperties()
                .addBranchParams(branchProperties)

            BranchUniversalObject().generateShortUrl(context, branchUniversalObject) { inviteUrl, error ->
                if (inviteUrl == null) {
                    // Cancelling the flow means the collector gets no Intent in this case.
                    cancel("There was an error creating a branch deeplink: ${error?.message}")
                }

                trySendBlocking(inviteUrl).onFailure {
                    logToFirebase(it?.stackTraceToString() ?: "Error emitting branch deeplink")
                }
                // Closing after one send makes the flow emit at most one link and lets awaitClose
                // return.
                channel.close()
            }
            awaitClose()
        }
        // Each emitted URL is turned into an Intent by the handler given at construction.
        return deepLinkFlow.map { inviteUrlHandler(it, branchProperties) }
    }

    /** The callers' name for [getBranchDeepLink]. */
    suspend fun getDeepLinkFlow(context: Context, branchProperties: BranchProperties): Flow<Intent> =
        getBranchDeepLink(context, branchProperties)

    fun getCachedProperties(context: Context): BranchProperties? {
        // Load Branch properties from cache
        val propertiesJson = Branch.getAutoInstance(context).latestReferringParams
        if (propertiesJson == null) {
            return null
        }
        try {
            val properties = jsonSerializer.decodeFromString<BranchProperties>(propertiesJson.toString())

            // Cached properties were loaded, so treat initialization as successful
            initialized = true
            return properties
        } catch (e: Exception) {
            // The cached data could not be parsed
            return null
        }
    }

    /**
     * This initializes the Branch SDK passing in an [Activity] for use with call-backs.
     *
     * Initializing the SDK with a listener is how we receive Branch properties passed into the
     * app from outside.
     */
    fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        // The launch URI is passed into the session so the SDK can resolve links that opened this
        // activity.
        val firstParams = activity.intent.data

        Branch.sessionBuilder(activity)
            .withCallback { branchData, error -> onBranchData(branchSetupCompleteListener, branchData, error) }
            .withData(firstParams)
            .init()
    }
}
