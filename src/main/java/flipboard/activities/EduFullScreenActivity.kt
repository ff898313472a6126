/*
 * Shows a full-screen education page for one user communication. start packs the title, subheader,
 * image URL, fallback drawable, button label and comm id into intent extras, and onCreate reads
 * them back into the views. The image URL depends on whether the calling context uses a dark
 * theme. Tapping the action button reports the comm as accepted, and pressing back dismisses it;
 * both go through UserCommsManager, keyed by the comm id.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kj.ImageLoader
import app.feed.UserCommsManager
import app.util.isInDarkTheme
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import app.R.id as IdRes
import app.R.layout as LayoutRes

class EduFullScreenActivity : BaseActivity() {

    /**
     * The screen name includes the comm id: an id of "welcome" gives "edu_full_screen_welcome",
     * and a missing id leaves just the prefix.
     */
    override fun getScreenName(): String {
        val currentIntent = intent
        return "edu_full_screen_" + getUserCommId(currentIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_edu_full_screen)
        val currentIntent = intent

        val titleView = findViewById<TextView>(IdRes.edu_title)
        // Missing extras are read as empty strings through orEmpty, so the views show blank text
        // instead of null.
        titleView.text = if (currentIntent != null) getTitle(currentIntent) else null

        val subheaderView = findViewById<TextView>(IdRes.edu_subheader)
        subheaderView.text = if (currentIntent != null) getSubheader(currentIntent) else null

        val actionBtn = findViewById<IconButton>(IdRes.edu_action_button)
        actionBtn.text = if (currentIntent != null) getActionButtonTitle(currentIntent) else null
        actionBtn.setOnClickListener {
            onActionButtonClick(this)
        }

        val eduImage: ImageView = findViewById<ImageView>(IdRes.edu_image)
        val imageUrlString = getImageUrl(intent)
        // A blank value covers both a missing extra and whitespace. For example, a null page
        // stores a null URL, which is read back as empty, so the drawable is shown instead.
        if (imageUrlString.isBlank()) {
            eduImage.setImageResource(getImageDrawableId(intent))
        } else {
            ImageLoader.newRequestBuilder(this)
                .load(imageUrlString)
                .into(eduImage)
        }
        // Pressing back dismisses the comm, and false is passed back as the listener's result.
        addBackPressListener {
            onCloseLongClick(this)
        }
    }

    private fun onActionButtonClick(activity: EduFullScreenActivity) {
        // The source for the accepted comm is this screen's name, which includes the comm id.
        UserCommsManager.showAcceptedComm(getUserCommId(activity.intent), activity, activity.getScreenName())
    }

    private fun onCloseLongClick(activity: EduFullScreenActivity): Boolean {
        UserCommsManager.dismissComm(getUserCommId(activity.intent))
        return false
    }

    private fun getActionButtonTitle(intent: Intent): String = intent.getStringExtra(actionButtonTitleKey).orEmpty()

    private fun getImageUrl(intent: Intent): String = intent.getStringExtra(imageUrlKey).orEmpty()

    private fun getSubheader(intent: Intent): String = intent.getStringExtra(subheaderKey).orEmpty()

    private fun getTitle(intent: Intent): String = intent.getStringExtra(titleKey).orEmpty()

    private fun getUserCommId(intent: Intent): String = intent.getStringExtra(userCommIdKey).orEmpty()

    /**
     * If no drawable id was stored, a transparent system background is used.
     */
    private fun getImageDrawableId(intent: Intent): Int {
        return intent.getIntExtra(imageDrawableIdKey, android.R.drawable.screen_background_light_transparent)
    }

    companion object {
        /**
         * A null page leaves the title, subheader and image URL extras null. The drawable id,
         * button label and comm id are always put.
         */
        fun start(context: Context, userCommId: String, page: UserCommsPage?, imageDrawableId: Int, primaryActionDisplay: String) {
            val startIntent = Intent(context, EduFullScreenActivity::class.java)
            startIntent.putExtra(titleKey, page?.title)
            startIntent.putExtra(subheaderKey, page?.text)
            val imageUrl = if (context.isInDarkTheme()) {
                page?.darkImage
            } else {
                page?.image
            }
            startIntent.putExtra(imageUrlKey, imageUrl)
            startIntent.putExtra(imageDrawableIdKey, imageDrawableId)
            startIntent.putExtra(actionButtonTitleKey, primaryActionDisplay)
            startIntent.putExtra(userCommIdKey, userCommId)
            context.startActivity(startIntent)
        }

        /**
         * These extra keys are shared by start and the getters, so renaming a key on only one side
         * loses that value.
         */
        private val actionButtonTitleKey = "intentExtraKeyEduFullScreenActionButtonTitle"
        private val imageDrawableIdKey = "intentExtraKeyEduFullScreenImageDrawableId"
        private val imageUrlKey = "intentExtraKeyEduFullScreenImageUrl"
        private val subheaderKey = "intentExtraKeyEduFullScreenSubheader"
        private val titleKey = "intentExtraKeyEduFullScreenTitle"
        private val userCommIdKey = "intentExtraKeyEduUserCommId"
    }
}
