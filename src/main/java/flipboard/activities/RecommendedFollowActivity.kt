/*
 * Shows a first-launch screen that offers to follow a user's section, using properties the view
 * model reads from a cache. onCreate finds the views and loads the properties. If none are cached,
 * it records the failure, returns a cancelled result and finishes. Otherwise it fills the views,
 * wires the follow and skip buttons and logs an enter event. Follow appends a selected topic for
 * the section to FirstLaunchManager.topics, and skip removes matching topics. Both then show the
 * personalization sheet and log an exit event. The views are lateinit and assigned in onCreate, so
 * bindProperties must run after they are found.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.flipboard.data.models.BranchProperties
import dagger.hilt.android.AndroidEntryPoint
import kj.ImageLoader
import app.feed.recordException
import flipboard.gui.ViewBindings
import flipboard.gui.section.FeedItemUtils
import flipboard.model.TopicInfo
import app.onboarding.FirstLaunchManager
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

@AndroidEntryPoint
class RecommendedFollowActivity : RecommendedFollowHiltActivity() {
    private val viewModel: RecommendedFollowViewModel by viewModels()
    /**
     * Assigned only in bindProperties, so reading it before properties load throws.
     */
    lateinit var branchProperties: BranchProperties

    lateinit var loadingView: View

    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView

    override fun getScreenName(): String = "recommended_follow_on_first_launch_activity"

    /**
     * Size handed to the generated avatar drawable when the properties carry no image URL.
     */
    private val avatarSize: Int by ViewBindings.bindDimen(this, DimenRes.recommended_follow_avatar_size)

    private fun bindProperties(properties: BranchProperties) {
        branchProperties = properties
        // Swaps the loading view for the two buttons once properties are available.
        loadingView.visibility = View.GONE

        followButton.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE

        // Splits on single spaces and keeps the first piece, for example "Ana Maria Lopez" gives
        // "Ana".
        val shortName = properties.userName.split(" ").first() // Just use first name
        userTitleView.text = properties.userName
        // The resource's placeholders are filled positionally: first name, then section title.
        followPropositionView.text = getString(StringRes.recommended_follow_proposition).format(
            shortName,
            properties.sectionTitle
        )
        if (properties.userImageUrl == null) {
            // Create an avatar drawable from the name
            val avatarDrawable = FeedItemUtils.createAvatarDrawable(
                this,
                shortName, // Only use the "first name"
                avatarSize
            )
            avatarView.setImageDrawable(avatarDrawable)
        } else {
            // A circle without a visible border.
            ImageLoader.newRequestBuilder(this)
                .withItemImageUrl(properties.userImageUrl)
                .withBorder(0, android.graphics.Color.TRANSPARENT)
                ?.into(avatarView)
        }
    }

    private fun onFollowClicked(properties: BranchProperties, view: View) {
        setResult(2)
        FirstLaunchManager.apply {
            // Copies the list, adds the topic and assigns the copy back, so the property is
            // replaced rather than mutated in place. Nothing checks for an existing entry, so
            // repeated follows add duplicates.
            topics = topics.toMutableList().apply {
                add(
                    TopicInfo().apply {
                        remoteid = properties.userFromSectionId
                        isSelected = true
                    }
                )
            }
            showTunePersonalizationSheet(this@RecommendedFollowActivity)
        }
        viewModel.submitExitEvent(success = true)
    }

    private fun onSkipClicked(properties: BranchProperties, view: View) {
        FirstLaunchManager.apply {
            topics = topics.toMutableList().apply {
                // Removes every entry with the same remote id, so duplicates are all cleared.
                removeIf { it.isSameTopic(properties) }
            }
            showTunePersonalizationSheet(this@RecommendedFollowActivity)
        }
        viewModel.submitExitEvent(success = false)
    }

    /**
     * Topics are matched by remote id alone, ignoring their other fields.
     */
    private fun TopicInfo.isSameTopic(properties: BranchProperties): Boolean {
        return remoteid == properties.userFromSectionId
    }

    private fun showBranchFailure(error: Throwable) {
        recordException(error)
        error.printStackTrace()
        // The "branch_failure" extra lets a caller reading the result tell this case from other
        // cancellations.
        setResult(Activity.RESULT_CANCELED, Intent().apply {
            putExtra("branch_failure", true)
        })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.recommended_follow_activity)
        loadingView = findViewById(IdRes.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(IdRes.recommended_follow_activity_name_view)
        avatarView = findViewById(IdRes.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(IdRes.recommended_follow_activity_proposition_view)
        skipButton = findViewById(IdRes.recommended_follow_activity_skip_view)
        followButton = findViewById(IdRes.recommended_follow_activity_follow_button)
        val properties = viewModel.loadBranchProperties(this)
        // Missing properties are treated as a failure. The return skips the listener setup and the
        // enter event.
        if (properties == null) {
            showBranchFailure(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        } else {

            bindProperties(properties)

            // Both listeners capture the same properties instance that was just bound.
            followButton.setOnClickListener { onFollowClicked(properties, it) }
            skipButton.setOnClickListener { onSkipClicked(properties, it) }

            viewModel.submitEnterEvent()
        }
    }

    /**
     * start uses a plain intent with no extras, so the screen depends entirely on what
     * loadBranchProperties returns.
     */
    companion object launcher {
        fun start(activity: FlipboardActivity) {
            activity.startActivity(Intent(activity, RecommendedFollowActivity::class.java))
        }
    }
}
