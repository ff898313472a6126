/*
 * Builds a form for completing a profile before joining a community section, prefilled from the
 * current account's name and description. Each text edit and each avatar pick re-runs one check,
 * which enables the join button only when the name, the bio and an avatar are all present. A click
 * first saves the profile through the manager. Only when that save completes are the values copied
 * into the local account, the join request sent on an IO thread and the success callback fired.
 * The button shows a loading state from the save until the join finishes or the save fails, and
 * usage events record both steps.
 */
package app.groupjoin

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.util.bindTo
import rx.ResultSubscriber
import app.util.StringFormatter
import app.util.getColor
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import text.TextMatcher
import io.reactivex.rxjava3.schedulers.Schedulers

class GroupJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView: TextView = contentView.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = contentView.findViewById(R.id.community_group_join_avatar)
    private val fullNameField: FLEditText = contentView.findViewById(R.id.community_group_join_full_name)
    private val bioField: FLEditText = contentView.findViewById(R.id.community_group_join_bio)
    private val joinButton: IconButton = contentView.findViewById(R.id.community_group_join_button)
    /**
     * Declared before the init block, so the picker already exists when updateJoinButtonState
     * first reads its avatarUrl; the callback passed here re-runs that button check.
     */
    private var avatarPicker: AvatarPicker = AvatarPicker(activity, avatarView) {
        updateJoinButtonState()
    }
    /**
     * Limits for the trimmed name and bio, read from integer resources and used only by the field
     * matchers below.
     */
    private val fullNameMaxLength: Int = activity.resources.getInteger(R.integer.create_community_max_full_name)
    private val bioMaxLength: Int = activity.resources.getInteger(R.integer.create_community_max_description)

    init {
        // The title and description assignments inside this apply block don't touch the button;
        // only setOnClickListener below targets it.
        joinButton.apply {
            titleView.text = StringFormatter.format(activity.resources.getString(R.string.complete_profile), section.displayTitle)
            descriptionView.text = StringFormatter.format(activity.resources.getString(R.string.complete_profile_instructions), section.displayTitle)

            // One watcher is shared by both fields, so an edit in either one re-evaluates whether
            // the join button is enabled.
            val textWatcher = object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    updateJoinButtonState()
                }
            }

            // This is null when there is no account for that service; the fields are then
            // prefilled with null text and must be filled in by hand.
            val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")

            fullNameField.setText(account?.name)
            fullNameField.addTextChangedListener(textWatcher)
            fullNameField.addMatcher(object : TextMatcher("") {
                // Sets the error text when the trimmed input is empty or too long
                override fun matches(text: CharSequence, isEmpty: Boolean): Boolean {
                    val trimmedText = text.toString().trim()
                    if (trimmedText.isEmpty()) {
                        errorText = activity.resources.getString(R.string.cannot_be_empty)
                        return false
                    }
                    if (trimmedText.length > fullNameMaxLength) {
                        errorText = activity.resources.getString(R.string.character_limit)
                        return false
                    }
                    return true
                }
            })

            bioField.setText(account?.userService?.getDescription())
            bioField.addTextChangedListener(textWatcher)
            // Same rules as the name matcher but with the bio limit: a bio that is blank after
            // trimming, or one character over bioMaxLength, sets errorText and fails.
            bioField.addMatcher(object : TextMatcher("") {
                override fun matches(text: CharSequence, isEmpty: Boolean): Boolean {
                    val trimmedText = text.toString().trim()
                    if (trimmedText.isEmpty()) {
                        errorText = activity.resources.getString(R.string.cannot_be_empty)
                        return false
                    }
                    if (trimmedText.length > bioMaxLength) {
                        errorText = activity.resources.getString(R.string.character_limit)
                        return false
                    }
                    return true
                }
            })

            // Runs once after prefilling, so the button reflects the existing account values
            // before any edit.
            updateJoinButtonState()

            setOnClickListener {
                joinGroup(navFrom)
            }
        }
    }

    /**
     * Without a flipboard account it returns early and the button stays as it was. The trimmed
     * name and bio captured here are the same values later written into the local account.
     */
    private fun joinGroup(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        val flipboardAccount = flipboardManager.currentUser.findAccountByService("flipboard") ?: return
        val fullName = fullNameField.text?.toString()?.trim()
        val bio = bioField.text?.toString()?.trim()
        val avatarUrl = avatarPicker.avatarUrl

        // The loading state is cleared in onSaveError when the save fails, or in the join's
        // doFinally.
        joinButton.showLoading(activity.resources.getString(R.string.saving_profile))
        // The join is chained on doOnComplete, so it starts only after the profile save succeeds;
        // a failed save never attempts to join.
        flipboardManager.updateUserProfile(
            fullName, avatarUrl, bio, flipboardAccount.userId
        ).observeOnMainThread().bindTo(activity).doOnComplete {
            saveProfileAndJoin(flipboardAccount, fullName, bio, avatarUrl, flipboardManager, navFrom)
        }.doOnError {
            onSaveError(it)
        }.subscribe(ResultSubscriber())
    }

    /**
     * Logs the profile save, mirrors the saved values into the local account's user service, then
     * joins the section's community.
     */
    private fun saveProfileAndJoin(
        flipboardAccount: Account,
        fullName: String?,
        bio: String?,
        avatarUrl: String?,
        flipboardManager: FlipboardManager,
        navFrom: String
    ) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, section.feedType)
        usageEvent.set(UsageEvent.CommonEventData.method, "save_profile")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
        usageEvent.submit()
        flipboardAccount.userService.name = fullName
        flipboardAccount.userService.description = bio
        flipboardAccount.userService.profileImageUrl = avatarUrl

        // Set to 1 in doOnNext and read in doFinally, so the join event reports 1 only when the
        // join emitted a result; after a network error it stays 0.
        var success = 0

        val observable = flipboardManager.flapClient.client
            .joinCommunity(section.meta.joinTarget)
            .subscribeOn(Schedulers.io())
        observable.bindTo(activity)
            .observeOnMainThread()
            .doOnNext {
                joinSuccess()
                success = 1
            }.doOnError {
                activity.toolbarHelper.showError(activity.resources.getString(R.string.community_join_error))
            }.doFinally {
                joinButton.showContent()
                val joinUsageEvent =
                    UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                joinUsageEvent.set(UsageEvent.CommonEventData.type, section.feedType)
                joinUsageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                joinUsageEvent.set(UsageEvent.CommonEventData.success, success)
                joinUsageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                joinUsageEvent.submit()
            }.subscribe(ResultSubscriber())
    }

    /**
     * Restores the button and shows a generic profile error; the Throwable itself is not
     * inspected.
     */
    private fun onSaveError(it: Throwable) {
        joinButton.showContent()
        activity.toolbarHelper.showError(activity.resources.getString(R.string.community_create_error_profile_default))
    }

    /**
     * Only blankness and the presence of an avatar decide the state; the length limits are
     * enforced by the field matchers. Example: name "Ann", bio " " and an avatar set gives a blank
     * bio, so the button is disabled and drawn in the disabled text color.
     */
    private fun updateJoinButtonState() {
        val isFullNameValid = !fullNameField.text.isNullOrBlank()
        val isBioValid = !bioField.text.isNullOrBlank()
        val isAvatarValid = avatarPicker.avatarUrl != null

        val isJoinEnabled = isFullNameValid && isBioValid && isAvatarValid
        val buttonColor = if (isJoinEnabled) R.color.button_text_enabled else R.color.button_text_disabled
        joinButton.setTextColor(getColor(activity, buttonColor))
        joinButton.setEnabled(isJoinEnabled)
    }
}
