/*
 * Owns a join/leave button for a group section and keeps its label and background matching
 * section.meta.isMember. A tap takes one of three routes. While a sign-in is pending, it starts
 * login and afterwards recomputes membership from the fetched community list. For a member it
 * opens a leave confirmation, and otherwise it hands off to GroupJoinPrompt's join sheet. Joins
 * refresh the button through SectionSaved events on the section bus, while leaves and post-login
 * checks update it directly.
 */
package app.groupjoin

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.feed.SignInFlow
import app.util.bindTo
import rx.ResultSubscriber as ObserverAdapter
import app.util.StringFormatter
import app.util.observeOnMainThread
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.service.UserRequest as UserStateRequest
import flipboard.toolbox.usage.UsageEvent
import app.R.drawable as DrawableRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import io.reactivex.rxjava3.schedulers.Schedulers

class JoinButtonController(
    private val flipboardActivity: FlipboardActivity,
    section: Section,
    private val navFrom: String
) {
    /**
     * Inflated without a parent, so the caller must add it to a layout; the controller only styles
     * it and handles its clicks.
     */
    val joinButton = LayoutInflater.from(flipboardActivity).inflate(LayoutRes.community_group_join_button, null) as TextView

    init {
        // Sets the starting state from the current membership before any click or bus event can
        // change it.
        updateButton(section.meta.isMember)

        joinButton.setOnClickListener { view -> onJoinClicked(section, view) }

        // A new bus subscription is made each time the button is attached to a window; the detach
        // callback itself does nothing, so any teardown rests on bindTo(joinButton).
        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                // Only SectionSaved events whose section shares this section's remote id get
                // through; the button is then redrawn from this controller's own
                // section.meta.isMember, not from the event's section object.
                Section.sectionEventsBus
                    .events()
                    .bindTo(joinButton)
                    .observeOnMainThread()
                    .filter { event ->
                        event is Section.SectionEvent.SectionSaved
                                && event.section.isSameRemoteId(section)
                    }
                    .doOnNext { updateButton(section.meta.isMember) }
                    .subscribe(ObserverAdapter())
            }

            override fun onViewDetachedFromWindow(v: View?) = Unit
        })
    }

    private fun onJoinClicked(section: Section, view: View) {
        // With a pending sign-in, the tap never opens the join sheet or the leave dialog: it only
        // starts login and, if sign-up or login completes, refreshes membership; any other login
        // result leaves everything unchanged.
        if (SignInFlow.hasPendingSignIn()) {
            AccountLoginActivity.startLogin(
                flipboardActivity,
                "group",
                isLoginOnly = false,
                requestCode = 1337
            ) { result ->
                if (result.isSignUpOrLoginCompleted) {
                    FlipboardManager.instance
                        .flapClient
                        .fetchCommunities()
                        .observeOnMainThread()
                        .doOnNext { communities ->
                            val magazineTarget = section.meta.magazineTarget ?: section.meta.joinTarget
                            val isMember = communities.any { community -> community.magazineTarget == magazineTarget }
                            section.meta.isMember = isMember
                            updateButton(isMember)
                        }
                        .subscribe(ObserverAdapter())
                }
            }
        } else {
            // Membership at tap time picks the route: a member is asked to confirm leaving, and a
            // non-member gets the join sheet.
            if (section.meta.isMember) showLeaveDialog(section) else showJoinSheet(section)
        }
    }

    private fun showJoinSheet(section: Section) {
        GroupJoinPrompt.showJoinSheet(flipboardActivity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val leaveCommunityMessage = flipboardActivity.resources.getString(StringRes.community_group_leave_message)
        val leaveDialog = AlertDialogFragment()
        leaveDialog.apply {
            setTitle(StringRes.community_group_leave_title)
            setMessage(StringFormatter.format(leaveCommunityMessage, section.displayTitle))
            setPositiveButton(StringRes.community_group_confirm_leave)
            setNegativeButton(StringRes.cancel_button)
            setCallbacks(object : DialogCallbacks() {
                // Confirm Leave: sends the leave request and logs "tap_leave".
                override fun onPositiveClick(dialog: DialogFragment) {
                    // The tap is logged before the request is sent, so a "tap_leave" click is
                    // recorded even when leaving later fails.
                    UsageEvent.create(
                        UsageEvent.EventAction.click,
                        UsageEvent.EventCategory.general
                    ).apply {
                        set(UsageEvent.CommonEventData.method, "tap_leave")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }.submit()

                    // This outcome flag is read in doFinally and stays 0 unless an item arrives,
                    // so an error or a completion without an item is reported as a failure.
                    var success = 0
                    // The request runs on the io scheduler and its results are observed on the
                    // main thread, so the callbacks can touch the button and the toolbar.
                    FlipboardManager.instance
                        .flapClient
                        .client
                        .leaveCommunity(section.meta.joinTarget)
                        .subscribeOn(Schedulers.io())
                        .bindTo(flipboardActivity)
                        .observeOnMainThread()
                        .doOnNext {
                            success = 1
                            // Unlike joining, leaving posts no SectionSaved event: the button is
                            // updated directly here, and only the user request goes out on
                            // UserManager.bus.
                            section.meta.isMember = false
                            updateButton(false)
                            UserManager.bus.post(UserStateRequest(FlipboardManager.instance.currentUser))
                        }
                        .doOnError {
                            flipboardActivity.toolbarHelper.showError(
                                leaveDialog.resources.getString(StringRes.community_group_leave_error)
                            )
                        }
                        .doFinally {
                            // reports the outcome of the leave request
                            UsageEvent.create(
                                UsageEvent.EventAction.leave_group,
                                UsageEvent.EventCategory.social
                            ).apply {
                                set(UsageEvent.CommonEventData.type, section.feedType)
                                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                set(UsageEvent.CommonEventData.success, success)
                                set(UsageEvent.CommonEventData.nav_from, navFrom)
                            }.submit()
                        }
                        .subscribe(ObserverAdapter())
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    UsageEvent.create(
                        UsageEvent.EventAction.click,
                        UsageEvent.EventCategory.general
                    ).apply {
                        set(UsageEvent.CommonEventData.method, "tap_cancel")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }.submit()
                }
            })
            show(flipboardActivity, "leave_community_group")
        }

        // Display is logged once per call, right after show is requested.
        UsageEvent.create(
            UsageEvent.EventAction.display,
            UsageEvent.EventCategory.general
        ).apply {
            set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()

    }

    private fun updateButton(isJoined: Boolean) {
        // Background and label follow the same flag, so the two always agree after this runs.
        val buttonBackground = if (isJoined) DrawableRes.join_button_background_joined else DrawableRes.join_button_background
        joinButton.setBackgroundResource(buttonBackground)

        val label = if (isJoined) StringRes.community_group_joined else StringRes.community_group_join
        joinButton.text = flipboardActivity.resources.getString(label)
    }
}
