/*
 * Adapts app services to the names the issue-report code uses: device facts from FlipboardManager
 * and Build, section state, the signed-in account, toasts and progress messages. Most members are
 * one-line forwards that add no logic. buildIssue is the one member that shapes data. It passes
 * its fourteen attachment bodies to BugbotApi.uploadAttachments positionally, so their order must
 * match that method's parameters. It replaces each absent optional body with an empty one, so the
 * upload always receives a full set of parts.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.os.Build
import app.bugreport.BugbotApi
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogHelper
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import kj.ImageLoader
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Loads the image as a bitmap of this size. */
internal fun ImageLoader.ImageRequest.override(width: Int, height: Int): Observable<Bitmap> = resize(width, height)

/** The device type the server knows ("apad" or "aphone"). */
internal val FlipboardManager.deviceCategory: String get() = deviceType
internal val FlipboardManager.osVersion: String get() = getOsVersion()
/**
 * Read from android.os.Build, so brand and model describe the device the app runs on.
 */
internal val FlipboardManager.deviceBrand: String get() = Build.MANUFACTURER
internal val FlipboardManager.deviceModel: String get() = Build.MODEL

/** The Briefing build of the app (see [FlipboardManager.isBoxer]). */
internal val FlipboardManager.isBriefing: Boolean get() = isBoxer

/** The signed-in account as a report attaches it: its synced state. */
internal class ReportedAccount(val userState: UserState?)

/**
 * A new ReportedAccount is built from the current user's stateCopy on each access, so two reads
 * can differ if the user's state changes in between.
 */
internal val FlipboardManager.account: ReportedAccount get() = ReportedAccount(currentUser.stateCopy)

internal val Section.partnerId2: String? get() = partnerId
internal val Section.isLoading: Boolean get() = isInProgress
internal val Section.isRefreshRequested: Boolean get() = refreshRequested
internal val Section.tocData: TocSection get() = tocSection

/** No further page to load: the last item names no next page key. */
internal fun Section.hasNoMore(): Boolean = nextPageKey == null

/** Shows short messages over the activity. */
internal class ToastHelper(private val activity: FlipboardActivity) {
    fun showToast(message: String) = DialogHelper.showToast(activity, message)
}

/**
 * Each access builds a new ToastHelper bound to this activity; nothing is cached.
 */
internal val FlipboardActivity.toastHelper: ToastHelper get() = ToastHelper(this)

/** The progress dialog's message from a string resource. */
internal fun FlipboardActivity.ProgressDialogBuilder.setMessage(messageRes: Int): FlipboardActivity.ProgressDialogBuilder = setMessageRes(messageRes)

/**
 * A getter rather than a stored value, so each absent part gets its own zero-length body, created
 * without a media type.
 */
private val emptyBody: RequestBody get() = ByteArray(0).toRequestBody()

/**
 * Attaches the diagnostics of a new issue, one file each (see [BugbotApi.uploadAttachments]);
 * an absent part goes as an empty file.
 */
internal fun BugbotApi.buildIssue(
    issueKey: String,
    session: RequestBody?,
    sectionMeta: RequestBody?,
    stringifiedItemsOnPage: RequestBody?,
    serverSelectedItems: RequestBody?,
    preferences: RequestBody?,
    flipboardSettings: RequestBody?,
    sectionProperties: RequestBody?,
    requestLog: RequestBody?,
    adApiRequestLog: RequestBody?,
    screenshot: RequestBody?,
    logcat: RequestBody,
    network: RequestBody?,
    groupedProtectionSettings: RequestBody?,
    serverDebugLog: RequestBody?,
): Completable = uploadAttachments(
    issueKey,
    session ?: emptyBody,
    sectionMeta ?: emptyBody,
    stringifiedItemsOnPage ?: emptyBody,
    serverSelectedItems ?: emptyBody,
    preferences ?: emptyBody,
    flipboardSettings ?: emptyBody,
    sectionProperties ?: emptyBody,
    requestLog ?: emptyBody,
    adApiRequestLog ?: emptyBody,
    screenshot ?: emptyBody,
    logcat,
    network ?: emptyBody,
    groupedProtectionSettings ?: emptyBody,
    serverDebugLog ?: emptyBody,
)
