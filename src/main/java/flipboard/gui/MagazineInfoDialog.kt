/*
 * Shows a magazine's details as a dialog whose Compose content is built from the state flows of
 * MagazineInfoViewModel: a top bar, a header, and a lazy list holding the description, owner
 * actions, a notifications toggle and the contributors. The section comes either from the
 * constructor or, after recreation, from the id kept in the arguments, and onCreate hands it to
 * the view model before any content is composed. User actions go back to the view model, which
 * owns the follow, invite and notification state. The two confirmation dialogs are always composed
 * but shown only while the view model's visibility flags are set, and the contributor picked for
 * removal waits in selectedCommentary until the remove dialog reads it.
 */
package flipboard.gui

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import app.R
import com.flipboard.data.models.ValidSectionLink
import app.R as DesignR
import app.dialog.FLAlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The section's id is kept in the fragment's arguments Bundle, so a dialog recreated from saved
 * state finds its section again.
 */
class MagazineInfoDialog() : BaseActivity() {
    /**
     * Set by the one-argument constructor, or else by onCreate; the content lambdas and both
     * dialog helpers read it, so it must be set before composition.
     */
    private lateinit var section: Section

    /**
     * The no-argument primary constructor leaves section unset; this one also writes remoteId
     * under "section_id" so onCreate can find the section again after recreation.
     */
    constructor(section: Section) : this() {
        this.section = section
        arguments = Bundle().apply { putString("section_id", section.remoteId) }
    }

    /**
     * Created lazily on first access; onCreate touches it first through setSection.
     */
    private val viewModel: MagazineInfoViewModel by viewModels()
    /**
     * Built once and returned as is by getContent; each collectAsState below subscribes to one
     * flow, so an emission from any of them recomposes this column.
     */
    private val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(DesignR.color.background)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val magazineTitle = viewModel.magazineTitle.collectAsState().value
            val magazineImage = viewModel.magazineImage.collectAsState().value
            val magazineDescription = viewModel.magazineDescription.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val followState = viewModel.followState.collectAsState().value
            val inviteState = viewModel.inviteStateFlow.collectAsState().value
            val magazineOwner = viewModel.author.collectAsState().value
            val canFollowState = viewModel.canFollowState.collectAsState().value
            val magazineCommentary = viewModel.currentUserContribution.collectAsState().value
            // Read through property delegation rather than collectAsState; the value goes to
            // NotificationsSection, and its toggle goes back through setNotificationsEnabled.
            val notificationsEnabled by viewModel.notificationsEnabledFlow
            // Toggled from the contributor header and passed to each contributor item.
            var isEditingContributors by remember {
                mutableStateOf(false)
            }
            // Back closes through dialog?.onBackPressed(). The action button acts on followState:
            // Follow calls openMagazine, Unfollow calls unfollowMagazine, and any other state,
            // Owner included, does nothing.
            TopBar(
                followState,
                { dialog?.onBackPressed() },
                {
                    when (followState) {
                        MagazineInfoViewModel.SectionFollowState.Follow -> viewModel.openMagazine(section)
                        MagazineInfoViewModel.SectionFollowState.Unfollow -> viewModel.unfollowMagazine(section)
                        else -> {}
                    }
                }
            )
            InfoHeader(
                magazineTitle,
                magazineOwner,
                canFollowState,
                contributors,
                magazineCommentary,
                magazineImage,
            )

            //description, owner actions, notifications and contributors in a lazy column
            Column(
                modifier = Modifier
                    .background(colorResource(DesignR.color.background))
                    .fillMaxSize()
                    .weight(1f, fill = true),
                verticalArrangement = Arrangement.Top
            ) {
                // Rows in order: description only when non-empty, owner actions only for the Owner
                // state, notifications, contributor header, owner row, contributors, bottom
                // spacer. The fixed string keys keep each row's identity as optional rows come and
                // go.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    if (magazineDescription.isNotEmpty()) {
                        item(key = "description") {
                            InfoDescription(magazineDescription)
                        }
                    }
                    // Both actions cast the activity to FlipboardActivity; while activity is null
                    // the click is dropped.
                    if (followState == MagazineInfoViewModel.SectionFollowState.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions(
                                {
                                    activity?.let {
                                        viewModel.openEditMagazine(it as FlipboardActivity, section)
                                    }
                                },
                                {
                                    activity?.let {
                                        viewModel.shareMagazine(it as FlipboardActivity, section)
                                    }
                                }
                            )
                        }
                    }
                    item(key = "notificationSection") {
                        NotificationsSection(notificationsEnabled) {
                            viewModel.setNotificationsEnabled(it)
                        }
                    }
                    // The header's action acts on inviteState: Verify and InviteOthers call into
                    // the view model with the activity, Leave only raises the flag that shows the
                    // leave confirmation, and other states do nothing. The second callback flips
                    // the edit mode that the contributor rows read.
                    item(key = "contributorHeader") {
                        ContributorHeader(
                            followState,
                            inviteState,
                            contributors.isNotEmpty(),
                            isEditingContributors,
                            {
                                when (inviteState) {
                                    MagazineInfoViewModel.InviteState.Verify ->
                                        viewModel.verify(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.InviteOthers ->
                                        viewModel.inviteOthers(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.Leave ->
                                        viewModel.isLeaveMagazineDialogVisible = true
                                    else -> {}
                                }
                            },
                            { isEditingContributors = !isEditingContributors }
                        )
                    }
                    // The owner row passes false, true and contributors.isEmpty() where the
                    // contributor rows pass the editing flag, first and last, so it never enters
                    // edit mode, always comes first, and is last only when there are no
                    // contributors. Its remove callback does nothing.
                    if (magazineOwner != null) {
                        item(key = "ownerItem") {
                            ContributorItem(
                                magazineOwner.authorDisplayName ?: "",
                                null,
                                magazineOwner.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                {
                                    // The profile link comes from the section's metadata; when it
                                    // is absent, openOwnerProfile does nothing.
                                    openOwnerProfile(section.meta.profileSectionLink?.toValidSectionLink())
                                },
                                {}
                            )
                        }
                    }
                    // Each contributor is keyed by its id. A missing id is mapped to "", so an
                    // empty id falls back to the index; LazyColumn keys must be unique.
                    itemsIndexed(contributors, key = { index, item -> if (item.id.isEmpty()) index else item.id }) { index, commentary ->
                        ContributorItem(
                            commentary.authorDisplayName ?: "",
                            commentary.authorDescription,
                            commentary.authorImage?.largestAvailableUrl,
                            isEditingContributors,
                            index == 0 && magazineOwner == null,
                            index == contributors.size - 1,
                            onItemClick = {
                                openOwnerProfile(commentary.sectionLinks?.firstOrNull { it.isProfileLink })
                            },
                            onInviteClick = {
                                viewModel.selectedCommentary.value = commentary
                                viewModel.isRemoveContributorDialogVisible = true
                            }
                        )
                    }
                    // Adds 16dp after the last row, since contentPadding is only horizontal.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // Both dialogs sit in the tree on every composition and show only while their view
            // model flags are true; a missing displayTitle gives an empty title.
            displayConfirmRemoveContributorDialog()
            displayConfirmLeaveMagazineDialog(section.displayTitle ?: "")
        }
    }

    companion object {
        /**
         * This is equivalent to calling the constructor.
         */
        fun newInstance(section: Section): MagazineInfoDialog {
            return MagazineInfoDialog(section)
        }
    }

    /**
     * The base class takes the composable to show from this override.
     */
    override fun getContent(): @Composable () -> Unit {
        return dialogContent
    }

    /**
     * Order matters: super.onCreate runs first, the section is then found again if the constructor
     * did not set it, and setSection comes before the content is composed and reads the view
     * model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated from saved state looks its section up by the id in its arguments.
        if (!this::section.isInitialized) {
            section = FlipboardManager.instance.currentUser.getOrCreateSection(requireArguments().getString("section_id"))
        }
        // Gives the view model its section; the flows the content collects are read only after
        // this call.
        viewModel.setSection(section)
    }


    @Composable
    private fun displayConfirmLeaveMagazineDialog(title: String) {
        // Shown only while the flag is true. Dismissing clears it, and confirming calls
        // leaveMagazine with this dialog's section.
        AnimatedVisibility(visible = viewModel.isLeaveMagazineDialogVisible) {
            FLAlertDialog(
                onDismissRequest = {
                    viewModel.isLeaveMagazineDialogVisible = false
                },
                confirmButtonText = stringResource(DesignR.string.leave),
                onConfirmButtonClick = {
                    viewModel.leaveMagazine(section)
                },
                dismissButtonText = stringResource(DesignR.string.cancel),
                title = {
                    Text(
                        text = stringResource(R.string.leave_magazine_message, title)
                    )
                }
            )
        }
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Confirm passes whatever selectedCommentary holds, which may be null, to
        // removeSelectedContributor. The cancel button clears the selection, and a dismiss request
        // clears the visibility flag.
        AnimatedVisibility(
            visible = viewModel.isRemoveContributorDialogVisible,
            content = {
                FLAlertDialog(
                    onDismissRequest = {
                        viewModel.isRemoveContributorDialogVisible = false
                    },
                    confirmButtonText = stringResource(DesignR.string.remove),
                    onConfirmButtonClick = {
                        viewModel.removeSelectedContributor(section, viewModel.selectedCommentary.value)
                    },
                    dismissButtonText = stringResource(DesignR.string.cancel),
                    onDismissButtonClick = {
                        viewModel.selectedCommentary.value = null
                    },
                    title = {
                        val commentary = viewModel.selectedCommentary.value
                        Text(
                            text = stringResource(
                                DesignR.string.remove_contributor_message,
                                commentary?.authorDisplayName ?: ""
                            )
                        )
                    }
                )
            })
    }


    /**
     * Open the user profile.
     */
    private fun openOwnerProfile(link: ValidSectionLink?) {
        // Returns without acting when context is null or link is null; otherwise the view model
        // opens the link with the "magazine_view" tag.
        val context = context ?: return
        if (link != null) {
            viewModel.openSectionLink(context, link, "magazine_view")
        }
    }

}
