/*
 * Compose-observable state for a magazine form, and the submit that applies it. When magazine is
 * set, submit edits that magazine through the current user's updateMagazine. Otherwise it creates
 * a new one through the flap client, adds it to the user, may post a topic request and add it to
 * home, and logs the visibility. On success both paths clear isLoading on the main thread, send
 * the result through deliverResult and call the callback; on failure they clear isLoading and pass
 * the error to the callback.
 */
package flipboard.galleNex

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import app.util.nullIfBlank
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.logMagazineVisibility
import flipboard.io.SectionPermissions
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicRequest
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import rx.ResultSubscriber

/**
 * State and submit of the create/edit magazine dialog (GalleNexDialog): a new magazine is created
 * the way CreateCustomMagazineActivity does it (FLAPI().galleNex), an existing one is edited.
 * The dialog stores its arguments under these names: magazineTitle holds the nav_from,
 * magazineDescription the section id, coverImageUrl the root topic id, draftDescription the
 * board title.
 */
class GalleNexViewModel(
    private val accountDisplayName: () -> String,
    private val accountId: () -> String?,
    private val defaultAvatar: (String, Int) -> Drawable,
) : ViewModel() {
    /**
     * The form text that submit reads.
     */
    var titleState by mutableStateOf(TextFieldValue(""))
    var descriptionState by mutableStateOf(TextFieldValue(""))
    /**
     * Changed only through setPrivate; it picks the visibility when a magazine is created.
     */
    var isPrivate by mutableStateOf(false)
        private set
    /**
     * True from the start of submit until its result or error comes back.
     */
    var isLoading by mutableStateOf(false)
        private set

    /**
     * When set, submit edits this magazine instead of creating a new one.
     */
    var magazine: Magazine? = null
    var section: Section? = null
    var magazineTitle: String? = null
    var magazineDescription: String? = null
    var coverImageUrl: String? = null
    var draftDescription: String? = null
    var methodEventData: UsageEvent.MethodEventData? = null
    /**
     * Sent in the result intent, and on creation also adds the new magazine to home.
     */
    var addToHome = false
    var requestCode = 0
    /**
     * Receives RESULT_OK under requestCode after a successful submit.
     */
    var resultListener: FlipboardActivity.ActivityResultListener? = null

    /**
     * Null when the current user has no account for that service key.
     */
    val authorAvatarUrl: String?
        get() = FlipboardManager.instance.currentUser.findAccountByService("flipboard")?.avatarUrl

    /**
     * The isPrivate property already has a JVM setter named setPrivate, so this function needs a
     * different JVM name.
     */
    @JvmName("changePrivate")
    fun setPrivate(private: Boolean) {
        isPrivate = private
    }

    /** The account's name; without [withDefault] an account without a Flipboard id gives "". */
    fun authorDisplayName(withDefault: Boolean = true): String =
        if (withDefault || accountId() != null) accountDisplayName() else ""

    fun submit(callback: (Magazine?, Throwable?) -> Unit) {
        val existing = magazine
        isLoading = true
        if (existing != null) {
            // The magazine object is changed before the server answers, and it stays changed even
            // if the update fails. The description goes through nullIfBlank.
            existing.title = titleState.text
            existing.description = descriptionState.text.nullIfBlank()
            FlipboardManager.instance.currentUser.updateMagazine(existing, object : FlapClient.ResultCallback<Map<String, Any>> {
                override fun onSuccess(userInfo: Map<String, Any>) {
                    // Switches to the UI thread before touching Compose state or calling the
                    // callback.
                    FlipboardManager.instance.runOnUiThread {
                        isLoading = false
                        deliverResult(existing)
                        callback(existing, null)
                    }
                }

                override fun onError(message: String) {
                    FlipboardManager.instance.runOnUiThread {
                        isLoading = false
                        // The error text is wrapped so that both paths hand the callback a
                        // Throwable.
                        callback(null, IllegalStateException(message))
                    }
                }
            })
            // Ends the edit path here, so no magazine is created.
            return
        }
        // Only the create path uses the visibility.
        val visibility = if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        FlipboardManager.instance.flapClient.client.galleNex(titleState.text, descriptionState.text.nullIfBlank(), visibility.key)
            .subscribeOnIo()
            .map { response -> response.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { created ->
                val user = FlipboardManager.instance.currentUser
                user.addMagazine(created)
                val rootTopicId = coverImageUrl
                // A topic request is posted only for a non-blank root topic id. Its section is the
                // user's existing one, or one built from the created magazine.
                if (!rootTopicId.isNullOrBlank()) {
                    val topicSection = user.findSection(created.remoteid)
                        ?: Section(created.remoteid!!, created.feedType, created.title, created.service, created.imageURL, !created.isMagazineVisible)
                    UserManager.bus.post(SectionTopicRequest(user, topicSection, rootTopicId, draftDescription))
                }
                // The home-add stream is mapped back to the created magazine, so the steps after
                // it still get the Magazine.
                if (addToHome) {
                    SectionPermissions.addSectionToHome(
                        Section(created.remoteid!!, "magazine", created.title, "flipboard", null, created.magazineVisibility == MagazineVisibility.privateMagazine),
                        "magazine_creation"
                    ).map { created }
                } else {
                    Observable.just(created)
                }
            }
            .observeOnMainThread()
            .doFinally { isLoading = false }
            .doOnError { e ->
                logMagazineVisibility(visibility, 0, magazineTitle, null)
                // Logs the visibility with 0 and no description length before passing the error
                // on.
                callback(null, e)
            }
            .doOnNext { created ->
                logMagazineVisibility(visibility, 1, magazineTitle, created.description?.length, created.remoteid, created.title)
                // Logs the visibility with 1 and the description length, then reports the result
                // before the callback runs.
                deliverResult(created)
                callback(created, null)
            }
            .subscribe(ResultSubscriber<Magazine>())
    }

    private fun deliverResult(result: Magazine) {
        // The extras carry the new or edited magazine's remote id and the addToHome flag.
        resultListener?.onResult(requestCode, Activity.RESULT_OK, Intent().apply {
            putExtra("magazine_id", result.remoteid)
            putExtra("add_to_home", addToHome)
        })
    }
}
