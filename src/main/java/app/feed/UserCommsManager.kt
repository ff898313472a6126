/*
 * Shows server-defined user communications for a comm id: full-screen or slide-up edu screens,
 * alert dialogs, tooltips, toasts and snackbars. Public entry points call loadAndShow, which gets
 * the item from the cache or the flap client, switches to the main thread, and hands it to
 * showUserComm. showUserComm picks a widget by type and display style and routes button presses
 * through performAction, which opens URLs or marks sequence tips before calling the caller's
 * callback. Usage enter and exit events are logged around each display. The cached items, the
 * pending-tip set, the stored redirect callbacks and currentSection are shared by all calls, so
 * the order in which tips are marked and shown matters.
 */
package app.feed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.util.addToSet
import app.util.getColor
import app.util.observeOnIo
import app.util.observeOnMainThread
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.PopoverWindow
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineSectionActions
import flipboard.io.SectionPermissions
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import app.rx.ValueSubject
import app.R.id as ViewIds
import app.R.string as StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import io.reactivex.rxjava3.core.Observable
import app.util.StringFormatter

object UserCommsManager {

    /**
     * Set only inside showCheckItOutTip's load callback and never cleared here;
     * showTopicPersonalizeTip and showTopicAddedTip return early while it is null.
     */
    private var currentSection: Section? = null
    /**
     * Emits an id only when markTipSeen adds it to shownTips, so a repeated mark for a
     * still-pending id emits nothing.
     */
    val dismissQueue = ValueSubject<String>()
    /**
     * Redirect callbacks keyed by comm id, stored only for full-screen edu items and run by
     * showAcceptedComm; showing the same id again replaces the entry, and nothing here removes it.
     */
    private val callbacks = linkedMapOf<String, (FlipboardActivity, String?) -> Unit>()
    /**
     * Filled by loadCache, by fetchEdus and by every fetchUserComm response; a later write for the
     * same id replaces the earlier item.
     */
    private val cachedItems = linkedMapOf<String, UserCommsItem>()
    /**
     * Ids that markTipSeen has made pending, removed again by dismissTip when the comm is
     * displayed; several show methods proceed only while their id is in this set, so each mark
     * allows one display.
     */
    private val shownTips = mutableSetOf<String>()

    /**
     * Shares the object's monitor with markTipSeen, showAcceptedComm and dismissComm, so adding
     * and removing pending ids do not interleave.
     */
    @Synchronized
    private fun dismissTip(id: String) {
        shownTips.remove(id)
    }

    /**
     * Stores each result under the item's own id, overwriting any catalog or earlier copy.
     */
    private fun cacheResults(results: UserCommsResponse) {
        for (item: UserCommsItem in results.results) {
            cachedItems[item.id] = item
        }
    }

    /**
     * Null or empty templates return null so callers fall back to nothing; otherwise the single
     * value fills the template, e.g. "Add %s?" with "Science" gives "Add Science?", and a null
     * value prints as "null".
     */
    private fun formatText(string: String?, inputValue: String?): String? {
        if (string == null || string.isEmpty()) {
            return null
        }

        return String.format(string, inputValue);
    }

    private fun logEnterEvent(item: UserCommsItem) {
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        enterEvent.set(UsageEvent.CommonEventData.type, item.type.toString())
        item.displayStyleType?.let { enterEvent.set(UsageEvent.CommonEventData.display_style, it.toString()) }
        enterEvent.set(UsageEvent.CommonEventData.item_type, item.id)
        enterEvent.submit()
    }

    /**
     * pagesSeen is added only when non-null. If the modifier returns null, the event built above
     * is kept and submitted unchanged.
     */
    private fun logExitEvent(item: UserCommsItem, actionTaken: Boolean, pagesSeen: Int? = null, modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent?)? = null) {
        var exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        exitEvent.set(UsageEvent.CommonEventData.type, item.type.toString())
        item.displayStyleType?.let { exitEvent.set(UsageEvent.CommonEventData.display_style, it.toString()) }
        exitEvent.set(UsageEvent.CommonEventData.item_type, item.id)

        if (actionTaken) {
            exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
        }

        pagesSeen?.let { exitEvent.set(UsageEvent.CommonEventData.page_num, it) }
        modifyExitUsageEvent?.let {
            val newEvent = it.invoke(exitEvent, actionTaken)
            newEvent?.let { exitEvent = it }
        }
        exitEvent.submit()
    }

    /**
     * Each override defaults to the item's own field, so callers replace only the parts they
     * format. actionTaken is a local captured by the click and dismiss listeners, which is how a
     * later dismissal learns whether a button was pressed.
     */
    private fun showUserComm(
            item: UserCommsItem,
            activity: Activity,
            anchorView: View? = null,
            deepLink: String? = item.acceptButtonAction?.value,
            title: String? = item.title,
            description: CharSequence? = item.description,
            actionCallback: ((String?, Int?) -> Unit)? = null,
            onShown: (() -> Unit)? = null,
            onTopicRedirect: ((FlipboardActivity, String?) -> Unit)? = null,
            modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent?)? = null
    ) {
        // Runs before any branch, so the pending mark is consumed even when the branch below only
        // records an error and shows nothing.
        dismissTip(item.id)

        var actionTaken = false
        when (item.type) {
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // Stored before the activity starts so showAcceptedComm can find it when
                        // the full-screen screen reports acceptance; no exit event is logged here,
                        // since showAcceptedComm or dismissComm log it.
                        if (onTopicRedirect != null) {
                            callbacks[item.id] = onTopicRedirect
                        }

                        // Only the first page is passed, with the tab index looked up from the
                        // catalog and an empty button title when none is set.
                        EduFullScreenActivity.start((activity), item.id, item.pages?.firstOrNull(), UserCommsCatalog.getTabIndex(item.id), item.acceptButtonTitle ?: "")

                        onShown?.invoke()
                        logEnterEvent(item)
                    }
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        val dialog = ActionDialog.createFromText(activity, title, description).setOnDismiss {
                            logExitEvent(item, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                        }

                        if (!item.closeButtonTitle.isNullOrEmpty()) {
                            dialog.setSecondaryActionText(item.closeButtonTitle)
                        }

                        // The primary button appears only when both a title and an action exist;
                        // the secondary button only needs non-empty text.
                        if (!item.acceptButtonTitle.isNullOrEmpty() && item.acceptButtonAction != null) {
                            dialog.setPrimaryActionText(item.acceptButtonTitle) {
                                // -1 is Android's DialogInterface positive-button value, so
                                // callbacks get the same which as from the DIALOG branch; the
                                // snackbar uses -3, the neutral-button value.
                                performAction(activity, item.acceptButtonAction, deepLink, -1, actionCallback = actionCallback)
                                actionTaken = true
                            }
                        }

                        dialog.show()
                        onShown?.invoke()
                        logEnterEvent(item)
                    }
                    else -> {
                        // Unsupported styles show nothing and log no usage event.
                        recordExceptionWithDefaults(IllegalStateException("Given display style not supported: ${item.displayStyleType}"))
                    }
                }
            }

            UserCommsType.DIALOG -> {
                if (title != null) {
                    // The negative button has no listener and just dismisses; the dismiss listener
                    // below runs for either button or a cancel, reporting accept only if the
                    // positive button set actionTaken first.
                    val dialog = AlertDialogBuilder(activity)
                            .setUppercaseTitle(title)
                            .setMessage(description)
                            .setPositiveButton(item.acceptButtonTitle) { dialogInterface, which ->
                                performAction(activity, item.acceptButtonAction, deepLink, which, actionCallback)
                                actionTaken = true
                            }
                            .setNegativeButton(item.closeButtonTitle, null)
                            .setOnDismissListener {
                                logExitEvent(item, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                            }
                            .show()

                    onShown?.invoke()
                    logEnterEvent(item)

                    (dialog.findViewById<View>(android.R.id.message))?.let {
                        // The lookup runs after show() because the dialog's views exist only then;
                        // the movement method makes links inside a Spanned description, such as
                        // the HTML text from showToxicWarning, tappable.
                        if (it is TextView) {
                            it.movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                } else {
                    recordExceptionWithDefaults(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
                }
            }

            UserCommsType.TOOLTIP -> {
                if (anchorView == null || title == null) {
                    recordExceptionWithDefaults(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}"))
                } else {
                    // With an action the accept title is used, which may be null; without one the
                    // close title is used, or "" if that is missing.
                    val buttonText = if (item.acceptButtonAction != null) { item.acceptButtonTitle } else { item.closeButtonTitle ?: "" }

                    val tooltip = PopoverWindow(
                            activity,
                            anchorView,
                            item.orientation,
                            false,
                            getColor(activity, android.R.color.transparent),
                            title,
                            buttonText,
                            item.displayStyleType == UserCommsDisplayType.HINT) {
                        // The exit is always logged as not accepted. No deep link is passed, so a
                        // URL action opens nothing here, while a SEQUENCE action still marks its
                        // value and the callback still runs with a null which.
                        logExitEvent(item, false, modifyExitUsageEvent = modifyExitUsageEvent)
                        performAction(activity, item.acceptButtonAction, actionCallback = actionCallback)
                    }

                    tooltip.isOutsideTouchable = true

                    tooltip.dismissOnTouch = true

                    // Posted to the main thread; onShown and the enter event run only after the
                    // popover is shown.
                    FlipboardManager.instance.invokeOnMain {
                        tooltip.show()

                        onShown?.invoke()
                        logEnterEvent(item)
                    }
                }
            }

            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.TOAST -> {
                        // Toasts log only an enter event: onShown is not called and no exit event
                        // is recorded.
                        Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                        logEnterEvent(item)
                    }

                    UserCommsDisplayType.SNACKBAR -> {
                        if (title.isNullOrEmpty() || anchorView == null) {
                            recordExceptionWithDefaults(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}"))
                        } else {
                            // item.duration goes straight to Snackbar.make, so it must be one of
                            // Snackbar's length values or a duration in milliseconds.
                            val snackbar = Snackbar.make(anchorView, title, item.duration)

                            snackbar.setAction(item.acceptButtonTitle) {
                                performAction(activity, item.acceptButtonAction, deepLink, -3, actionCallback = actionCallback)
                                actionTaken = true
                            }

                            snackbar.addCallback(object : Snackbar.Callback() {
                                // Fires for every dismissal, including one caused by the action
                                // click, so actionTaken tells the two cases apart.
                                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                    super.onDismissed(snackbar, event)
                                    logExitEvent(item, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                                }
                            })

                            snackbar.show()
                            onShown?.invoke()
                            logEnterEvent(item)
                        }
                    }
                    else -> {
                        recordExceptionWithDefaults(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Public path for showing any comm by id; the optional button becomes the anchor for tooltips
     * and snackbars, and load errors reach errorCallback.
     */
    fun showUserCommById(
            activity: Activity,
            userCommId: String,
            sectionActionButton: View? = null,
            actionCallback: ((String?, Int?) -> Unit)? = null,
            onTopicRedirect: ((FlipboardActivity, String?) -> Unit)? = null,
            errorCallback: ((Throwable) -> Unit)? = null,
            onDialogShown: (() -> Unit)? = null
    ) {
        loadAndShow(userCommId, errorCallback) {
            showUserComm(
                    it,
                    activity = activity,
                    anchorView = sectionActionButton,
                    actionCallback = actionCallback,
                    onShown = onDialogShown,
                    onTopicRedirect = onTopicRedirect)
        }
    }

    /**
     * The callback runs after every action, including a null or unknown one, with the action's
     * value and the caller's which.
     */
    private fun performAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, actionCallback: ((String?, Int?) -> Unit)? = null) {
        when (action?.type) {
            UserCommsActionType.URL -> {
                if (deepLink != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(deepLink).buildUpon().appendQueryParameter("navFrom", "snackbar").build()

                    activity.startActivity(intent)
                }
            }

            UserCommsActionType.SEQUENCE -> {
                action.value?.let {
                    // The action value is the id of the next tip, marked pending so a later show
                    // method that checks shownTips can display it.
                    markTipSeen(it)
                }
            }

            else -> {}
        }

        actionCallback?.invoke(action?.value, which)
    }

    fun loadCache(context: Context) {
        // The catalog is loaded only into an empty cache, so it never overwrites items already
        // fetched from the server.
        if (cachedItems.isEmpty()) {
            cachedItems.putAll(UserCommsCatalog.createItems(context))
        }
    }

    private fun getUserComm(userCommsId: String): Observable<UserCommsItem> {
        val cachedItem = cachedItems.get(userCommsId)

        // If we have a cached copy, we'll immediately call the callback, and then update the cached copy from the server
        // If we don't have a cached copy, we'll wait for a response from the server before calling the callback
        if (cachedItem != null) {
            // The refresh below is subscribed right away and updates the cache through
            // fetchUserComm's doOnNext, but the returned observable emits only the cached copy, so
            // a newer server copy is used on the next request.
            val cachedItemObservable = Observable.just(cachedItem)
            val apiResponse = fetchUserComm(userCommsId)
            val resultSubject: ResultSubscriber<UserCommsItem> = ResultSubscriber()
            apiResponse.subscribe(resultSubject)
            return cachedItemObservable
        }

        return fetchUserComm(userCommsId)
    }

    private fun fetchUserComm(userCommsId: String): Observable<UserCommsItem> {
        val apiResponse = FlipboardManager.instance.flapClient.fetchUserComms(userCommsId)
        // Cached under the requested id rather than item.id, so the cache lookup key always
        // matches what callers ask for.
        return observeOnIo(apiResponse).doOnNext { cacheItem(userCommsId, it) }
    }

    private fun cacheItem(userCommId: String, it: UserCommsItem) {
        cachedItems.put(userCommId, it)
    }

    private fun loadAndShow(userCommId: String, errorCallback: ((Throwable) -> Unit)? = null, showCallback: (UserCommsItem) -> Unit) {
        // Observed on the main thread because showCallback creates views; errors are passed to
        // errorCallback only when one is given.
        observeOnMainThread(getUserComm(userCommId))
                .doOnNext(notifyItem(showCallback))
                .doOnError(notifyError(errorCallback))
                .subscribe(ResultSubscriber())
    }

    /**
     * Adapter so a missing error callback becomes a no-op handler for doOnError.
     */
    private fun notifyError(callback: ((Throwable) -> Unit)?): (Throwable) -> Unit {
        return { error ->
            callback?.invoke(error)
        }
    }

    private fun notifyItem(showCallback: (UserCommsItem) -> Unit): (UserCommsItem) -> Unit {
        return { item ->
            showCallback(item)
        }
    }

    /**
     * Called when a comm is accepted: the exit is logged as accepted only if the item is cached,
     * while a stored redirect callback runs either way.
     */
    @Synchronized
    fun showAcceptedComm(userCommId: String, callingActivity: FlipboardActivity, topicId: String?) {
        val commItem = cachedItems.get(userCommId)

        if (commItem != null) {
            logExitEvent(commItem, true)
        }

        callbacks.get(userCommId)?.invoke(callingActivity, topicId)
    }

    @Synchronized
    fun markTipSeen(id: String?) {
        // Null ids are ignored, and an id that is already pending is neither re-added nor emitted
        // again.
        if (id != null && id !in shownTips) {
            shownTips.addToSet(id)
            dismissQueue.onNext(id)
        }
    }

    fun fetchEdus() {
        // With the API disabled nothing is fetched, and the cache keeps only catalog or previously
        // fetched items.
        if (FlipboardSettings.config.disableUserCommsApi) {
            return
        }

        val apiResponse = FlipboardManager.instance.flapClient.client.getEduUsers()
        // Items are only cached here; nothing is shown.
        observeOnIo(apiResponse).doOnNext(::cacheResults).subscribe(ResultSubscriber())
    }

    // MARK: - Specific Tips
    fun showAddMagazineTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Without a display title there is nothing to fill into the templates, so no tip is
        // loaded.
        val followedTitle = followedTopicSection.displayTitle ?: return

        // The accept callback adds the section to the account and to home, then chains into the
        // check-it-out tip for topics, or marks the follow-tab tip when the follow came from the
        // follow button.
        loadAndShow("add_magazine_to_home") { item ->

            val callback = { _: String?, _: Int? ->
                val magazine = SectionPermissions.addSectionToAccount(followedTopicSection, navFrom)
                MagazineSectionActions.addSectionToHome(magazine, activity, navFrom,
                        followedTopicSection, UsageEvent.EventDataType.add_to_home,
                        UsageEvent.MethodEventData.personalize, navFrom)

                if (followedTopicSection.isTopic) {
                    showCheckItOutTip(activity, followedTopicSection, navFrom)
                } else if (navFrom == "follow_button") {
                    markTipSeen("follow_tab_tip_id")
                }
            }

            // Both templates take the followed section's title, e.g. "Add %s to home?" with
            // "Science" gives "Add Science to home?".
            showUserComm(
                    item,
                    activity,
                    title = formatText(item.title, followedTitle),
                    description = formatText(item.description, followedTitle),
                    actionCallback = callback)
        }
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndShow("like_feedback_snackbar") { item ->
            val deepLink = item.acceptButtonAction?.value
            val finalValue = if (item.acceptButtonAction != null && deepLink != null) {
                formatText(deepLink, authorSectionLink.remoteid)
            } else {
                null
            }

            val title = formatText(item.title, authorSectionLink.title)

            if (!finalValue.isNullOrBlank() && !title.isNullOrBlank()) {
                showUserComm(item,
                        activity,
                        anchorView = anchorView,
                        deepLink = finalValue,
                        title = title,
                        actionCallback = { _, _ ->
                            ShareHelper.showSnackbarText(anchorView, StringFormatter.format(activity.getString(StringRes.like_feedback_message), authorSectionLink.title), Snackbar.LENGTH_SHORT)
                        })
            }
        }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Shown only while the id is pending in shownTips and CommSeenStore has not recorded it;
        // onShown records it there once the tip is displayed.
        if ("personalize_for_you" in shownTips && !CommSeenStore.hasSeen("personalize_for_you")) {
            loadAndShow("personalize_for_you") { item ->
                showUserComm(item,
                        activity,
                        sectionActionButton,
                        actionCallback = { _,_ ->
                            markTipSeen("follow_tab_tip_id")
                        },
                        onShown = {
                            CommSeenStore.setSeen("personalize_for_you", true)
                        })
            }
        }
    }

    fun showTopicPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        // Only shown for the most recently followed section
        val followedTitle: String = currentSection?.displayTitle ?: return
        // The tip belongs only to the section most recently set by showCheckItOutTip, matched by
        // localId.
        if (currentSection == null || currentSection?.localId != section.localId || followedTitle.isNullOrBlank()) return

        if ("topic_added_personalize_tip" in shownTips) {
            loadAndShow("topic_added_personalize_tip") { item ->
                showUserComm(item,
                        activity,
                        anchorView = personalizeButtonView,
                        title = formatText(item.title, currentSection?.displayTitle ?: ""))
            }
        }
    }

    fun showCheckItOutTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        if (!CommSeenStore.hasSeen("topic_added_to_home_check_it_out")) {
            // currentSection changes only when the item arrives, so the topic tips that depend on
            // it stay inert until this tip is loaded.
            loadAndShow("topic_added_to_home_check_it_out") { item ->
                currentSection = followedTopicSection
                showUserComm(item,
                        activity,
                        anchorView = activity.contentContainer,
                        actionCallback = { _,_ ->
                            val destinationIntent = HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.HomeCarouselTarget.SectionTarget(followedTopicSection.remoteId))
                            activity.startActivity(destinationIntent)
                        },
                        onShown = {
                            CommSeenStore.setSeen("topic_added_to_home_check_it_out", true)
                        })
            }
        }
    }


    fun showTopicAddedTip(activity: FlipboardActivity, sectionView: View) {
        // Like showTopicPersonalizeTip but without checking which section the anchor belongs to.
        val followedTitle: String = currentSection?.displayTitle ?: return
        if (currentSection == null || followedTitle.isNullOrBlank()) return

        if ("topic_added_to_home_tip" in shownTips) {
            loadAndShow("topic_added_to_home_tip") { item ->
                showUserComm(item,
                        activity,
                        anchorView = sectionView,
                        title = formatText(item.title, currentSection?.displayTitle ?: ""))
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, actionCallback: ((String?, Int?) -> Unit)?) {
        // The description comes from a string resource filled with the community guidelines URL
        // and parsed as HTML, so the DIALOG branch makes its link tappable.
        loadAndShow("toxic_warning_dialog") { item ->
            val toxicWarningText = Html.fromHtml(activity.getString(StringRes.toxic_warning_message, FlipboardSettings.config.communityGuidelinesURLString))
            // The modifier sets target_id explicitly, to accept when a button was pressed and to
            // null otherwise.
            showUserComm(item,
                    activity = activity,
                    description = toxicWarningText,
                    actionCallback = actionCallback,
                    modifyExitUsageEvent = { exitEvent, actionTaken ->
                        exitEvent.set(UsageEvent.CommonEventData.target_id, if (actionTaken) { UsageEvent.CommonEventData.accept } else { null })
                        exitEvent
                    })
        }
    }

    @Synchronized
    fun dismissComm(userCommId: String) {
        val item = cachedItems.get(userCommId)

        if (item != null) {
            // This is the case in which the user dismisses, but doesn't click "OK"
            logExitEvent(item, false)
        }
    }
}
