/*
 * Gathers the social actions as static entry points. Each one asks for confirmation or sign-in
 * through an ActionDialog, sends a request through FlipboardManager.instance.flapClient, or hands
 * text to the system share chooser. Most share variants end in sendShareIntent. The item share
 * picker and the flip picker go into the activity's bottom sheet layout when it has one, and into
 * a BottomSheetDialog otherwise. Some request streams are observed on the main thread with success
 * and error callbacks, while others are subscribed with a ResultSubscriber and their result is not
 * read here. The only state they share is FlipboardManager.instance and its current user.
 */
package app.feed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.R
import com.flipboard.data.models.ValidSectionLink
import app.share.ShareIntents
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.ShareToMagazineSheet
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber

/**
 * The social actions of items, comments, sections and magazines: like, vote, flag, report, share,
 * flip and the sign-in prompts they need. Requests go to flap through FlipboardManager's client.
 */
object SocialHelper {

    /** Told when the user also chose to block the author of a flagged comment. */
    interface FlagCommentListener {
        /**
         * showFlagCommentDialog calls this each time the report button is pressed, right after it
         * starts the flag request.
         */
        fun onBlockUser()
    }

    /** A comment written on this app's own service (no other service, or "flipboard"). */
    @JvmStatic
    fun isFlipboardComment(comment: Commentary): Boolean = comment.service == null || comment.service == "flipboard"

    /** True when the user is signed in with an account of this app, so that votes can be sent. */
    @JvmStatic
    fun isFlipboardAccountAuthor(comment: Commentary): Boolean =
        isFlipboardComment(comment) && FlipboardManager.instance.currentUser.isLoggedIn()

    /**
     * likeItem shows this when no user is signed in. The log-in button starts AccountLoginActivity
     * with the "social" origin, and cancel only closes the dialog.
     */
    @JvmStatic
    fun showLoginRequiredDialog(activity: FlipboardActivity) {
        ActionDialog.createFromText(activity, activity.getString(R.string.login_required_title), activity.getString(R.string.email_required_comment_message))
            .setPrimaryAction(R.string.log_in_button) { activity.startActivity(AccountLoginActivity.createIntent(activity, true, false, "social")) }
            .setSecondaryAction(R.string.cancel_button)
            .show()
    }

    /** Asks the user to sign in to [service]; [onResult] gets whether it succeeded and the (same) config. */
    @JvmStatic
    fun showLoginPrompt(activity: FlipboardActivity, service: ConfigService, onResult: (Boolean, ConfigService) -> Unit) {
        // A service with no name is formatted into the message as an empty string.
        ActionDialog.createFromText(activity, activity.getString(R.string.login_required_title), activity.getString(R.string.login_required_message_format, service.getName() ?: ""))
            .setPrimaryAction(R.string.log_in_button) {
                // The login result comes back through the listener tied to REQUEST_SERVICE_LOGIN,
                // and only RESULT_OK counts as success. Cancelling the dialog reports false
                // without starting the login screen.
                activity.startActivityForResultWithListener(Intent(activity, flipboard.activities.ServiceLoginActivity::class.java).putExtra("service", service.id), REQUEST_SERVICE_LOGIN) { _, resultCode, _ ->
                    onResult(resultCode == Activity.RESULT_OK, service)
                }
            }
            .setSecondaryAction(R.string.cancel_button) { onResult(false, service) }
            .show()
    }

    /**
     * Sends the vote as the lowercase name of its enum constant, so a constant named UP would go
     * out as "up". Both callbacks run on the main thread.
     */
    @JvmStatic
    fun voteComment(comment: Commentary, activity: FlipboardActivity, vote: Commentary.CommentVote, onError: () -> Unit, onSuccess: () -> Unit) {
        // A comment with no id still sends the request, with an empty string as the id.
        FlipboardManager.instance.flapClient.client.voteOnItem(comment.id ?: "", vote.name.lowercase())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ onSuccess() }, { onError() })
    }

    /**
     * The anchor view supplies the context for the dialog and its strings.
     */
    @JvmStatic
    fun showFlagCommentDialog(comment: Commentary, section: Section, item: FeedItem, fragmentManager: FragmentManager, listener: FlagCommentListener, anchor: View) {
        val context = anchor.context
        ActionDialog.createFromText(context, context.getString(R.string.report_comment_title), context.getString(R.string.report_comment_message))
            .setPrimaryAction(R.string.report_button) {
                // The flag is sent with the reason "inappropriate", and null comment or user ids
                // become empty strings. The result goes to a ResultSubscriber, so its outcome
                // never reaches the user.
                FlipboardManager.instance.flapClient.flagComment(section, item, comment.id ?: "", comment.userid ?: "", "inappropriate")
                    .subscribe(ResultSubscriber())
                // Runs as soon as the request is started, not when it completes.
                listener.onBlockUser()
            }
            .setSecondaryAction(R.string.cancel_button)
            .show()
    }

    /** Likes the item, or unlikes it when it is liked already. */
    @JvmStatic
    fun toggleLike(item: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) =
        likeItem(activity, section, item, navFrom, null, false, null)

    /**
     * Signed-out users get the sign-in dialog instead, and an item with no social activity id is
     * skipped without any message.
     */
    @JvmStatic
    fun likeItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, view: View?, isPromoted: Boolean, filter: UsageEvent.Filter?) {
        if (!FlipboardManager.instance.currentUser.isLoggedIn()) {
            showLoginRequiredDialog(activity)
            return
        }
        val socialId = item.socialActivityId ?: return
        // The state sent is the inverse of item.isLiked, so a liked item (true) sends false, which
        // unlikes it.
        FlipboardManager.instance.flapClient.likeItem(item, section, socialId, !item.isLiked, navFrom, isPromoted, filter)
            .subscribe(ResultSubscriber())
    }

    /**
     * Opens the share sheet under the generic share title, with no usage filter and not marked as
     * promoted.
     */
    @JvmStatic
    fun shareItem(activity: Activity, section: Section?, item: FeedItem, navFrom: String) =
        shareItemWithSheet(activity, item, section, navFrom, null, R.string.share, false, false)

    /**
     * The apps that take a shared text, listed in the activity's bottom sheet (in a sheet dialog where it has none,
     * as [showFlipMenu]); the app picked gets the item through [ShareIntents.shareItem] (the backend's short link,
     * the app's own intent, the share usage event), and the sheet closes once it is handed on.
     */
    @JvmStatic
    fun shareItemWithSheet(activity: Activity, item: FeedItem, section: Section?, navFrom: String, filter: UsageEvent.Filter?, titleResId: Int, useTemporaryBackground: Boolean, isPromoted: Boolean) {
        // Any other kind of activity has no bottom sheet, so it falls back to the system chooser:
        // the item's source URL is the text and its title is the subject.
        if (activity !is FlipboardActivity) return sendShareIntent(activity, activity.getString(titleResId), item.sourceURL, item.title)
        val bottomSheet = activity.bottomSheetLayout
        // From here on exactly one of bottomSheet and dialog is non-null. Both the row click
        // handler and the final show depend on that.
        val dialog = if (bottomSheet == null) com.google.android.material.bottomsheet.BottomSheetDialog(activity) else null
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        list.addView((LayoutInflater.from(activity).inflate(R.layout.action_sheet_header, list, false) as TextView).apply { setText(titleResId) })
        // Only activities that accept a plain-text ACTION_SEND are listed, one row each, in the
        // order the package manager returns them.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        val pm = activity.packageManager
        for (app in pm.queryIntentActivities(send, 0)) {
            // Each row shows only the app's label and icon; its description and selected icon are
            // hidden.
            val row = ActionListItemHolder(list)
            row.titleView.text = app.loadLabel(pm)
            row.iconView.setImageDrawable(app.loadIcon(pm))
            row.descriptionView.visibility = View.GONE
            row.selectedIconView.visibility = View.GONE
            row.itemView.setOnClickListener {
                // The chosen app is targeted by explicit class name on a copy of the send intent,
                // so no second chooser appears. doFinally closes the sheet or dialog when the
                // share stream ends, whether it succeeds or fails.
                ShareIntents.shareItem(activity, section, item, Intent(send).setClassName(app.activityInfo.packageName, app.activityInfo.name), navFrom, isPromoted, filter)
                    .doFinally { dialog?.dismiss() ?: bottomSheet.dismissSheet() }
                    .subscribe(ResultSubscriber<Any>())
            }
            list.addView(row.itemView)
        }
        // On the dialog path the content is set before the dialog is shown.
        if (dialog == null) bottomSheet.showWithSheetView(list) else dialog.apply { setContentView(list) }.show()
    }

    /**
     * Shares the section's remote id as the text, with the section title on the chooser and no
     * subject.
     */
    @JvmStatic
    fun shareSection(activity: Activity, section: Section, navFrom: String, flags: Int) =
        sendShareIntent(activity, section.title, section.remoteId, null)

    /**
     * Unlike shareSection, the section title goes into the subject here, and titleResId titles the
     * chooser.
     */
    @JvmStatic
    fun shareSectionAsItem(activity: Activity, section: Section, navFrom: String, filter: UsageEvent.Filter?, titleResId: Int) =
        sendShareIntent(activity, activity.getString(titleResId), section.remoteId, section.title)

    /**
     * Shares the topic link's remote id, with the link's title on the chooser.
     */
    @JvmStatic
    fun openShareActivity(activity: Activity, topic: ValidSectionLink, section: Section?, navFrom: String) =
        sendShareIntent(activity, topic.title, topic.remoteId, null)

    /**
     * The flip target picker: the item is shared into one of the user's magazines (the flip sheet, in the
     * activity's bottom sheet, or in a sheet dialog where the activity has none, as the article screen).
     */
    @JvmStatic
    fun showFlipMenu(activity: FlipboardActivity, item: FeedItem, section: Section?, extra: Any?, navFrom: String, topicName: String?, view: View?, flags: Int, isPromoted: Boolean, filter: UsageEvent.Filter? = null) {
        // Both branches build the same ShareToMagazineSheet, differing only in what its dismiss
        // action closes.
        val bottomSheet = activity.bottomSheetLayout
        if (bottomSheet == null) {
            val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(activity)
            dialog.setContentView(ShareToMagazineSheet(activity, section, item, null, navFrom, { dialog.dismiss() }, false, filter).view)
            dialog.show()
            return
        }
        val flipUI = ShareToMagazineSheet(activity, section, item, null, navFrom, { bottomSheet.dismissSheet() }, false, filter)
        // Only the bottom sheet layout is given an expand callback; the dialog path sets none.
        flipUI.setExpandCallback { bottomSheet.expandSheet() }
        bottomSheet.showWithSheetView(flipUI.view)
    }

    @JvmStatic
    fun addToMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Adds the item through MagazineActions with this section, passing null as the last
        // argument.
        MagazineActions.addItemToMagazine(section, item, null)
    }

    @JvmStatic
    fun removeFromMagazine(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Removes the item through MagazineActions with this section, passing null as the last
        // argument.
        MagazineActions.removeItemFromMagazine(section, item, null)
    }

    /** Posts [url] with [description] into [magazine]; the activity closes once it is sent, with RESULT_OK for its caller (the compose screens refresh the magazine on it). */
    @JvmStatic
    fun shareToMagazine(activity: Activity, magazine: Magazine, url: String?, description: String?) {
        // A missing description is posted as an empty string. On failure a toast is shown and the
        // activity stays open.
        FlipboardManager.instance.flapClient.client.composePost(description ?: "", magazine.service, url, magazine.magazineTarget, emptyList(), emptyList())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ activity.setResult(Activity.RESULT_OK); activity.finish() }, { Toast.makeText(activity, R.string.share_error, Toast.LENGTH_SHORT).show() })
    }

    /**
     * The chooser title is the invite label and the title joined by ": ". The text is
     * courtesyTitle and shareUrl on separate lines with nulls dropped, so a url alone gives just
     * that one line. accountName becomes the subject.
     */
    @JvmStatic
    fun sendMagazineInvite(activity: Activity, accountName: String?, title: String, courtesyTitle: String?, shareUrl: String?, remoteId: String, feedType: String?, navFrom: String) =
        sendShareIntent(activity, activity.getString(R.string.invite_contributors) + ": " + title, listOfNotNull(courtesyTitle, shareUrl).joinToString("\n"), accountName)

    /**
     * Forwards to sendMagazineInvite, with description passed in the feedType position.
     */
    @JvmStatic
    fun share_contributor_invite(activity: Activity, accountName: String?, title: String, courtesyTitle: String?, shareUrl: String?, remoteId: String, description: String?, navFrom: String) =
        sendMagazineInvite(activity, accountName, title, courtesyTitle, shareUrl, remoteId, description, navFrom)

    /** A plain text share through the system chooser; [subject] goes to EXTRA_SUBJECT when given. */
    @JvmStatic
    fun sendShareIntent(context: Context, title: String?, text: String?, subject: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application context that shareText passes.
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Joins text and url with a newline, skipping nulls. subject serves as both the chooser title
     * and the subject extra.
     */
    @JvmStatic
    fun shareText(text: String?, url: String?, subject: String?) =
        sendShareIntent(FlipboardManager.instance.appContext, subject, listOfNotNull(text, url).joinToString("\n"), subject)

    @JvmStatic
    fun openItemSource(activity: Activity, item: FeedItem) {
        // An item with no source URL opens nothing.
        item.sourceURL?.let { openExternalUri(activity, Uri.parse(it)) }
    }

    @JvmStatic
    fun openItemDetail(item: FeedItem, activity: Activity, navFrom: String) = Navigator.openFeedItem(activity, item, navFrom)

    @JvmStatic
    fun openExternalUri(context: Context, uri: Uri) {
        // When no installed app handles the URI, a generic error toast is shown and nothing is
        // opened.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show()
        }
    }

    /** Mails the channel's owner through its profile link. */
    @JvmStatic
    fun contactChannel(activity: Activity, profileLink: ValidSectionLink) =
        openExternalUri(activity, Uri.parse("mailto:").buildUpon().appendQueryParameter("subject", profileLink.title).build())

    /**
     * Asks first, then flags the whole section by its remote id with the reason "inappropriate".
     * No item is passed, so only this callback sends a request, and cancel does nothing.
     */
    @JvmStatic
    fun reportGroup(section: Section, activity: Activity) {
        ReportHelper.showReportConfirmation(activity, section, null, activity.getString(R.string.report), false, {
            FlipboardManager.instance.flapClient.client.flagItemInSection(section.remoteId, "inappropriate").subscribe(ResultSubscriber())
        }, {})
    }

    /**
     * Holds the report confirmation dialog together with the author report that uses it.
     */
    object ReportHelper {
        @JvmStatic
        fun reportAuthor(activity: Activity, authorRemoteId: String, authorUsername: String?, section: Section) {
            // A missing username is formatted as an empty string. Confirming sends reportUser for
            // the author within this section.
            showReportConfirmation(activity, section, null, activity.getString(R.string.report_user_comment_format, authorUsername ?: ""), false, {
                FlipboardManager.instance.flapClient.client.reportUser(authorRemoteId, section.remoteId).subscribe(ResultSubscriber())
            }, {})
        }

        /**
         * Asks to confirm a report; [onConfirm] or [onCancel] runs with the answer. A confirmed report of an
         * item flags it with the backend (the item menus' callers only log), and the flagged item is posted.
         */
        @JvmStatic
        fun showReportConfirmation(activity: Activity, section: Section, item: FeedItem?, reportOptionText: String, duplicate: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit) {
            ActionDialog.createFromText(activity, activity.getString(R.string.report), reportOptionText)
                .setPrimaryAction(R.string.report_button) {
                    // With an item, the section reported is the one the item names for flagging,
                    // falling back to this section's remote id.
                    if (item != null) {
                        FlipboardManager.instance.flapClient.client
                            .flagItemByType(item.socialActivityId, item.getSectionIdToReportWhenFlagged() ?: section.remoteId, item.sourceURL, "inappropriate")
                            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe({
                                // Posted only on success, on the main thread, as a FLAGGED_ITEM
                                // event for the current user; errors are ignored.
                                FlipboardManager.instance.currentUser.itemEvents.post(
                                    flipboard.service.UserManager.FeedItemEvent(flipboard.service.UserManager.FeedItemAction.FLAGGED_ITEM, item))
                            }, {})
                    }
                    // onConfirm runs right away, before any flag request finishes, and also when
                    // no item was given.
                    onConfirm()
                }
                .setSecondaryAction(R.string.cancel_button, onCancel)
                .show()
        }
    }

    /**
     * Request code that matches the service login result to its listener in showLoginPrompt.
     */
    private const val REQUEST_SERVICE_LOGIN = 7301
}
