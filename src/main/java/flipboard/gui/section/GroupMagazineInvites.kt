/*
 * Runs the group-magazine contributor flows: accepting an invite, leaving a magazine's
 * contributors, linking a magazine to a topical board, and a one-time "joined" snackbar. Accepting
 * goes from acceptInvite, sometimes through a login prompt, to acceptInviteRequest, whose response
 * either leads to showInviteAccepted and then showAddToHomePrompt, or to an error dialog picked by
 * handleAcceptError. Topical boards go from associateTopicalBoard to resolveTopicalBoard, which
 * reuses or creates a board, then to associateBoard, whose 1 or 0 result is logged. The prompt
 * list is a JSON array of remote IDs in shared preferences; each change reads the whole list,
 * edits it and writes it back.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.gui.board.MagazineSectionActions
import flipboard.io.SectionPermissions
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.AppPreferences
import flipboard.service.AppPromptManager
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import app.feed.ShareHelper
import app.feed.SignInFlow
import invites.InviteManager
import json.JsonMapper
import com.google.gson.reflect.TypeToken as JsonType
import rx.ResultSubscriber
import app.R.string as StringRes
import app.R.string as StringIds
import app.util.getStringOrNull
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

object GroupMagazineInvites {
/**
 * Invites others to contribute to the group magazine [section]: its invite link is shared through
 * MagazineSectionActions.addSectionToAccount.
 */
fun showInvite(activity: FlipboardActivity, section: Section) =
  MagazineSectionActions.addSectionToAccount(activity, section, null, "section")

/**
 * Reuses the first fetched board whose root topic remote ID equals rootTopicId; a board with no
 * root topic never matches. Otherwise it asks the server to get or create a board for the user and
 * wraps the first returned result; an empty results list makes first() throw, which reaches the
 * error logging and then the caller's fallback.
 */
private fun resolveTopicalBoard(
  magazineSection: Section,
  rootTopicId: String,
  userId: String?,
  response: BoardsResponse,
): Observable<Int> {
  val found = response.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
  return if (found != null) {
    associateBoard(Section(found), magazineSection, rootTopicId)
  } else {
    // observeOnMainThread sits before flatMap, so onTopicalBoardCreated posts its bus event and
    // starts associateBoard on the main thread.
    FlipboardManager.instance.flapClient.magazineService
      .getOrCreateTopicalBoard(userId, rootTopicId, listOf(rootTopicId))
      .map { res -> Section(res.results.first()) }
      .observeOnMainThread()
      .flatMap { section -> onTopicalBoardCreated(magazineSection, rootTopicId, section) }
      .doOnError { onTopicalBoardError(it) }
  }
}

/**
 * Steps for a newly created board, in order: announce it on the user bus, log a successful
 * creation, request its permissions without waiting for the result, then link it to the magazine.
 */
private fun onTopicalBoardCreated(magazineSection: Section, rootTopicId: String, section: Section): Observable<Int> {
  val user = FlipboardManager.instance.currentUser
  UserManager.bus.post(BoardRequest(user, section.remoteId))
  MagazineSectionActions.logMagazineSectionEvent("topical_board", 1, "home_carousel", section.tocSection)
  SectionPermissions
    .forSection(section, "board_creation").subscribe(ResultSubscriber())
  return associateBoard(section, magazineSection, rootTopicId)
}

/**
 * Logs a failed creation with success 0; the throwable is not inspected and keeps propagating.
 */
private fun onTopicalBoardError(
  e: Throwable,
) = MagazineSectionActions.logMagazineSectionEvent("topical_board", 0, "home_carousel")

/**
 * Fallback when fetching or creating the board fails: passes the magazine and topic to
 * addSectionToAccount with the magazine_create source.
 */
private fun onGalleNexClicked(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String) {
  MagazineSectionActions.addSectionToAccount(activity, magazineSection, rootTopicId, "magazine_create")
}

/**
 * Adds the board to the magazine and sends the board's table-of-contents version. Success maps to
 * 1 and any error to 0 through onErrorReturn, so this observable never errors and the fallback in
 * associateTopicalBoard is never reached from here; the flag is logged either way.
 */
private fun associateBoard(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
  return FlipboardManager.instance.flapClient.magazineService
    .addBoardToSection(
      smartMagazine.boardRemoteId,
      listOf(magazineSection.remoteId),
      smartMagazine.tocSection.version,
    )
    .subscribeOnIo()
    .map { 1 }
    .onErrorReturn { 0 }
    .doOnNext { logAssociateBoardEvent(magazineSection, rootTopicId, smartMagazine, it) }
}

/**
 * integer is the 1 or 0 from associateBoard and becomes the success field; the type field follows
 * the magazine's privacy.
 */
private fun logAssociateBoardEvent(
  magazineSection: Section,
  rootTopicId: String,
  smartMagazine: Section,
  integer: Int,
) {
  val usageEvent = UsageEvent.create(
    UsageEvent.EventAction.associate_board,
    UsageEvent.EventCategory.magazine,
  )
  usageEvent.set(
    UsageEvent.CommonEventData.type,
    if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag,
  )
  usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
  usageEvent.set(UsageEvent.CommonEventData.target_id, rootTopicId)
  usageEvent.set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
  usageEvent.set(UsageEvent.CommonEventData.success, integer)
  usageEvent.submit()
}

/**
 * s is the invite ID that gets marked accepted. First-launch setup runs only while the manager
 * still reports a first launch, and the flag is cleared before the sections load. The section is
 * then refreshed, and the dialog's only button opens the add-to-home prompt.
 */
private fun showInviteAccepted(activity: FlipboardActivity, s: String, section: Section) {
  val manager = FlipboardManager.instance
  if (manager.isFirstLaunch) {
    manager.markFirstLaunchDone()
    manager.currentUser.loadFirstLaunchSections()
  }
  manager.currentUser.fetchMagazines()
  InviteManager.instance
    .markInviteAccepted(s)
  FeedUpdater.updateSectionWithOptions(section, true, false)
  val dialog = AlertDialogFragment()
  dialog.setTitle(StringIds.invite_accepted_title)
  dialog.setMessage(StringIds.invite_accepted_message)
  dialog.setNegativeButton(StringIds.invite_accepted_button)
  dialog.setCallbacks(object : DialogCallbacks() {
    override fun onNegativeClick(dialog: DialogFragment) {
      showAddToHomePrompt(activity, section)
    }
  })
  dialog.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * Removes the first occurrence of remoteId and rewrites the list; an absent ID leaves the contents
 * unchanged but is still saved.
 */
fun forgetPromptedMagazine(remoteId: String) {
  val list = loadPromptList()
  list.remove(remoteId)
  savePromptList(list)
}

/**
 * A null or empty s falls back to the generic error text; otherwise the given text is shown
 * unchanged.
 */
private fun showAcceptInviteError(activity: FlipboardActivity, s: String? = null) {
  val dialog = AlertDialogFragment()
  dialog.setTitle(StringRes.invite_error_title)
  if (s.isNullOrEmpty()) {
    dialog.setMessage(StringRes.invite_error_message)
  } else {
    dialog.setMessage(s)
  }
  dialog.setNegativeButton(StringRes.ok_button)
  dialog.show(activity.supportFragmentManager, "accept_invite")
}

/**
 * The negative button adds the section to home with permissions and logging tagged as coming from
 * an invite; the neutral decline button has no handler here.
 */
private fun showAddToHomePrompt(activity: FlipboardActivity, section: Section) {
  val dialog = AlertDialogFragment()
  dialog.setTitle(StringIds.add_to_home_title)
  dialog.setMessage(StringIds.add_to_home_message)
  dialog.setNegativeButton(StringIds.add_to_home_button)
  dialog.setNeutralButton(StringIds.add_to_home_decline_button)
  dialog.setCallbacks(object : DialogCallbacks() {
    override fun onNegativeClick(dialog: DialogFragment) {
      MagazineSectionActions.addSectionToHome(
        SectionPermissions.forSection(section, "invite"),
        activity,
        "invite",
        section,
        UsageEvent.EventDataType.add_to_home,
        UsageEvent.MethodEventData.group_magazine_invite_accept,
        "invite",
        false,
      )
    }
  })
  dialog.show(activity.supportFragmentManager, "add_to_home")
}

fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
  val dialog = AlertDialogFragment()
  dialog.setTitle(StringRes.invite_error_title)
  dialog.setMessage(invalidInvite.inviteFailureMessage)
  dialog.setNegativeButton(StringRes.ok_button)
  dialog.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * A missing invite title is formatted as an empty string. The login button starts login with an
 * InviteCheckCallback, so c runs only after a successful login; cancelling runs nothing.
 */
private fun showLoginPrompt(activity: FlipboardActivity, invite: Invite, c: () -> Unit) {
  val actionDialog = ActionDialog.factory.createFromText(
    activity,
    activity.getString(StringIds.login_required_title),
    activity.getString(StringIds.login_required_message_format, invite.title ?: ""),
    false,
  )
  actionDialog.setPrimaryAction(StringRes.log_in_button) {
    AccountLoginActivity.startLogin(
      activity,
      "invite",
      null,
      false,
      false,
      false,
      false,
      false,
      10026,
      InviteCheckCallback(c),
    )
  }
  actionDialog.setCancelAction(StringRes.cancel_button)
  actionDialog.show()
}

/**
 * Turns each validation error value into a bullet line: values "Name missing" and "Add a photo"
 * give "• Name missing\n• Add a photo" inside the formatted message. The update button runs the
 * base click handling, then opens UpdateAccountActivity from the dialog's context.
 */
private fun showProfileIncompleteError(activity: FlipboardActivity, response: AcceptInviteResponse) {
  val dialog = AlertDialogFragment()
  dialog.setTitleText(response.displaymessage)
  val bullets = response.validationErrors.values.joinToString("\n", transform = BulletFormatter)
  dialog.setMessage(activity.getString(StringIds.profile_incomplete_message_format, bullets))
  dialog.setNegativeButton(StringRes.update_account_button)
  dialog.setNeutralButton(StringRes.cancel_button)
  dialog.setCallbacks(object : DialogCallbacks() {
    override fun onNegativeClick(fragment: DialogFragment) {
      super.onNegativeClick(fragment)
      dialog.startActivity(Intent(dialog.context, UpdateAccountActivity::class.java))
    }
  })
  dialog.show(activity.supportFragmentManager, "accept_invite")
}

/**
 * The verification button passes AppPromptManager.refreshAccount a DismissDialogAction for this
 * dialog, which gives that call a way to close it.
 */
private fun showEmailVerificationError(activity: FlipboardActivity, response: AcceptInviteResponse) {
  val dialog = AlertDialogFragment()
  dialog.setTitleText(response.displaymessage)
  dialog.setMessage(response.emailVerifiedRequirementDisplayReason)
  dialog.setNegativeButton(StringIds.email_verification_button)
  dialog.setCallbacks(object : DialogCallbacks() {
    override fun onNegativeClick(fragment: DialogFragment) {
      super.onNegativeClick(fragment)
      AppPromptManager.refreshAccount(DismissDialogAction(dialog))
    }
  })
  dialog.show(activity.supportFragmentManager, "accept_invite")
}

// Asks the current user to confirm leaving the magazine's contributors
fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
  // Magazines are looked up by an auth/-prefixed ID: "abc" becomes "auth/abc", while "auth/abc"
  // stays as it is. With no matching magazine, or one without a target, the call returns without
  // showing anything.
  var remoteId = section.remoteId
  remoteId = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId
  val flipboard = FlipboardManager.instance
  val magazine = flipboard.currentUser.findMagazineByRemoteId(remoteId) ?: return
  val magazineTarget = magazine.magazineTarget ?: return
  val uid = flipboard.currentUser.uid
  val commentary = section.contributors
    ?.firstOrNull { it.userid == uid }
  // Only a user found among the section's contributors by uid gets the dialog; confirming removes
  // that contributor entry and reports back through RemoveContributorCallback.
  if (commentary != null) {
    val dialog = AlertDialogFragment()
    dialog.setTitle(StringRes.remove_contributor_title)
    dialog.setMessage(String.format(activity.getString(StringRes.remove_contributor_message_format), section.displayTitle))
    dialog.setNegativeButton(StringRes.remove_contributor_button)
    dialog.setNeutralButton(StringRes.cancel_button)
    dialog.setCallbacks(object : DialogCallbacks() {
      override fun onNegativeClick(dialog: DialogFragment) {
        section.removeContributorFrom(
          magazineTarget,
          commentary,
          RemoveContributorCallback(magazine, section, activity)
        )
      }
    })
    dialog.showWithTag(activity, "remove_self_from_contributors")
  }
}

// Shows the stored group magazine prompt once for this section
fun dismissPromptIfPresent(activity: FlipboardActivity, section: Section) {
  val list = loadPromptList()
  // The ID is removed and saved right after the snackbar appears, whether or not its action is
  // tapped, so each stored entry produces at most one snackbar.
  if (list.contains(section.remoteId)) {
    ShareHelper.showSnackbarWithAction(
      activity.bottomSheet,
      activity,
      StringRes.group_magazine_joined_message,
      StringRes.open_magazine_action,
    ) { onSectionRemoveAction(activity, section, it) }
    list.remove(section.remoteId)
    savePromptList(list)
  }
}

private fun onSectionRemoveAction(
  activity: FlipboardActivity,
  section: Section,
  it: View,
) {
  MagazineSectionActions.openSectionMagazine(activity, section)
  MagazineSectionActions.logSectionClick(section)
}

/**
 * The usage event is submitted before the request, so it is recorded even when the call fails. The
 * request runs on the IO scheduler and results come back on the main thread, where a response goes
 * to handleAcceptResponse and a thrown error to the generic error dialog.
 */
private fun acceptInviteRequest(
  activity: FlipboardActivity,
  section: Section,
  invite: Invite,
  onResult: (AcceptInviteResponse) -> Unit,
) {
  UsageEvent
    .create(
      UsageEvent.EventAction.accept_contributor_invite,
      UsageEvent.EventCategory.general,
    )
    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
    .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
    .submit()
  FlipboardManager.instance
    .flapClient
    .magazineService
    .acceptMagazineInvite(invite.magazineTarget, invite.inviteToken)
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .doOnNext { handleAcceptResponse(onResult, activity, it) }
    .doOnError { onAcceptInviteError(activity, it) }
    .subscribe(ResultSubscriber())
}

// Accept an invitation
fun acceptInvite(
  activity: FlipboardActivity,
  section: Section,
  inviteId: String,
  onSuccess: () -> Unit,
) {
  // onResult runs only for a successful response: it shows the accepted dialog first, then calls
  // onSuccess.
  val onResult: (AcceptInviteResponse) -> Unit = { showInviteAccepted(activity, inviteId, section);onSuccess() }
  // An unknown invite ID does nothing. When a sign-in is pending, the request waits behind the
  // login prompt and runs only after a successful login.
  val invite = InviteManager.instance.getInvite(inviteId)
  if (invite != null) {
    if (SignInFlow.hasPendingSignIn()) {
      showLoginPrompt(activity, invite) { acceptInviteRequest(activity, section, invite, onResult) }
    } else {
      acceptInviteRequest(activity, section, invite, onResult)
    }
  }
}

private fun handleAcceptResponse(
  onSuccess: (AcceptInviteResponse) -> Unit,
  activity: FlipboardActivity,
  response: AcceptInviteResponse,
) {
  if (response.success) {
    onSuccess(response)
  } else {
    handleAcceptError(activity, response)
  }
}

/**
 * Any thrown error shows the generic error message; the throwable is not inspected.
 */
private fun onAcceptInviteError(
  activity: FlipboardActivity,
  e: Throwable,
) {
  showAcceptInviteError(activity)
}

/**
 * Error code 1118 is the only code checked for requirement failures, email verification first and
 * then profile completeness. Any other code, or 1118 with neither flag set, shows the server's
 * display message, or the generic text when that message is empty.
 */
private fun handleAcceptError(activity: FlipboardActivity, response: AcceptInviteResponse) {
  if (response.errorcode == 1118) {
    if (response.hasEmailVerifiedRequirementFailed()) {
      showEmailVerificationError(activity, response)
    } else if (response.hasProfileCompletenessRequirementFailed()) {
      showProfileIncompleteError(activity, response)
    } else {
      showAcceptInviteError(activity, response.displaymessage)
    }
  } else {
    showAcceptInviteError(activity, response.displaymessage)
  }
}

/**
 * Errors from fetching boards or creating the topical board fall back to onGalleNexClicked;
 * association errors have already become 0 and never reach here.
 */
fun associateTopicalBoard(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, userId: String?) {
  FlipboardManager.instance.flapClient.fetchBoards()
    .subscribeOnIo()
    .flatMap { resolveTopicalBoard(magazineSection, rootTopicId, userId, it) }
    .doOnError { onGalleNexClicked(activity, magazineSection, rootTopicId) }
    .subscribe(ResultSubscriber())
}

/**
 * Serializes the whole list to JSON and writes it with apply(), which updates memory at once and
 * writes to disk in the background.
 */
private fun savePromptList(list: MutableList<String>) {
  val json = JsonMapper.toJson(list)
  FlipboardManager.instance.preferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * Always returns a new mutable list: a missing or blank value, or JSON that parses to null, gives
 * an empty one.
 */
private fun loadPromptList(): MutableList<String> {
  val json = getStringOrNull(AppPreferences.sharedPreferences, "group_magazine_prompt_list")
  return if (!json.isNullOrBlank()) {
    JsonMapper.fromJson(json, object : JsonType<MutableList<String>>() {}) ?: mutableListOf()
  } else {
    mutableListOf()
  }
}
}
