/*
 * Backs a magazine info screen: setSection fills the state flows from a Section in one coroutine,
 * and refreshMagazine later reloads the title, image, description and contributors from
 * magazineRepository by magazineTarget. The follow and invite states come from two priority chains
 * fed by the author, following, can-follow and contributor flags. Invite, edit, accept and remove
 * actions call refreshMagazine when they finish. magazineTarget is set only inside the coroutine
 * that setSection launches, so refreshMagazine and removeContributor do nothing until that has
 * run.
 */
package flipboard.gui

import app.feed.SocialHelper
import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

import app.magazine.MagazineRepository as CoreMagazineRepository

import editmagazine.EditMagazineDialog

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.section.GroupMagazineInvites
import flipboard.model.Author
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.RequestResults
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import invites.InviteManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import app.commentary2.CommentaryMapper

import app.magazine.MagazineRepository

/**
 * magazineRepository supplies magazine details and contributors. coreMagazineRepository reads and
 * writes the notification subscription status.
 */
class MagazineInfoViewModel(
    val magazineRepository: MagazineRepository,
    private val coreMagazineRepository: CoreMagazineRepository,
    val openSectionLink: (Context, ValidSectionLink, String) -> Unit
) : ViewModel() {

    /**
     * Chosen by computeFollowState, where Owner outranks Unfollow, which outranks Follow.
     */
    enum class SectionFollowState {
        Follow, Unfollow, Owner, None
    }

    /**
     * Chosen by computeInviteState, in the order InviteOthers, Verify, Leave, None.
     */
    enum class InviteState {
        InviteOthers, Leave, Verify, None
    }

    // Magazine state flows
    val magazineTarget = MutableStateFlow<String?>(null)

    /**
     * Holds the auth-prefixed remote id from authTarget. It is the key for the notification calls
     * and for the pending-invite lookup.
     */
    val inviteId: MutableState<String?> = mutableStateOf(null)

    val magazineTitle = MutableStateFlow("")

    val magazineImage = MutableStateFlow<String?>(null)

    val magazineDescription = MutableStateFlow("")

    val canFollowState = MutableStateFlow(false)

    val isAuthorState = MutableStateFlow(false)

    val isFollowing = MutableStateFlow(false)

    val canContributeState = MutableStateFlow(false)

    val contributors = MutableStateFlow<List<Commentary>>(emptyList())

    /**
     * The current user's entry in contributors, or null when they aren't one; canContributeState
     * mirrors whether it is non-null.
     */
    val currentUserContribution = MutableStateFlow<Commentary?>(null)

    val author = MutableStateFlow<Author?>(null)

    val followState = MutableStateFlow(SectionFollowState.None)

    val inviteStateFlow = MutableStateFlow(InviteState.None)

    val selectedCommentary: MutableState<Commentary?> = mutableStateOf(null)

    // Compose state
    var isNotificationsVisible by mutableStateOf(false)
    var isCanInviteOthers by mutableStateOf(false)
    val notificationsEnabledFlow: MutableState<Boolean> = mutableStateOf(false)
    var isLeaveMagazineDialogVisible by mutableStateOf(false)
    var isRemoveContributorDialogVisible by mutableStateOf(false)

    // ---- Public actions ----

    fun inviteOthers(activity: FlipboardActivity, section: Section) {
        // The callback runs straight after showInvite returns, so the reload does not wait for the
        // user to send an invite.
        GroupMagazineInvites.showInviteDialog(activity, section, authTarget(section)) {
            refreshMagazine()
        }
    }

    fun logMagazineView(activity: FlipboardActivity, section: Section) {
        MagazineSectionActions.logMagazineView(
            activity, section,
            UsageEvent.MethodEventData.magazine_view,
            "magazine_view",
            section.meta.magazineTarget
        )
    }

    fun openEditMagazine(activity: FlipboardActivity, section: Section) {
        // Nothing opens unless the current user owns a magazine with this section's
        // magazineTarget.
        val magazine = FlipboardManager.instance.currentUser.findMagazineByTarget(section.meta.magazineTarget)
        if (magazine != null) {
            EditMagazineDialog.newInstance(
                section,
                magazine,
                UsageEvent.MethodEventData.magazine_view,
                "magazine_view"
            ) { requestCode, resultCode, data ->
                onEditMagazineResult(requestCode, resultCode, data)
            }
                .show(activity.supportFragmentManager, "edit_magazine")
        }
    }

    /**
     * requestCode and data are ignored; only RESULT_OK triggers a reload.
     */
    private fun onEditMagazineResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // the edit was saved, reload the magazine details
        if (resultCode == Activity.RESULT_OK) {
            refreshMagazine()
        }
    }

    fun openMagazine(section: Section) {
        // Follows through the current user with the "magazine_view" source and the section's
        // remote id; no refresh follows.
        FlipboardManager.instance.currentUser.followSection(
            section,
            true,
            true,
            "magazine_view",
            null,
            null,
            section.remoteId,
            null
        )
    }

    fun leaveMagazine(section: Section) {
        // Leaving is removing the current user as a contributor, so it also needs magazineTarget
        // to be set.
        val userId = FlipboardManager.instance.currentUser.uid
        removeContributor(section, userId)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        // The local value changes first so the toggle updates at once. If inviteId is still null,
        // the repository call is skipped and only the local value changes.
        notificationsEnabledFlow.value = enabled
        viewModelScope.launch {
            val target = inviteId.value ?: return@launch
            coreMagazineRepository.setMagazineNotificationStatus(enabled, listOf(target))
        }
    }

    fun removeSelectedContributor(section: Section, commentary: Commentary?) {
        // A null commentary or userId makes this a no-op.
        val userId = commentary?.userId ?: return
        removeContributor(section, userId)
    }

    fun openSectionFromBoard(activity: FlipboardActivity, section: Section) {
        MagazineSectionActions.openSection(
            activity,
            section,
            null,
            "magazine_view"
        )
    }

    fun shareMagazine(activity: FlipboardActivity, section: Section) {
        SocialHelper.shareSection(activity, section, "magazine_view", 0)
    }

    /** Accepts the pending invite to contribute; the magazine reloads once it is accepted. */
    fun verify(activity: FlipboardActivity, section: Section) {
        // Without an invite id there is nothing to accept, so nothing happens.
        val invite = inviteId.value ?: return
        GroupMagazineInvites.acceptInvite(activity, section, invite) { refreshMagazine() }
    }

    fun unfollowMagazine(section: Section) {
        FlipboardManager.instance.currentUser.unfollowSection(section, true, "magazine_view", null, null)
    }

    fun setSection(section: Section) {
        viewModelScope.launch {
            // For a remoteId of "abc" this is "auth/abc", and an id already starting with "auth/"
            // is kept as is.
            val userInviteId = authTarget(section)
            val currentUser = FlipboardManager.instance.currentUser
            val target = resolveMagazineTarget(section)

            magazineTarget.value = target
            inviteId.value = userInviteId
            magazineTitle.emit(section.title ?: "")
            magazineImage.emit(section.imageUrl)
            magazineDescription.emit(section.tocSection.description ?: "")
            // These three flags must be set before followState is computed, because it reads them
            // back through .value.
            isAuthorState.value = section.isAuthor(currentUser)
            isFollowing.value = section.isFollowed
            canFollowState.value = section.canFollow(currentUser)

            followState.emit(
                computeFollowState(
                    isAuthorState.value,
                    isFollowing.value,
                    canFollowState.value
                )
            )

            // This runs before computeInviteState because that call reads canContributeState,
            // which it sets.
            updateContributorState(section.contributors ?: emptyList(), currentUser.uid)

            // isAuthorState is passed as canInviteOthers, so an author always gets InviteOthers,
            // even with a pending invite.
            inviteStateFlow.emit(
                computeInviteState(
                    isAuthorState.value,
                    inviteId.value,
                    canContributeState.value
                )
            )

            author.value = buildAuthor(section)
            // The subscription status is looked up by the auth-prefixed id, the same key
            // setNotificationsEnabled writes to.
            notificationsEnabledFlow.value = coreMagazineRepository.getMagazineSubscriptionStatus(userInviteId)
        }
    }

    /**
     * For example, an author who also follows gets Owner, and a non-author who follows gets
     * Unfollow even when canFollow is false.
     */
    private fun computeFollowState(
        isAuthor: Boolean,
        isFollowing: Boolean,
        canFollow: Boolean
    ): SectionFollowState {
        return if (isAuthor) {
            SectionFollowState.Owner
        } else if (isFollowing) {
            SectionFollowState.Unfollow
        } else if (canFollow) {
            SectionFollowState.Follow
        } else {
            SectionFollowState.None
        }
    }

    /**
     * For example, a contributor who is not an author but has a stored invite gets Verify rather
     * than Leave.
     */
    private fun computeInviteState(
        canInviteOthers: Boolean,
        inviteId: String?,
        isContributor: Boolean
    ): InviteState {
        val userInvite = InviteManager.instance.getInvite(inviteId)

        return if (canInviteOthers) {
            InviteState.InviteOthers
        } else if (userInvite != null && userInvite != invalidInvite) {
            InviteState.Verify
        } else if (isContributor) {
            InviteState.Leave
        } else {
            InviteState.None
        }
    }

    private fun buildAuthor(section: Section): Author {
        return Author().apply {
            authorDisplayName = section.meta.authorDisplayName
            userid = section.userId
            authorImage = section.meta.authorImage
            authorUsername = section.meta.authorUsername
        }
    }

    /**
     * If the section's meta has no magazineTarget, it falls back to the current user's magazine
     * whose remote id equals the auth-prefixed id, or null.
     */
    private suspend fun resolveMagazineTarget(section: Section): String? {
        return section.meta.magazineTarget
            ?: FlipboardManager.instance.currentUser.findMagazineByRemoteId(authTarget(section))?.magazineTarget
    }

    private fun authTarget(section: Section): String {
        return if (section.remoteId.startsWith("auth/")) {
            section.remoteId
        } else {
            "auth/" + section.remoteId
        }
    }

    private fun removeContributor(section: Section, userId: String) {
        // With no magazineTarget no request is sent. On failure nothing is updated.
        magazineTarget.value?.let { magazineTarget ->
            section.removeContributorById(
                magazineTarget,
                userId,
                object : RequestResults.Observer<Map<String?, Any?>?>() {
                    override fun notifySuccess(map: Map<String?, Any?>?) {
                        refreshMagazine()
                    }

                    override fun notifyFailure(s: String?) {}
                })
        }
    }

    fun refreshMagazine() {
        viewModelScope.launch {
            // Without a target, or when getMagazine returns null, every flow keeps its current
            // value.
            val target = magazineTarget.value ?: return@launch
            magazineRepository.getMagazine(target)?.let { magazine ->
                magazineTitle.value = magazine.title ?: ""
                magazine.image?.getImage()?.let { url ->
                    magazineImage.emit(url)
                }
                magazine.description?.let { desc ->
                    magazineDescription.emit(desc)
                }

                val currentUser = FlipboardManager.instance.currentUser
                // Contributors come fresh from the repository rather than the Section, and
                // followState is not recomputed here.
                updateContributorState(
                    magazineRepository.getContributors(target),
                    currentUser.uid
                )
                // Recomputed after the contributor update so that Leave reflects the reloaded
                // list.
                inviteStateFlow.emit(
                    computeInviteState(
                        isAuthorState.value,
                        inviteId.value,
                        canContributeState.value
                    )
                )
            }
        }
    }

    /**
     * Maps each model commentary in order and replaces the list as a whole. If the user id appears
     * twice, find keeps the first match, and an empty input clears both the list and the
     * current-user entry.
     */
    private suspend fun updateContributorState(
        magazineContributors: List<flipboard.model.Commentary>,
        currentUserId: String
    ) {
        val commentaries = mutableListOf<Commentary>()
        magazineContributors.forEach { mc ->
            commentaries.add(CommentaryMapper.toCommentary(mc))
        }
        contributors.value = commentaries
        currentUserContribution.value = contributors.value.find { it.userId == currentUserId }
        canContributeState.value = currentUserContribution.value != null
    }
}

/** The image's URL, as this view model reads it. */
private fun flipboard.model.Image.getImage(): String? = largestAvailableUrl

/**
 * Shares the invite to contribute to the magazine [section] (whose auth-prefixed id is
 * [magazineTarget]), then calls [onInviteShown].
 */
private fun GroupMagazineInvites.showInviteDialog(activity: FlipboardActivity, section: Section, magazineTarget: String, onInviteShown: () -> Unit) {
    // onInviteShown runs synchronously after showInvite, whatever the user then does in the share
    // flow.
    showInvite(activity, section)
    onInviteShown()
}
