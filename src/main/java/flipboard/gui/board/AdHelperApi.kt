/*
 * Maps the names AdHelper calls onto existing members of the API client, the manager, the network
 * state, experiments, the user checks and the action sheet. Each alias hands its arguments
 * unchanged to a single member and adds no logic of its own, so behaviour and errors are those of
 * the target. hasEmail is the only one that computes a value: it is true when the account found by
 * findAccountByService has a non-empty email, and false when no such account exists.
 */
package flipboard.gui.board

import flipboard.model.AdReportingBodyFlapWrapper
import flipboard.service.FlapClient
import flipboard.service.FlipboardApi
import io.reactivex.rxjava3.core.Observable
import network.UploadResponse
import okhttp3.RequestBody

/** The ad calls of the FLAP API, under the names AdHelper uses. */
internal fun FlapClient.adsApi(): FlipboardApi = client

/**
 * The arguments go to flagAd in the same order; needsSignedUrl is passed straight through and is
 * not acted on here.
 */
internal fun FlipboardApi.reportAd(queryId: String, sectionId: String, type: String, needsSignedUrl: Boolean,
                                   body: AdReportingBodyFlapWrapper) = flagAd(queryId, sectionId, type, needsSignedUrl, body)

/**
 * The result is uploadAdArchive's own Observable, so subscribing and handling errors are left to
 * the caller.
 */
internal fun FlipboardApi.postAdInfo(url: String, cookies: Set<String>?, screenshot: RequestBody?, adJson: RequestBody?,
                                     metadata: RequestBody?): Observable<UploadResponse> =
        uploadAdArchive(url, cookies, screenshot, adJson, metadata)

/** AdHelper's names for the app's analytics client, network state and user checks. */
internal val flipboard.service.FlipboardManager.usageTracker: com.google.firebase.analytics.FirebaseAnalytics
    get() = analyticsClient

internal val flipboard.service.FlipboardManager.connectionInfo: flipboard.io.NetworkManager
    get() = networkManager

internal val flipboard.io.NetworkManager.connectionType: String
    get() = networkType

internal val app.experiments.ExperimentsManager.experimentGroupList: List<String>
    get() = getExperimentGroupList()

/** Installed from an app bundle (split APKs). */
internal fun app.util.DimensionUtils.isBundleInstalled(context: android.content.Context): Boolean = isBundle(context)

/** The user's Flipboard account has an email address. */
internal fun flipboard.service.UserManager.hasEmail(): Boolean =
        !findAccountByService("flipboard")?.email.isNullOrEmpty()

/**
 * Reads the confirmation flag rather than the email field that hasEmail checks.
 */
internal fun flipboard.service.UserManager.hasVerifiedEmail(): Boolean = isFlipboardEmailConfirmed

/** The action sheet shows every action at once, so [showOnlyWhenMenuExpanded] changes nothing. */
internal fun app.feed.ActionSheet.addActionFromResource(titleResId: Int, @Suppress("UNUSED_PARAMETER") showOnlyWhenMenuExpanded: Boolean,
                                                        onActionClickListener: (app.feed.ActionListItemHolder) -> Unit) =
        addActionFromResource(titleResId, onActionClickListener = onActionClickListener)
