/*
 * Provides the board actions offered from action sheets and dialogs: editing a board's title or
 * description, deleting a board, deleting the boards tied to a topic, and hiding a franchise from
 * a board. Every network call runs on the IO scheduler, and its results are handled on the main
 * thread in doOnNext and doOnError. Progress dialogs are dismissed in doFinally, but only while
 * the activity is resumed. Editing runs showSectionMenu, then showEditBoardDialog, which fetches
 * the board, then showEditDialog, which collects the input, then saveBoardInfo, which sends it.
 * Success is announced by posting fetch or update requests on UserManager.bus so other parts
 * refresh the section.
 */
package flipboard.gui.board

import android.text.InputType
import androidx.fragment.app.DialogFragment
import app.util.format
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.observeOnMainThread
import app.util.shake
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.DialogHelper
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.SectionItemMenus
import flipboard.io.SectionPermissions
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import text.TextMatcher
import app.feed.ActionSheet
import app.feed.bindToActivity
import app.R.attr as ColorRes
import app.R.string as StringRes
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.DialogConfig
import dialogs.ProgressDialogFragment

/** Called as `BoardSectionActions.x` from Kotlin and Java. */
object BoardSectionActions {

/**
 * Sends both title and description in one request. Callers pass the untouched field straight from
 * tocSection, so editing one keeps the other as loaded. The board's version from tocSection goes
 * with the request. The edit is logged with 1 on success and 0 on error.
 */
private fun saveBoardInfo(
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    title: String?,
    description: String?,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val dialog = ProgressDialogFragment()
    dialog.setMessage(StringRes.edit_board_saving)
    // Cancelling only closes the progress dialog. The request keeps running, and its success or
    // error handling still fires.
    dialog.setCallbacks(object : DialogCallbacks() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    dialog.show(activity, "save_board")

    FlipboardManager.instance.flapClient.client
        .updateBoardInfo(tocSection.boardId, title, description, tocSection.version)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { response: BoardsResponse? ->
            logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_title_description,
                navMethod,
                navFrom,
                1
            )
            // Posting a fetch request and calling FeedUpdater.updateSection reloads the section,
            // so the saved title or description appears without a manual refresh.
            UserManager.bus.post(
                SectionFetchRequest(
                    FlipboardManager.instance.currentUser,
                    section
                )
            )
            activity.toolbarHelper.showSuccess(activity.getString(StringRes.edit_board_saved))
            FeedUpdater.updateSection(section, true, false)
        }
        .doOnError { e: Throwable? ->
            logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_title_description,
                navMethod,
                navFrom,
                0
            )
            activity.toolbarHelper.showError(
                activity.getString(StringRes.edit_board_error)
            )
        }
        .doFinally {
            // When the activity is not resumed, dismiss is skipped entirely.
            if (activity.isResumed) {
                dialog.dismiss()
            }
        }
        .subscribe(ResultSubscriber())
}

/**
 * Fills the caller's DialogConfig with title, buttons and callbacks, then shows it. It returns
 * without showing anything if the activity is no longer resumed, for example when the board fetch
 * in showEditBoardDialog finishes after the user has left.
 */
private fun showEditDialog(
    dialogConfig: DialogConfig,
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    isTitle: Boolean,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    if (!activity.isResumed) {
        return
    }

    dialogConfig.setTitle(if (isTitle) StringRes.edit_title_dialog_title else StringRes.edit_description_dialog_title)
    // Being non-cancelable means the dialog closes only through its buttons.
    dialogConfig.setCancelable(false)
    dialogConfig.setPositiveButton(StringRes.ok_button)
    dialogConfig.setNegativeButton(StringRes.cancel_button)
    dialogConfig.setCallbacks(object : DialogCallbacks() {
        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }

        // Invalid text shakes the field and leaves the dialog open; only valid text is saved and
        // closes it. For titles, validity comes from the validator added in showEditBoardDialog.
        // If there is no edit text, the click does nothing.
        override fun onPositiveClick(dialog: DialogFragment) {
            val editText = dialogConfig.getEditText()
            if (editText != null) {
                if (editText.isValid()) {
                    if (isTitle) {
                        saveBoardInfo(
                            activity, section, tocSection, editText.getText().toString(),
                            tocSection.description, navMethod, navFrom
                        )
                    } else {
                        saveBoardInfo(
                            activity, section, tocSection, tocSection.title,
                            editText.getText().toString(), navMethod, navFrom
                        )
                    }
                    dialog.dismiss()
                } else {
                    shake(editText).start()
                }
            }
        }

        // Hides the soft keyboard as the dialog appears, using the dialog's root view if it has
        // one.
        override fun onShow(dialog: DialogFragment) {
            val view = dialog.getView()
            view?.let { hideKeyboard(it) }
        }
    })
    dialogConfig.show(activity, "edit_dialog")
}

/**
 * Builds the board's action sheet with four items: edit title, edit description, edit sources, and
 * delete. The delete item uses the theme's destructive color and a subtitle containing the board's
 * display title. After the sheet is shown, subsection events are logged for the section's
 * subsections.
 */
fun showSectionMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val actionSheet = ActionSheet.FACTORY.create(flipboardActivity)
    actionSheet.addActionItem(flipboardActivity.getString(StringRes.magazine_editing_edit_title)) {
        showEditBoardDialog(
            flipboardActivity,
            section,
            true,
            navMethod,
            navFrom
        )
    }
    actionSheet.addActionItem(flipboardActivity.getString(titleEditDescription)) {
        showEditBoardDialog(
            flipboardActivity,
            section,
            false,
            navMethod,
            navFrom
        )
    }
    actionSheet.addActionItem(flipboardActivity.getString(StringRes.action_sheet_edit_sources)) {
        FastSectionSwitcher(
            activity = flipboardActivity,
            section = section,
            navFrom = navFrom
        ).show()
    }

    actionSheet.addActionItem(
        flipboardActivity.getString(StringRes.action_sheet_delete_section),
        format(
            flipboardActivity.getString(StringRes.action_sheet_delete_section_subtitle),
            section.displayTitle
        ),
        textColor = getThemeData(flipboardActivity, ColorRes.destructive)
    ) {
        confirmDeleteBoard(
            section,
            flipboardActivity,
            section.boardId,
            navMethod,
            navFrom
        )
    }

    actionSheet.show()
    SubsectionEvents.log(section, navFrom, section.tocSection.subsections)
}

/**
 * Loads all of the user's boards, keeps those whose root topic matches topicSection, and deletes
 * them in one request. The two flatMap steps must run in this order, because deletion needs the
 * filtered list.
 */
@JvmStatic
fun removeTopicBoards(topicSection: Section, navFrom: String) {
    FlipboardManager.instance.flapClient.client.boards
        .subscribeOnIo()
        .flatMap { response ->
            findRelatedBoards(topicSection, navFrom, response)
        }
        .flatMap { boards ->
            deleteRelatedBoards(boards)
        }
        .subscribe(ResultSubscriber())
}

private fun findRelatedBoards(
    topicSection: Section,
    navFrom: String,
    response: BoardsResponse,
): ObservableSource<List<TocSection>> {
    // Find the boards related to this topic.
    val boardsRelatedToTopic = response.results
        .filter {
            // Boards with no root topic or no remote id are never matched. Matching goes through
            // Section.FACTORY.isSameRemoteId instead of plain string equality.
            val remoteid = it.rootTopic?.remoteid
            remoteid != null && Section.FACTORY.isSameRemoteId(
                remoteid, topicSection.remoteId
            )
        }

    val relatedBoardIds = SectionPermissions.getRelatedBoardIds(topicSection.remoteId)
    // When SectionPermissions reports related board ids, the filtered list is emitted only after
    // fetchRelatedBoards emits. With no related ids, it is emitted at once.
    if (relatedBoardIds.isNotEmpty()) {
        // The fetch result is not used; the matching boards are passed on as they are.
        return SectionPermissions.fetchRelatedBoards(relatedBoardIds, navFrom)
            .subscribeOnIo()
            .map {
                boardsRelatedToTopic
            }
    }
    return Observable.just(boardsRelatedToTopic)
}

private fun deleteRelatedBoards(boardsRelatedToTopic: List<TocSection>): ObservableSource<out FlipboardBaseResponse> {
    // Boards without a boardId are dropped by mapNotNull. An empty list yields Observable.empty,
    // so no request is sent and the subscriber just completes.
    if (boardsRelatedToTopic.isNotEmpty()) {
        return FlipboardManager.instance.flapClient.client
            .deleteBoards(boardsRelatedToTopic.mapNotNull { it.boardId })
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                if (response.success == true) {
                    // Only when the response has success == true, each board's section is looked
                    // up by remote id in the current user, and an update request is posted for it.
                    boardsRelatedToTopic.forEach { board ->
                        val section = FlipboardManager.instance.currentUser
                            .findSection(board.remoteid)
                        UserManager.bus.post(
                            SectionUpdateRequest(
                                FlipboardManager.instance.currentUser,
                                section
                            )
                        )
                    }
                }
            }
    }
    return Observable.empty()
}

/**
 * Deletes a single board. A successful response posts an update request for the section. Both an
 * unsuccessful response and a stream error show the generic error. The caller creates
 * loadingDialog and shows it before calling; this method dismisses it when the stream ends.
 */
private fun deleteBoard(
    boardId: String?,
    activity: FlipboardActivity,
    section: Section,
    loadingDialog: ProgressDialogFragment
) {
    FlipboardManager.instance.flapClient.client
        .deleteBoards(listOf(boardId))
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { response ->
            if (response.success) {
                UserManager.bus.post(
                    SectionUpdateRequest(
                        FlipboardManager.instance.currentUser,
                        section
                    )
                )
            } else {
                showGenericError(activity)
            }
        }
        .doOnError {
            // Run on main thread
            showGenericError(activity)
        }
        .doFinally {
            if (activity.isResumed) {
                loadingDialog.dismiss()
            }
        }
        .subscribe(ResultSubscriber())
}

/**
 * onFavoritesChanged defaults to a no-op and is called only on the profile path, once the
 * profile's boards have loaded.
 */
fun confirmDeleteBoard(
    section: Section,
    activity: FlipboardActivity,
    boardId: String?,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onFavoritesChanged: (
        favorites: List<Section>,
        others: List<Section>
    ) -> Unit = { _, _ -> },
) {
    val dialog = AlertDialogFragment()
    dialog.setTitle(activity.getString(StringRes.delete_board_title))
    dialog.setMessage(
        format(
            activity.getString(StringRes.delete_board_message),
            section.displayTitle
        )
    )
    dialog.setPositiveButton(StringRes.delete_button)
    dialog.setNegativeButton(StringRes.cancel_button)
    dialog.setCallbacks(object : DialogCallbacks() {
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)

            val loadingDialog = ProgressDialogFragment()
            loadingDialog.setMessage(StringRes.loading)
            loadingDialog.show(activity, "delete_board_loading")

            // For profile sections, the profile's boards are loaded first. On success, the delete
            // is logged with 1, deleteBoard runs, and the favorites and others lists go to
            // onFavoritesChanged. On error, it is logged with 0 and the generic error is shown.
            // Non-profile sections skip logging and go straight to deleteBoard.
            if (SectionPermissions.isProfileSection(section)) {
                SectionPermissions.getBoardsForSection(section, "profile")
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .bindToActivity(activity)
                    .doOnError {
                        logSectionEdit(
                            section, UsageEvent.EventDataType.delete,
                            navMethod, navFrom, 0
                        )
                        showGenericError(activity)
                    }
                    .doOnNext { boards ->
                        val favorites = boards.favorites
                        val others = boards.others
                        logSectionEdit(
                            section, UsageEvent.EventDataType.delete,
                            navMethod, navFrom, 1
                        )
                        deleteBoard(
                            boardId, activity, section, loadingDialog
                        )
                        onFavoritesChanged(favorites, others)
                    }
                    .subscribe(ResultSubscriber())
            } else {
                deleteBoard(boardId, activity, section, loadingDialog)
            }
        }
    })
    dialog.show(activity, "delete_board")
}

/**
 * Fetches the board by id before opening the editor, so the dialog shows the current title or
 * description. The tocSection passed on also carries the version that saveBoardInfo sends.
 */
fun showEditBoardDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    isTitle: Boolean,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val editBoardDialog = ProgressDialogFragment()
    editBoardDialog.setMessage(StringRes.loading)
    editBoardDialog.show(flipboardActivity, "edit_board")

    FlipboardManager.instance
        .flapClient
        .client
        .getBoardsByIds(section.boardId)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { response ->
            // Set up edit dialog
            val tocSection = response.results.first()
            val config = DialogConfig().apply {
                if (isTitle) {
                    setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    // Titles are capped at 140 characters. The validator requires non-empty text
                    // shorter than 140, so a 139-character title passes, while a 140-character one
                    // fits the field but is rejected with a shake.
                    setMaxLength(140)
                    setSingleLine(true)
                    setText(tocSection.title)
                    validators.add(object : TextMatcher("") {
                        override fun matches(text: CharSequence, isEmptyText: Boolean): Boolean {
                            return !isEmptyText && text.length < 140
                        }
                    })
                } else {
                    // Descriptions get no validator, so empty text is accepted and saved.
                    setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    setMinLines(8)
                    setText(tocSection.description)
                }
            }
            showEditDialog(config, flipboardActivity, section, tocSection, isTitle, navMethod, navFrom)
        }
        .doOnError {
            flipboardActivity.toolbarHelper
                .showError(flipboardActivity.getString(StringRes.edit_board_error))
        }
        .doFinally {
            if (flipboardActivity.isResumed) {
                editBoardDialog.dismiss()
            }
        }
        .subscribe(ResultSubscriber())
}

/**
 * Shows an action sheet offering to hide franchiseTitle from this board. Confirming in the
 * follow-up dialog adds a board exclusion for featureSectionLink.
 */
@JvmStatic
fun showFranchiseOptOut(
    activity: FlipboardActivity,
    section: Section,
    item: FeedItem,
    featureSectionLink: FeedSectionLink,
    franchiseTitle: String,
) {
    val actionSheet = ActionSheet.FACTORY.create(activity)

    // The header is added only when the item has a reason and the built reason text is not null or
    // blank.
    if (item.hasReason()) {
        val reasonText =
            SectionItemMenus.buildReasonText(activity, item, section, "franchise_opt_out")
        if (!reasonText.isNullOrBlank()) {
            actionSheet.addHeaderText(reasonText)
        }
    }

    actionSheet.addActionItem(
        format(
            activity.getResources().getString(StringRes.franchise_opt_out_format),
            franchiseTitle,
        )
    ) {
        val title = activity.getResources().getString(StringRes.franchise_hidden_success_title)
        val message = format(
            activity.getResources().getString(StringRes.franchise_hidden_success_message),
            franchiseTitle,
            section.displayTitle,
        )
        val dialog = ActionDialog.createFromText(activity, title, message)
        // OK first re-fetches the board to read its current version, then sends the exclusion with
        // that version. If the board is missing from the results, version 0 is used. On success,
        // the current user is told the item is hidden; any error shows the generic error through
        // DialogHelper.
        dialog.setPrimaryAction(StringRes.ok_button) {
            FlipboardManager.instance.flapClient.client
                .getBoardsByIds(section.boardId)
                .subscribeOnIo()
                .flatMap { response: BoardsResponse ->
                    val tocSection: TocSection? = response.results.firstOrNull()
                    val version: Int = tocSection?.version ?: 0
                    FlipboardManager.instance.flapClient.client
                        .addBoardExclusion(section.boardId, featureSectionLink.remoteid, version)
                }
                .observeOnMainThread()
                .doOnNext { response ->
                    FlipboardManager.instance.currentUser
                        .notifyItemHidden(item)
                }
                .doOnError { e ->
                    DialogHelper(activity)
                        .showError(activity.getString(StringRes.generic_error))
                }
                .subscribe(ResultSubscriber())
        }
        // The secondary action only closes the dialog; nothing is sent.
        dialog.setSecondaryAction(StringRes.dismiss_button)
        dialog.show()
    }
    actionSheet.show()
}
}
