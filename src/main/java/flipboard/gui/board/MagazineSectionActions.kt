/*
 * Gathers the actions behind a magazine section's menus and sheets: adding a section to home or
 * removing it, creating, editing, making private and deleting magazines, sharing a section from
 * the user's account, and the usage events these actions log. Most actions build an ActionSheet or
 * dialog whose click handler starts an RxJava request or a FlapClient callback. That request shows
 * progress, updates the current user's magazine on success, logs an edit event with success 1 or
 * 0, and dismisses the progress at the end. The MagazineSectionActions object re-exposes the
 * top-level functions as static methods, and the private extensions at the end map library calls
 * onto the names used here.
 */
package flipboard.gui.board

import android.text.InputType
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.gallenex.GalleNexDialog
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.DialogConfig
import dialogs.ProgressDialogFragment
import app.feed.ActionSheet
import flipboard.gui.board.BoardSectionActions.confirmDeleteBoard
import app.feed.AdLauncher
import app.feed.MagazineActions
import app.feed.SocialHelper
import app.feed.bindToActivity
import app.feed.isPremiumSection
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.DialogHelper
import flipboard.gui.section.SectionLauncher
import flipboard.io.SectionPermissions
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.FlipboardStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import kotlin.jvm.internal.Ref
import app.R.attr as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import rx.ResultSubscriber
import rx.ResultValue
import text.TextMatcher
import tracking.UsageTracker
import app.util.DimensionUtils
import app.util.StringFormatter
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable

/**
 * Subscribes to a section-permission request (add or remove) and reports its outcome. It is used
 * for both adding to home and removing from home, with the receiver deciding which change is made
 * and eventType deciding what is logged. Callers do not subscribe themselves; this extension does
 * it, so calling it twice sends the request twice.
 */
fun Observable<*>.addSectionToHome(
    activity: FlipboardActivity,
    navFromForFavorite: String,
    section: Section,
    eventType: EventDataType,
    navMethod: MethodEventData,
    navFrom: String,
    succeedImmediately: Boolean = true
) {
    // Shown at once, before subscribing, and dismissed in doFinally, so it closes on success and
    // on error alike.
    val progress =
        ProgressDialogFragment().apply {
            setMessageRes(StringRes.loading)
            showIn(activity, "loading")
        }

    this
        .subscribeOnIo()
        .observeOnMainThread()
        .bindToActivity(activity)
        .doOnNext {
            // Logs success 1 for each emitted value; the doOnError branch below logs 0 for the
            // same event type.
            logSectionEdit(section, eventType, navMethod, navFrom, 1)
        }
        .doOnError { ex ->
            logSectionEdit(section, eventType, navMethod, navFrom, 0)

            // With succeedImmediately false the failure is still logged as 0, but no dialog
            // appears, leaving the user feedback to the caller.
            if (succeedImmediately) {
                when (ex) {
                    is FlipboardStateException -> {
                        // A FlipboardStateException gets its own alert; the lambda passed to it
                        // retries with a fresh checkPermission request through this same function,
                        // so a retry is logged and handled exactly like the first attempt.
                        showFavoritesFullAlert(activity, section.displayTitle) {
                            SectionPermissions.checkPermission(section, navFromForFavorite)
                                .addSectionToHome(
                                    activity,
                                    navFromForFavorite,
                                    section,
                                    eventType,
                                    navMethod,
                                    navFrom,
                                    succeedImmediately
                                )
                        }
                    }

                    else -> {
                        // Any other exception falls back to a generic error alert.
                        AlertDialogFragment().apply {
                            setTitleRes(StringRes.error_dialog_title)
                            setMessageRes(StringRes.error_dialog_message)
                            showIn(activity, "error")
                        }
                    }
                }
            }
        }
        .doFinally {
            progress.dismiss()
        }
        .subscribe(ResultSubscriber())
}

/**
 * Shortens the section's link on the FlapClient, then hands the pair it emits (first and second)
 * to the contributor-invite share together with the account name, title and description. Nothing
 * happens on error beyond what ResultSubscriber does.
 */
private fun createRemoteMagazine(
    activity: FlipboardActivity,
    accountName: String?,
    remoteId: String,
    title: String,
    description: String?,
    partnerId2: String?,
    navFrom: String
) {
    val client = FlipboardManager.instance.flapClient
    client
        .shortenSectionLink(
            activity,
            remoteId,
            title,
            null,
            true,
            partnerId2
        ).doOnNext {
            // Runs only when the shortening call emits, so the share sheet never opens without a
            // shortened link pair.
            SocialHelper.share_contributor_invite(
                activity,
                accountName,
                title,
                it.first,
                it.second,
                remoteId,
                description,
                navFrom
            )
        }.subscribe(ResultSubscriber())
}

/**
 * Passes null as the partner id, unlike Section.addSectionToAccount, which passes the section's
 * partnerId; a null remoteid becomes an empty string.
 */
fun Magazine.addMagazineToFlipboardAccount(
    activity: FlipboardActivity,
    description: String?,
    navFrom: String
) {
    addRemoteSectionToAccount(activity, remoteid.orEmpty(), title, null, description, navFrom)
}


/**
 * Opens the Create Magazine screen, or an action sheet offering the kinds of magazine to create.
 */
fun showGalleNexOptions(
    activity: FlipboardActivity,
    addSectionToHome: Boolean,
    navFrom: String,
    sectionIdentifier: String? = null,
    callback: FlipboardActivity.ActivityResultListener? = null
) {
    // The enableVenetia flag picks the single GalleNex screen (always the plain Magazine type)
    // over the three-option sheet below.
    if (FlipboardSettings.config.enableVenetia) {
        GalleNexNavigator.showGalleNexScreen(
            activity = activity,
            magazineType = CreateCustomMagazineActivity.MagazineType.Magazine,
            addSectionToHome,
            navFrom = navFrom,
            requestCode = 1338,
            sectionIdentifier = sectionIdentifier,
            callback = callback
        )
    } else {
        ActionSheet(activity).apply {
            // The header text is upper-cased from the resource string before it is added.
            addHeader(activity.getString(StringRes.make_a_magazine_title).uppercase())
            addActionFromResource(StringRes.create_magazine_option_title, StringRes.create_magazine_option_description) {
                // Each of the three options differs only in magazineType (Magazine, GroupMagazine,
                // Board); request code, navFrom, section id and callback are the same for all, so
                // a result listener cannot tell the options apart by request code.
                CreateCustomMagazineActivity.launcher.startWithCallback(
                    activity = activity,
                    magazineType = CreateCustomMagazineActivity.MagazineType.Magazine,
                    addSectionToHome,
                    navFrom = navFrom,
                    requestCode = 1338,
                    sectionIdentifier = sectionIdentifier,
                    callback = callback
                )
            }
            addActionFromResource(StringRes.create_group_magazine_option_title, StringRes.create_group_magazine_option_description) {
                CreateCustomMagazineActivity.launcher.startWithCallback(
                    activity = activity,
                    magazineType = CreateCustomMagazineActivity.MagazineType.GroupMagazine,
                    addSectionToHome,
                    navFrom = navFrom,
                    requestCode = 1338,
                    sectionIdentifier = sectionIdentifier,
                    callback = callback
                )
            }
            addActionFromResource(StringRes.create_board_option_title, StringRes.create_board_option_description) {
                CreateCustomMagazineActivity.launcher.startWithCallback(
                    activity = activity,
                    magazineType = CreateCustomMagazineActivity.MagazineType.Board,
                    addSectionToHome,
                    navFrom = navFrom,
                    requestCode = 1338,
                    sectionIdentifier = sectionIdentifier,
                    callback = callback
                )
            }
            show()
        }
    }
}

/**
 * Looks up the TocSection whose magazines include this section's remote id and opens it. When no
 * TocSection matches, or the lookup fails (fetchTocSectionByRemoteId turns errors into a null
 * value), it opens the section through AdLauncher instead. In both cases "magazine_view" is passed
 * as the nav-from value.
 */
fun openSectionMagazine(
    activity: FlipboardActivity,
    section: Section
) {
    fetchTocSectionByRemoteId(section.remoteId)
        .doOnNext {
            val tocSection = it.value
            if (tocSection != null) {
                SectionLauncher.factory
                    .forSection(tocSection)
                    .launch(activity, "magazine_view")
            } else {
                AdLauncher.openSection(activity, "magazine_view")
            }
        }.subscribe(ResultSubscriber())
}

fun resetMagazineCover(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: MethodEventData,
    navFrom: String
) {
    // The result handling only logs a change_cover edit: on success it logs 1 and shows a success
    // toast; on error it logs 0 and shows nothing to the user.
    MagazineActions.followMagazine(magazine, object : FlapClient.ResultCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            MagazineActions.log.d("successfully reset the cover: $result")
            logSectionEdit(section, EventDataType.change_cover, navMethod, navFrom, 1)
            DialogHelper
                .showSuccess(activity, activity.getString(StringRes.changes_saved))
        }

        override fun onError(error: String) {
            MagazineActions.log.d("resetting the magazine cover has failed: $error")
            logSectionEdit(section, EventDataType.change_cover, navMethod, navFrom, 0)

        }
    })
}

/**
 * Writes the new title and description into the Magazine object and sends it to the current user's
 * updateMagazine. The progress dialog appears only if the request is still running after 500 ms.
 * Both fields are always sent, so the caller passes the unchanged one through. The mutation
 * happens before the request, so the in-memory Magazine already holds the new text even if the
 * update later fails.
 */
private fun updateMagazineDetails(
    activity: FlipboardActivity,
    magazine: Magazine,
    section: Section,
    title: String?,
    description: String?,
    navMethod: MethodEventData,
    navFrom: String
) {
    val progress =
        ProgressDialogFragment().apply {
            setMessageRes(StringRes.editing_magazine_progress)
            // Cancelling only closes the dialog; the update request keeps running and its callback
            // still fires.
            setCallbacks(object : DialogCallbacks() {
                override fun onCancel(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
        }

    // Wrapped in a Runnable so that MagazineEditCallback.finishEdit can remove it. If the request
    // finishes within 500 ms, the dialog is never shown.
    val pfmDelay = Runnable { progress.show(activity.supportFragmentManager, "editing_magazine") }

    val callback =
        MagazineEditCallback(
            section,
            navMethod,
            navFrom,
            activity = activity,
            progress = progress,
            magazine = magazine,
            runnable = pfmDelay
        )
    // Set before updateMagazine, because the callback's onSuccess later calls replaceMagazine with
    // this same object.
    magazine.title = title
    magazine.description = description
    FlipboardManager.instance.currentUser.updateMagazine(magazine, callback)

    // Don't show the dialog if editing doesn't take very long
    FlipboardManager.instance.postDelayed(pfmDelay, 500)
}

/**
 * Result handler for updateMagazineDetails. It owns the delayed progress Runnable and the dialog,
 * logs an edit_title_description event, and moves all UI work onto the UI thread.
 */
class MagazineEditCallback(
    private val section: Section,
    private val navMethod: MethodEventData,
    private val navFrom: String,
    private val magazine: Magazine,
    private val activity: FlipboardActivity,
    private val runnable: Runnable,
    private val progress: ProgressDialogFragment
) : FlapClient.ResultCallback<Map<String, Any>> {
    /**
     * Removes the pending delayed show first, so a quick result never shows the dialog after the
     * fact. It dismisses the dialog only while the activity is resumed.
     */
    fun finishEdit() {
        FlipboardManager.instance.removeCallbacks(runnable)
        if (activity.isResumed) {
            progress.dismiss()
        }
    }

    override fun onError(error: String) {
        // The event is logged before switching threads, so it is recorded even if the UI step
        // never runs.
        logSectionEdit(section, EventDataType.edit_title_description, navMethod, navFrom, 0)
        FlipboardManager.instance.runOnUiThread {
            finishEdit()
            activity.toolbarHelper.showError(activity.getString(StringRes.changes_failed))
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        logSectionEdit(section, EventDataType.edit_title_description, navMethod, navFrom, 1)
        // On success the stored magazine is replaced, the progress dialog is closed and the
        // section is refreshed through FeedUpdater, in that order.
        FlipboardManager.instance.runOnUiThread {
            FlipboardManager.instance.currentUser.replaceMagazine(magazine)
            finishEdit()
            activity.toolbarHelper.showSuccess(activity.getString(StringRes.changes_saved))

            FeedUpdater.updateSectionWithOptions(
                section,
                true,
                false
            )
        }
    }
}

/**
 * Submits a magazine "create" event through galleNexEvent. When section is given, target_id also
 * carries its subsections' remote ids joined by commas; a null id becomes an empty entry, so ids
 * a, null, c give "a,,c". With no section, every section-derived field is null.
 */
fun logMagazineSectionEvent(
    type: String,
    success: Int,
    navFrom: String?,
    section: TocSection? = null
) {
    galleNexEvent(
        type,
        success,
        navFrom,
        section?.remoteid,
        section?.title,
        section?.description?.length
    )
        .set(CommonEventData.section_id, section?.remoteid)
        .set(
            CommonEventData.target_id,
            section?.subsections?.joinToString(",") { topicInfo ->
                topicInfo.remoteid.orEmpty()
            }
        )
        .submit()
}

/**
 * Uses displayTitle as the title, so a null displayTitle makes addRemoteSectionToAccount show the
 * error dialog.
 */
fun Section.addSectionToAccount(
    activity: FlipboardActivity,
    description: String?,
    navFrom: String
) {
    addRemoteSectionToAccount(activity, remoteId, displayTitle, partnerId, description, navFrom)
}

/**
 * Shares a section or magazine from the user's "flipboard" service account. It shows an error
 * instead when that account is missing or the title is null. When the caller gives no usable
 * description, it first looks up the TocSection and fills the description slot from there.
 */
private fun addRemoteSectionToAccount(
    activity: FlipboardActivity,
    remoteId: String,
    title: String?,
    partnerId2: String?,
    description: String?,
    navFrom: String
) {
    val flipboardAccount =
        FlipboardManager.instance.currentUser.findAccountByService("flipboard")

    if (flipboardAccount == null || title == null) {
        DialogHelper.showError(activity, activity.getString(StringRes.add_to_account_error))
    } else {
        // Blank counts the same as null here: a description of "   " triggers the lookup too.
        if (description.isNullOrBlank()) {
            fetchTocSectionByRemoteId(remoteId)
                .doOnNext {
                    // Passes the matched TocSection's rootTopic remoteid in the description
                    // position; if nothing matched or the lookup failed, null is passed.
                    createRemoteMagazine(
                        activity,
                        flipboardAccount.name,
                        remoteId,
                        title,
                        it.value?.rootTopic?.remoteid,
                        partnerId2,
                        navFrom
                    )

                }.subscribe(ResultSubscriber())
        } else {
            createRemoteMagazine(
                activity,
                flipboardAccount.name,
                remoteId,
                title,
                description,
                partnerId2,
                navFrom
            )

        }
    }
}

/**
 * Logs an email share. magazineName fills both section_id and magazine_id, remoteId goes into url,
 * and target_id is always email.
 */
fun logEmailShare(
    eventAction: EventAction,
    magazineName: String?,
    partnerId: String?,
    remoteId: String?,
    navFrom: String?
) {
    UsageEvent.create(
        eventAction, EventCategory.general
    )
        .set(CommonEventData.section_id, magazineName)
        .set(CommonEventData.magazine_id, magazineName)
        .set(CommonEventData.partner_id, partnerId)
        .set(CommonEventData.url, remoteId)
        .set(CommonEventData.target_id, UsageEvent.TargetId.email)
        .set(CommonEventData.nav_from, navFrom)
        .submit()
}


/**
 * Maps privateMagazine to "private_mag" and every other visibility to "public_mag", which becomes
 * the event type.
 */
fun logMagazineVisibility(
    magazineVisibility: MagazineVisibility,
    success: Int,
    navFrom: String?,
    magazineDescriptionLength: Int?,
    magazineId: String? = null,
    magazineName: String? = null
) {
    val magazineType =
        if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    galleNexEvent(
        magazineType,
        success,
        navFrom,
        magazineId,
        magazineName,
        magazineDescriptionLength
    )
        .submit()
}

/**
 * The shared edit event for this file: the type names what was edited, and success is 1 or 0.
 * navMethod may be null.
 */
internal fun logSectionEdit(
    section: Section,
    dataType: EventDataType,
    navMethod: MethodEventData?,
    navFrom: String,
    success: Int
) {
    UsageTracker.createEvent(
        EventCategory.magazine,
        EventAction.edit,
        section
    )
        .set(CommonEventData.type, dataType)
        .set(CommonEventData.method, navMethod)
        .set(CommonEventData.nav_from, navFrom)
        .set(CommonEventData.success, success)
        .submit()
}

/**
 * number_items counts only items that are not the section cover; for five items with one cover it
 * logs 4.
 */
internal fun logSectionClick(section: Section) {
    UsageEvent.create(
        EventAction.click,
        EventCategory.general
    )
        .set(CommonEventData.type, section.feedType)
        .set(CommonEventData.method, MethodEventData.magazine_view)
        .set(CommonEventData.number_items, section.items.filter { !it.isSectionCover }.size)
        .set(CommonEventData.section_id, section.remoteId)
        .submit()
}

/**
 * Builds the overflow sheet for a magazine section. The "magazine options" entry appears only when
 * the current user authored the magazine found by the section's magazineTarget. The home and
 * delete items from addSectionMenuItems are always appended after it.
 */
internal fun showMagazineSectionMenu(
    activity: FlipboardActivity,
    section: Section,
    navMethod: MethodEventData,
    navFrom: String
) {
    val magazine =
        FlipboardManager.instance.currentUser.findMagazineByTarget(section.meta.magazineTarget)
    ActionSheet.FACTORY
        .create(activity)
        .apply {
            // A magazine that is not found makes the left side null, so the options item is
            // skipped for magazines the user does not have.
            if (magazine?.author?.userid == FlipboardManager.instance.currentUser.uid) {
                addActionItem(
                    StringFormatter.format(
                        activity.getString(StringRes.magazine_options_format),
                        magazine!!.title
                    )
                ) {
                    showMagazineMenu(
                        activity,
                        section,
                        magazine,
                        navMethod,
                        navFrom
                    )
                }
            }

            addSectionMenuItems(activity, section, navMethod, navFrom)
        }
        .show()
}

fun showGenericError(activity: FlipboardActivity) {
    activity.toolbarHelper.showError(
        activity.resources.getString(StringRes.generic_error)
    )
}

/**
 * Configures and shows a save/cancel edit dialog on this DialogConfig. field is both the title
 * resource and the marker for which magazine field is edited: titleEditDescription means the
 * description, anything else means the title. The dialog is not cancelable, so it closes only
 * through its buttons.
 */
private fun DialogConfig.showEditMagazineDialog(
    activity: FlipboardActivity,
    magazine: Magazine,
    section: Section,
    field: Int, navMethod: MethodEventData, navFrom: String
) {
    setTitleRes(field)
    setCancelable(false)
    setPositiveRes(StringRes.save)
    setNegativeRes(StringRes.cancel)
    setCallbacks(object : DialogCallbacks() {

        override fun onPositiveClick(dialog: DialogFragment) {
            // Copied into a local val so the null check smart-casts before isValid and text are
            // read.
            val editText = editText
            if (editText != null) {
                if (editText.isValid) {
                    // The description dialog keeps the title; the title dialog keeps the description.
                    if (field == titleEditDescription) {
                        updateMagazineDetails(
                            activity,
                            magazine,
                            section,
                            magazine.title,
                            editText.text.toString(),
                            navMethod,
                            navFrom
                        )
                    } else {
                        updateMagazineDetails(
                            activity,
                            magazine,
                            section,
                            editText.text.toString(),
                            magazine.description,
                            navMethod,
                            navFrom
                        )
                    }
                    // Dismissed only after a valid save; an invalid entry shakes the field and
                    // leaves the dialog open.
                    dialog.dismiss()
                } else {
                    DimensionUtils.shakeView(editText).start()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onShow(dialog: DialogFragment) {
            dialog.view?.let {
                // Hides the keyboard when the dialog first appears.
                hideKeyboard(it)
            }
        }
    })

    showIn(activity, "edit_dialog")
}

/**
 * Shows a sheet with one switch that is checked when the magazine is private. Every switch change
 * goes to changeMagazinePrivacy, which sends the change and reports failure through the shared
 * privacyChangeFailed flag.
 */
fun showPrivacyToggle(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine, navMethod: MethodEventData, navFrom: String
) {
    // A mutable Boolean box shared by the listener and the Rx callbacks in changeMagazinePrivacy;
    // it decides whether doFinally logs a failure.
    val privacyChangeFailed = Ref.BooleanRef()

    val privacyBottomSheet = ActionSheet.FACTORY.create(activity)
    val privacyView = privacyBottomSheet.createView(LayoutRes.magazine_privacy_toggle)
    val toggle =
        privacyView.findViewById<SwitchCompat>(IdRes.magazine_action_privacy_toggle)
    // Checked means private, the inverse of isMagazineVisible.
    toggle.isChecked = !magazine.isMagazineVisible
    toggle.setOnCheckedChangeListener { buttonView, isChecked ->
        changeMagazinePrivacy(
            magazine,
            toggle,
            activity,
            privacyChangeFailed,
            section,
            navMethod,
            navFrom,
            buttonView,
            isChecked
        )
    }
    privacyBottomSheet.addCustomView(privacyView)
    privacyBottomSheet.show()
}

/**
 * Sends a visibility change when the switch no longer matches the stored magazine. On success it
 * saves the new visibility, refreshes the section and logs 1; on a failed response or an error it
 * shows an error and the finally step logs 0.
 */
private fun changeMagazinePrivacy(
    magazine: Magazine,
    privacyToggle: SwitchCompat,
    activity: FlipboardActivity,
    privacyChangeFailed: Ref.BooleanRef,
    section: Section,
    navMethod: MethodEventData,
    navFrom: String,
    buttonView: CompoundButton, isChecked: Boolean
) {
    // Because checked means private, the switch agrees with the stored state when isChecked !=
    // isMagazineVisible. Equality therefore means the user flipped it. When doOnError flips the
    // switch back, the listener fires again, finds the states agreeing and sends nothing.
    if (magazine.isMagazineVisible == privacyToggle.isChecked) {
        // Shown at once and dismissed in doFinally, but only while the activity is resumed.
        val update = ProgressDialogFragment().apply {
            setMessageRes(StringRes.editing_magazine_progress)
            show(activity.supportFragmentManager, "editing_magazine")
        }
        // For example, a visible (public) magazine switched on gives privateMagazine, whose key is
        // sent together with the unchanged title, description (empty if null) and contributor
        // setting.
        val magazineVisibility = if (buttonView.isChecked)
            MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

        FlipboardManager.instance.flapClient.client.editMagazineSettings(
            magazine.magazineTarget,
            magazineVisibility.key,
            magazine.title,
            magazine.description ?: "",
            magazine.magazineContributorsCanInviteOthers
        )
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                with(activity) {
                    if (response.success) {
                        // Reset here so that doFinally logs no failure for this attempt.
                        privacyChangeFailed.element = false
                        magazine.magazineVisibility = magazineVisibility
                        FlipboardManager.instance.currentUser.replaceMagazine(magazine)
                        toolbarHelper.showSuccess(getString(StringRes.changes_saved))
                        FeedUpdater.updateSectionWithOptions(section, true, false)
                        logSectionEdit(
                            section,
                            EventDataType.edit_privacy,
                            navMethod,
                            navFrom,
                            1
                        )
                    } else {
                        privacyChangeFailed.element = true
                        toolbarHelper.showError(getString(StringRes.changes_failed))
                    }
                }
            }
            .doOnError {
                // The switch is put back to its old position so the screen matches the magazine's
                // unchanged visibility.
                privacyChangeFailed.element = true
                buttonView.isChecked = !buttonView.isChecked
                activity.toolbarHelper.showError(activity.getString(StringRes.changes_failed))
            }
            .doFinally {
                with(activity) {
                    if (privacyChangeFailed.element) {
                        logSectionEdit(section, EventDataType.edit_privacy, navMethod, navFrom, 0)
                    }

                    if (this.isResumed) update.dismiss()
                }
            }.subscribe(ResultSubscriber())
    }
}

/**
 * Builds the owner's magazine settings sheet, then logs an edit-magazine track and a
 * "magazine_settings" enter event. The tracking runs as soon as the sheet is shown, whatever the
 * user picks.
 */
internal fun showMagazineMenu(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: MethodEventData,
    navFrom: String
) {
    ActionSheet.FACTORY
        .create(activity)
        .apply {
            // With enableVenetia one item opens the combined GalleNex editor; without it, title
            // and description get separate dialog items.
            if (FlipboardSettings.config.enableVenetia) {
                addActionItem(activity.getString(StringRes.edit_magazine_title)) {
                    GalleNexDialog.newInstanceForSection(
                        section = section,
                        magazine = magazine,
                        navMethod = navMethod,
                        navFrom = navFrom
                    ).show(activity.supportFragmentManager, "edit_magazine")
                }
            } else {
                addActionItem(activity.getString(StringRes.magazine_editing_edit_title)) {
                    showEditTitleDialog(
                        activity,
                        section,
                        magazine,
                        navMethod,
                        navFrom
                    )
                }
                // titleEditDescription doubles as the menu label here and as the description
                // marker in showEditMagazineDialog.
                addActionItem(activity.getString(titleEditDescription)) {
                    showEditDescriptionDialog(
                        activity,
                        section,
                        magazine,
                        navMethod,
                        navFrom
                    )
                }
            }
            addActionItem(activity.getString(StringRes.magazine_menu_edit_contributors)) {
                AdLauncher.editContributors(
                    activity,
                    section.remoteId,
                    navFrom
                )
            }
            addActionItem(activity.getString(StringRes.action_sheet_reset_cover)) {
                resetMagazineCover(
                    activity,
                    section,
                    magazine,
                    navMethod,
                    navFrom
                )
            }
            addActionItem(activity.getString(StringRes.magazine_menu_privacy)) {
                showPrivacyToggle(activity, section, magazine, navMethod, navFrom)
            }
            addActionItem(
                activity.getString(StringRes.action_sheet_delete_section),
                StringFormatter.format(
                    activity.getString(StringRes.action_sheet_delete_section_subtitle_format),
                    section.displayTitle
                ),
                textColor = getThemeData(activity, ColorRes.negative_color)
            ) {
                // Passes the magazine's own magazineTarget, so the default lookup by remote id in
                // showDeleteMagazineDialog is not used.
                showDeleteMagazineDialog(
                    activity,
                    section,
                    navMethod,
                    navFrom,
                    magazine.magazineTarget
                )
            }
        }.show()

    trackEditMagazine(section, navFrom)
    UsageEvent.create(
        EventAction.enter, EventCategory.general
    )
        .set(CommonEventData.type, CommonEventData.magazine_settings)
        .set(CommonEventData.section_id, section.remoteId)
        .submit()
}

/**
 * Add items to the [showMagazineSectionMenu] menu for a magazine.
 */
fun ActionSheet.addSectionMenuItems(
    activity: FlipboardActivity,
    section: Section,
    navMethod: MethodEventData,
    navFrom: String,
    canRemoveMagazine: Boolean = true
) {
    // add to home and remove from home options.
    if (SectionPermissions.isRemovable(section)) {
        // The remove item asks for confirmation first; only the dialog's positive button sends the
        // "toc" change request through addSectionToHome, logged as remove_from_home.
        addActionItem(
            activity.getString(StringRes.action_sheet_remove_from_home),
            StringFormatter.format(
                activity.getString(StringRes.action_sheet_remove_from_home_subtitle_format),
                section.displayTitle
            ),
            textColor = getThemeData(activity, ColorRes.negative_color)
        ) {
            val fragment = AlertDialogFragment().apply {
                setTitle(activity.getString(StringRes.action_sheet_remove_from_home))
                setPositiveRes(StringRes.remove)
                setNegativeRes(StringRes.cancel)
                setCallbacks(object : DialogCallbacks() {
                    override fun onPositiveClick(dialog: DialogFragment) {

                        SectionPermissions.requestChange(section, "toc")
                            .addSectionToHome(
                                activity,
                                "toc",
                                section,
                                EventDataType.remove_from_home,
                                navMethod,
                                navFrom
                            )
                    }
                })
            }
            fragment.showIn(activity, "remove_from_home")
        }
    } else if (!section.isPremiumSection) {
        // Add-to-home is offered only for sections that are neither removable nor premium, and it
        // runs without a confirmation dialog.
        addActionFromResource(StringRes.action_sheet_add_to_home) {
            SectionPermissions.checkPermission(section, "toc")
                .addSectionToHome(
                    activity,
                    "toc",
                    section,
                    EventDataType.add_to_home,
                    navMethod,
                    navFrom
                )
        }
    }

    // Callers pass false to leave out the delete item entirely.
    if (canRemoveMagazine) {
        // Boards are always deletable from here; magazines only when the current user is the
        // author of the magazine found by magazineTarget.
        if (section.isBoard
            || FlipboardManager.instance
                .currentUser
                .findMagazineByTarget(section.meta.magazineTarget)
                ?.author?.userid == FlipboardManager.instance.currentUser.uid
        ) {
            addActionItem(
                activity.getString(StringRes.action_sheet_delete_section),
                StringFormatter.format(
                    activity.getString(StringRes.action_sheet_delete_section_subtitle_format),
                    section.displayTitle
                ),
                textColor = getThemeData(activity, ColorRes.negative_color)
            ) {
                // Boards and magazines share one menu item but take different delete paths:
                // confirmDeleteBoard with the board id, or the magazine delete dialog with its
                // default id lookup.
                if (section.isBoard) {
                    confirmDeleteBoard(
                        section = section,
                        activity = activity,
                        boardId = section.boardRemoteId,
                        navMethod = navMethod,
                        navFrom = navFrom
                    )
                } else {
                    showDeleteMagazineDialog(
                        activity,
                        section,
                        navMethod,
                        navFrom
                    )
                }
            }
        }
    }
}

/**
 * Asks for confirmation, then deletes the magazine. The default magazineId is the target of the
 * user's magazine with the section's remote id; it is evaluated at call time and is null when no
 * such magazine exists.
 */
fun showDeleteMagazineDialog(
    activity: FlipboardActivity,
    section: Section,
    navMethod: MethodEventData,
    navFrom: String,
    magazineId: String? = FlipboardManager.instance.currentUser.findMagazineByRemoteId(
        section.remoteId
    )?.magazineTarget
) {
    val fragment = AlertDialogFragment().apply {
        setTitle(activity.getString(StringRes.delete_magazine_title))
        setMessage(
            StringFormatter.format(
                activity.getString(StringRes.delete_magazine_message_format),
                section.displayTitle
            )
        )
        setPositiveRes(StringRes.delete)
        setNegativeRes(StringRes.cancel)
        setCallbacks(object : DialogCallbacks() {
            override fun onPositiveClick(dialog: DialogFragment) {
                super.onPositiveClick(dialog)
                // A null or empty id ends in the generic error rather than a delete call.
                if (magazineId.isNullOrEmpty()) {
                    showGenericError(activity)
                } else {
                    val target = magazineId
                    // For a removable section, the "profile" change request runs first, and the
                    // delete is called only after it emits. An error logs 0 and shows the generic
                    // error without deleting.
                    if (SectionPermissions.isRemovable(section)) {
                        val progress = ProgressDialogFragment()
                        progress.setMessageRes(StringRes.loading)
                        progress.showIn(activity, " delete_magazine")
                        SectionPermissions.requestChange(section, "profile")
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .bindToActivity(activity)
                            .doOnError {
                                logSectionEdit(
                                    section,
                                    EventDataType.delete,
                                    navMethod,
                                    navFrom,
                                    0
                                )
                                showGenericError(activity)
                            }
                            .doOnNext {
                                logSectionEdit(
                                    section,
                                    EventDataType.delete,
                                    navMethod,
                                    navFrom,
                                    1
                                )
                                MagazineActions.deleteMagazine(activity, target)
                            }
                            .doFinally {
                                progress.dismiss()
                            }
                            .subscribe(ResultSubscriber())
                    } else {
                        // A non-removable section is deleted directly, and no edit event is logged
                        // on this path.
                        MagazineActions.deleteMagazine(activity, target)
                    }
                }
            }
        })
    }
    fragment.show(activity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Opens the edit dialog for the description as multi-line, sentence-capitalized input of up to 8
 * lines, prefilled with the current description.
 */
fun showEditDescriptionDialog(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: MethodEventData,
    navFrom: String
) {
    val config = DialogConfig();
    // Input flags are combined with `or` because InputType values are bit flags.
    config.setInputFlags(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    config.setMaxLines(8)
    config.setText(magazine.description)

    config.showEditMagazineDialog(
        activity,
        magazine,
        section,
        titleEditDescription,
        navMethod,
        navFrom,
    )
}

/**
 * Opens the edit dialog for the title as single-line, word-capitalized input without suggestions,
 * capped at 140 characters and prefilled with the current title.
 */
internal fun showEditTitleDialog(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: MethodEventData,
    navFrom: String
) {
    val config = DialogConfig();
    config.setInputFlags(
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS
    )
    config.setMaxLength(140)
    config.setSingleLine(true)
    config.setText(magazine.title)

    // The override accepts only non-empty text shorter than 140 characters, so 1 to 139 characters
    // pass.
    config.filters.add(object : TextMatcher("") {
        override fun matches(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length < 140
        }
    })

    config.showEditMagazineDialog(
        activity,
        magazine,
        section,
        StringRes.edit_magazine_title,
        navMethod,
        navFrom,
    )
}

/**
 * A string resource id used both as the description dialog's title and as the marker that
 * showEditMagazineDialog compares against.
 */
val titleEditDescription = StringRes.edit_magazine_description

/**
 * Fetches all boards and wraps the first TocSection that holds a magazine with the same remote id,
 * or null if none matches. Emission happens on the main thread.
 */
fun fetchTocSectionByRemoteId(remoteId: String): Observable<ResultValue<TocSection>> {
    return FlipboardManager.instance.flapClient.client.boards
        .subscribeOnIo()
        .observeOnMainThread()
        .map { topicBoardResponse ->
            ResultValue(
                topicBoardResponse
                    .results
                    .firstOrNull { tocSection ->
                        tocSection.magazines.any { Section.FACTORY.isSameRemoteId(remoteId, it.remoteid.orEmpty()) }
                    }
            )
        }
        .onErrorReturn {
            // Errors are turned into an empty result, so subscribers handle "not found" and
            // "failed" on the same null branch and doOnError never fires.
            ResultValue(null)
        }
}

/**
 * Builds, but does not submit, a magazine "create" event; callers chain more fields and call
 * submit. number_items is the current user's magazine count at build time, and tap_count carries
 * the description length.
 */
fun galleNexEvent(
    type: String,
    success: Int,
    navFrom: String?,
    magazineId: String?,
    magazineName: String?,
    magazineDescriptionLength: Int?
) = UsageEvent.create(EventAction.create, EventCategory.magazine).apply {
    set(CommonEventData.type, type)
    set(CommonEventData.magazine_id, magazineId)
    set(CommonEventData.magazine_name, magazineName)
    set(
        CommonEventData.number_items,
        FlipboardManager.instance.currentUser.magazines.size
    )
    set(CommonEventData.success, success)
    set(CommonEventData.nav_from, navFrom)
    set(CommonEventData.tap_count, magazineDescriptionLength)
}

/** The magazine actions under the names and forms other screens call them by (`MagazineSectionActions.x`, Kotlin and Java). */
object MagazineSectionActions {
    /**
     * Static wrapper around the addSectionToHome extension, so Java callers can pass the request
     * Observable as a normal argument.
     */
    @JvmStatic
    fun addSectionToHome(request: Observable<*>, activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: EventDataType,
                         navMethod: MethodEventData, navFrom: String, succeedImmediately: Boolean = true) =
        request.addSectionToHome(activity, navFromForFavorite, section, eventType, navMethod, navFrom, succeedImmediately)

    /**
     * Static wrapper that passes the section as the receiver of addSectionToAccount.
     */
    @JvmStatic
    fun addSectionToAccount(activity: FlipboardActivity, section: Section, description: String?, navFrom: String) =
        section.addSectionToAccount(activity, description, navFrom)

    /**
     * Static wrapper that passes the magazine as the receiver of addMagazineToFlipboardAccount.
     */
    @JvmStatic
    fun addMagazineToFlipboardAccount(magazine: Magazine, activity: FlipboardActivity, description: String?, navFrom: String) =
        magazine.addMagazineToFlipboardAccount(activity, description, navFrom)

    @JvmStatic
    @JvmOverloads
    fun showGalleNexOptions(activity: FlipboardActivity, addSectionToHome: Boolean, navFrom: String, sectionIdentifier: String? = null,
                            callback: FlipboardActivity.ActivityResultListener? = null) =
        flipboard.gui.board.showGalleNexOptions(activity, addSectionToHome, navFrom, sectionIdentifier, callback)

    /**
     * Static wrapper for the top-level showGenericError.
     */
    @JvmStatic
    fun showGenericError(activity: FlipboardActivity) = flipboard.gui.board.showGenericError(activity)

    /**
     * Static wrapper for the top-level showMagazineMenu.
     */
    @JvmStatic
    fun showMagazineMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) =
        flipboard.gui.board.showMagazineMenu(activity, section, magazine, navMethod, navFrom)

    /** The overflow menu of a magazine section. */
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) =
        showMagazineSectionMenu(activity, section, navMethod, navFrom)

    @JvmStatic
    @JvmOverloads
    fun showDeleteMagazineDialog(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String,
                                 magazineId: String? = FlipboardManager.instance.currentUser.findMagazineByRemoteId(section.remoteId)?.magazineTarget) =
        flipboard.gui.board.showDeleteMagazineDialog(activity, section, navMethod, navFrom, magazineId)

    /**
     * Static wrapper for the top-level openSectionMagazine.
     */
    @JvmStatic
    fun openSectionMagazine(activity: FlipboardActivity, section: Section) = flipboard.gui.board.openSectionMagazine(activity, section)

    /** Opens the magazine of a section (the caller's description and navFrom are not used by the open). */
    @JvmStatic
    fun openSection(activity: FlipboardActivity, section: Section, description: String?, navFrom: String) =
        flipboard.gui.board.openSectionMagazine(activity, section)

    /**
     * Static wrapper for the top-level logSectionClick.
     */
    @JvmStatic
    fun logSectionClick(section: Section) = flipboard.gui.board.logSectionClick(section)

    /** The magazine-view event of a section. */
    @JvmStatic
    fun logMagazineView(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, magazineTarget: String?) =
        flipboard.gui.board.logSectionClick(section)

    /**
     * Static wrapper for the internal logSectionEdit, so callers outside this module can log edit
     * events.
     */
    @JvmStatic
    fun logSectionEdit(section: Section, dataType: EventDataType, navMethod: MethodEventData?, navFrom: String, success: Int) =
        flipboard.gui.board.logSectionEdit(section, dataType, navMethod, navFrom, success)

    @JvmStatic
    @JvmOverloads
    fun logMagazineSectionEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) =
        flipboard.gui.board.logMagazineSectionEvent(type, success, navFrom, section)
}

/**
 * Shows the dialog in the activity's support fragment manager under the given tag.
 */
private fun DialogFragment.showIn(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)

/**
 * Maps setPositiveRes onto the alert dialog's setPositiveButtonRes.
 */
private fun AlertDialogFragment.setPositiveRes(textRes: Int) = setPositiveButtonRes(textRes)

/**
 * Maps setNegativeRes onto the alert dialog's setNegativeButtonRes.
 */
private fun AlertDialogFragment.setNegativeRes(textRes: Int) = setNegativeButtonRes(textRes)

/**
 * Returns its receiver unchanged, so `.launcher` on a Launcher is that same object.
 */
private val CreateCustomMagazineActivity.Launcher.launcher: CreateCustomMagazineActivity.Launcher
    get() = this

/** [CreateCustomMagazineActivity.Launcher.startWithCallback] under this file's parameter names. */
private fun CreateCustomMagazineActivity.Launcher.startWithCallback(
    activity: FlipboardActivity,
    magazineType: CreateCustomMagazineActivity.MagazineType,
    addToHome: Boolean,
    navFrom: String,
    requestCode: Int,
    sectionIdentifier: String?,
    callback: FlipboardActivity.ActivityResultListener?
) = startWithCallback(activity, magazineType, addToHome, navFrom, requestCode, sectionId = sectionIdentifier, callback = callback)

/**
 * Reorders the arguments to (delay, action) for postDelayedRunnable; the same Runnable instance
 * can later be passed to removeCallbacks.
 */
private fun FlipboardManager.postDelayed(action: Runnable, delayMillis: Long) = postDelayedRunnable(delayMillis, action)

/**
 * Maps forSection onto the factory's fromTocSection.
 */
private fun SectionLauncher.Factory.forSection(tocSection: TocSection) = fromTocSection(tocSection)
