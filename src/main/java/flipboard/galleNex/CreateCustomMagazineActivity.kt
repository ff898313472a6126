/*
 * Shows a bottom-sheet form for creating a board from chosen sources, or a solo or group magazine,
 * and returns the new item's remote id through the activity result. The launcher writes intent
 * extras, which onCreate reads into fields and uses to pick the first Mode. The mode setter then
 * drives the ViewFlipper page, heading, privacy hint and back-press listener. Board creation steps
 * from the form to a sources page, and optionally a search page, before createBoard runs.
 * Magazines go straight to galleNex. Both requests run on IO, may add the section to home, then
 * log, set the result and call finish, which slides the sheet out first.
 */
package flipboard.galleNex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import com.jakewharton.rxbinding4.widget.textChanges
import androidx.appcompat.widget.SwitchCompat
import bag.BagBoardSources
import dialogs.AlertDialogFragment
import app.feed.ShareHelper
import app.feed.setTitleRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.board.GalleNexNavigator
import flipboard.gui.board.logMagazineSectionEvent
import flipboard.gui.board.logMagazineVisibility
import flipboard.io.SectionPermissions
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicRequest
import flipboard.service.UserManager
import app.R.anim as AnimRes
import app.R.color as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import search.SearchPanel
import rx.ResultSubscriber
import app.util.getColor
import app.util.hideKeyboard
import app.util.nullIfBlank
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.core.Observable

class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * The key is what travels in the intent extra. onCreate maps 1 and 2 to the magazine modes,
     * and any other value, including the default 0, to BoardMode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    override fun getScreenName(): String {
        return "create_custom_magazine"
    }

    /**
     * Read once from the intent. It decides whether a successful creation also adds the section to
     * home, and it is echoed back in the result intent.
     */
    private var addToHome = false
    /**
     * Passed to every log call and to the create-tap event.
     */
    private var navFrom: String? = null
    /**
     * Used only after a group magazine is created, together with title, to post a topic request.
     * Nothing is posted when it is null or blank.
     */
    private var rootTopicId: String? = null
    private var title: String? = null
    /**
     * Only forwarded to the create-tap event in onCreate.
     */
    private var sectionId: String? = null

    /**
     * pageIndex is the ViewFlipper child the mode shows: 0 is the form, 1 the sources page, 2 the
     * search panel. This holds only because pages are added in that order. lastMode is where
     * resetMode returns, and the listener is registered while the mode is current.
     */
    sealed class Mode
        (
        val pageIndex: Int,
        val lastMode: Mode?,
        val onBackPressedListener: BackPressListener?
    ) {
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        // Opened from the form, with lastMode holding the BoardMode it replaced.
        class SourcesMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(
            1,
            lastMode,
            onBackPressedListener
        )

        // Stacked above SourcesMode, so resetMode from here returns to that same SourcesMode
        // instance.
        class SectionMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(
            2,
            lastMode,
            onBackPressedListener
        )
    }

    /**
     * The search panel view added as page 2, kept so resetMode can remove it. It is null whenever
     * no panel is shown.
     */
    private var contentView: View? = null
    /**
     * Every screen change goes through this setter, and the setter touches bound views, so it must
     * not run before setContentView. The outgoing listener is removed only when the new page index
     * is equal or lower. For example, going from sources (1) to search (2) keeps the sources
     * listener, while going from search (2) back to sources (1) drops the search listener. The
     * initial BoardMode() default does not run this setter.
     */
    var mode: Mode = Mode.BoardMode()
        set(value) {
            // don't remove previous views from the stack (allows unified back navigation), but get rid of any registered listeners
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.let { removeBackPressListener(it) }
            }

            if (value is Mode.BoardMode) privacyTextView.setText(StringRes.board_privacy_hint) else privacyTextView.setText(StringRes.magazine_privacy_hint)
            field = value
            // Pages are never removed here, only switched, so earlier pages stay in the flipper
            // for back navigation.
            viewFlipper.displayedChild = value.pageIndex
            value.onBackPressedListener?.let { addBackPressListener(it) }
            privacyToggle.visibility = if (value is Mode.BoardMode) View.INVISIBLE else View.VISIBLE // don't hide (leave room)
            modeTextView.setText(
                if (value is Mode.BoardMode) StringRes.create_board_heading
                else if (value is Mode.GroupMagazineMode) StringRes.create_group_magazine_heading
                else StringRes.create_magazine_heading
            )
        }
    private var remoteIds: List<String> = emptyList()

    @SuppressLint("CheckResult")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Must precede the first mode assignment below, because the setter reads views bound by
        // id.
        setContentView(LayoutRes.create_custom_magazine)

        intent.let {
            addToHome = it.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
            navFrom = it.getStringExtra("extra_nav_from")
            rootTopicId = it.getStringExtra(key_root_topic_id)
            title = it.getStringExtra(key_title)
            sectionId = it.getStringExtra("extra_section_id")
        }

        val prefillTitle = intent.getStringExtra(EXTRA_PREFILL_TITLE)
        // true when the extra equals the private key, false for any other value, and null when the
        // extra is absent.
        val prefillMagazineVisibility = intent.getStringExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY)
            ?.let { string -> string == MagazineVisibility.privateMagazine.key }
        val magazineType = intent.getIntExtra(MAGAZINE_TYPE_KEY, 0)

        mode = when {
            magazineType == MagazineType.Magazine.key -> Mode.MagazineMode()
            magazineType == MagazineType.GroupMagazine.key -> Mode.GroupMagazineMode()
            else -> Mode.BoardMode()
        }
        // Without a prefill extra, a group magazine starts private and the other types start
        // public. start() passes public by default, so the toggle is unchecked unless the caller
        // passed null or private.
        privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMagazineMode)

        spaceView.setOnClickListener { onBackRequested() }
        // textChanges emits the current text on subscribe and then each edit. distinctUntilChanged
        // means the colour update and the error reset run only when the title flips between blank
        // and non-blank.
        titleView.textChanges()
            .map { it.isNotBlank() }
            .distinctUntilChanged()
            .doOnNext { b ->
                updateCreateButton(b)
                titleView.error = null
            }
            .subscribe()

        // Set after the subscription so the prefilled title also recolours the button.
        if (prefillTitle != null) titleView.setText(prefillTitle)
        titleView.requestFocus()

        // Group magazines use a different label on the create button
        createButton.setText(if (mode is Mode.GroupMagazineMode) StringRes.group_magazine_create_button else StringRes.create_button_label)
        // The empty check uses isEmpty, so a title of only spaces passes here. Otherwise the
        // action depends on mode: the board form opens sources, the sources page submits, the
        // search page returns to sources, and magazine modes submit directly.
        createButton.setOnClickListener {
            if (titleView.text.toString().isEmpty()) {
                titleView.requestFocus()
                titleView.error = getString(StringRes.title_required_error)
            } else {
                when (mode) {
                    is Mode.BoardMode -> showSources()
                    is Mode.SourcesMode -> createBoard(
                        titleView.text.toString(),
                        descriptionView.text.toString(),
                        remoteIds
                    )

                    is Mode.SectionMode -> resetMode()
                    is Mode.MagazineMode, is Mode.GroupMagazineMode -> galleNex()
                }
            }
        }

        // Start on-screen animation
        contentSheetView.post {
            // Runs in post so heights are measured. The sheet starts below the screen by its own
            // height plus the button height, then slides to 0 over 300 ms. For example, a 600 px
            // sheet with a 120 px button starts 720 px down.
            val sheetTo = contentSheetView
            sheetTo.translationY = sheetTo.height.toFloat() + createButton.height
            sheetTo.animate().translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
            createButton.translationY = createButton.height.toFloat()
            createButton.animate().translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
        }

        // Logged once each time onCreate runs.
        GalleNexNavigator.submitCreateTapEvent(
            sectionId,
            rootTopicId,
            navFrom
        )
    }

    /**
     * Only changes the text colour. The click listener still runs and does its own title check.
     */
    private fun updateCreateButton(enabled: Boolean) {
        createButton.setTextColor(
            getColor(
                this,
                if (enabled) ColorRes.create_button_enabled else ColorRes.create_button_disabled
            )
        )
    }

    /**
     * Adds the sources presenter as page 1. Its sourcesUpdated callback recolours the button and
     * replaces remoteIds with the current sources' ids, and showSearch opens the search panel over
     * it.
     */
    private fun showSources() {
        val sourcesPresenter = BagBoardSources(this, sourcesUpdated = {
            updateCreateButton(it.isNotEmpty())
            remoteIds = it.map { source -> source.remoteId }
        }, showSearch = { presenter -> showSectionPicker(presenter) })
        viewFlipper.apply {
            addView(sourcesPresenter.view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
        }
        // Back from sources removes page 1 and returns straight to a new BoardMode, restoring the
        // default label. remoteIds is not cleared here.
        val listener = BackPressListener {
            viewFlipper.apply {
                inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
                outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
                removeView(sourcesPresenter.view)
            }
            createButton.setText(StringRes.create_button_label)
            updateCreateButton(true)
            mode = Mode.BoardMode()
            true
        }
        // Captures the current BoardMode as lastMode before switching to page 1.
        mode = Mode.SourcesMode(mode, listener)

        createButton.setText(StringRes.board_sources_create_button)
        // Grey until sourcesUpdated reports at least one source.
        updateCreateButton(false)
        hideKeyboard(createButton)
    }

    /**
     * The panel's selection callback adds the picked section to the same presenter, then pops back
     * to sources through resetMode.
     */
    private fun showSectionPicker(sourcesPresenter: BagBoardSources) {
        val searchPanel = SearchPanel(this, null, true) { section: Section ->
            sourcesPresenter.addSource(section)
            resetMode()
        }
        contentView = searchPanel.contentView
        viewFlipper.apply {
            addView(contentView)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
        }
        updateCreateButton(true)
        // The mode passed as lastMode here is the current SourcesMode, so resetMode returns to it.
        mode = Mode.SectionMode(mode, BackPressListener {
            resetMode()
            true
        })
    }

    /**
     * Shared by search selection, the search page's back listener and the create button in
     * SectionMode. It removes the panel if one is shown, then restores lastMode. Modes with a null
     * lastMode leave mode unchanged.
     */
    private fun resetMode() {
        viewFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
            contentView?.let { removeView(it) }
            contentView = null
        }
        mode.lastMode?.also { lastMode -> mode = lastMode }
        // On returning to sources, the colour reflects whether any source ids are held.
        updateCreateButton(remoteIds.isNotEmpty())
    }

    @SuppressLint("CheckResult")
    private fun createBoard(title: String, description: String, remoteIds: List<String>) {
        createButton.showLoading(getString(StringRes.creating_progress))
        subscribeOnIo(
            FlipboardManager.instance.flapClient.client.createBoard(
                title,
                if (description.isBlank()) null else description,
                remoteIds
            )
        )
            .flatMap { response ->
                val magazine = response.results.first() as TocSection
                val myUserId = FlipboardManager.instance.currentUser
                UserManager.bus.post(BoardRequest(myUserId, magazine.remoteid))
                // The home call is mapped back to the original response, so downstream always
                // receives the BoardsResponse whichever branch runs.
                if (addToHome) {
                    SectionPermissions.addSectionToHome(
                        Section(magazine),
                        "board_creation"
                    ).map { response }
                } else {
                    Observable.just(response)
                }
            }.observeOnMainThread()
            .doOnTerminate { createButton.showContent() }.doOnError { e1 ->
                logMagazineSectionEvent("bag_feed", 0, navFrom)
                AlertDialogFragment().apply {
                    setTitleRes(StringRes.creation_error_title)
                    setMessageRes(if (e1 is FlipboardStateException) StringRes.creation_state_error else StringRes.creation_error_message)
                    show(this@CreateCustomMagazineActivity, "error_creating_board")
                }
                e1.printStackTrace()
            }
            .doOnNext { boardsResponse ->
                val magazine = boardsResponse.results[0] as TocSection
                logMagazineSectionEvent("bag_feed", 1, navFrom, magazine)
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra(EXTRA_ADD_TO_HOME, addToHome)
                })
                finish()
            }
            .subscribe(ResultSubscriber<BoardsResponse>())
    }

    @SuppressLint("CheckResult")
    private fun galleNex() {
        // Read once before the request, so the value sent, the logs and the home section all use
        // the same visibility.
        val magazineVisibility = if (privacyToggle.isChecked)
            MagazineVisibility.privateMagazine
        else
            MagazineVisibility.publicMagazine

        createButton.showLoading(getString(StringRes.creating_progress))
        // A blank description is sent as null. A response without a magazine becomes an error, so
        // the error dialog shows.
        subscribeOnIo(
            FlipboardManager.instance.flapClient.client.galleNex(
                titleView.text.toString(),
                descriptionView.text?.nullIfBlank()?.toString(),
                magazineVisibility.key
            )
        ).map { response ->
            response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
        }.flatMap { magazine ->
            val myUserId = FlipboardManager.instance.currentUser
            // The magazine is added to the current user before the optional home step, so that
            // step's failure does not undo it.
            myUserId.also { user -> user.addMagazine(magazine) }
            if (addToHome) {
                SectionPermissions.addSectionToHome(
                    Section(
                        magazine.remoteid!!,
                        "magazine",
                        magazine.title,
                        "flipboard",
                        null,
                        magazine.magazineVisibility == MagazineVisibility.privateMagazine
                    ), "magazine_creation"
                ).map { magazine }
            } else {
                Observable.just(magazine)
            }
        }.observeOnMainThread()
            .doFinally { createButton.showContent() }.doOnError { e ->
                logMagazineVisibility(
                    magazineVisibility,
                    0,
                    navFrom,
                    null
                )
                AlertDialogFragment().apply {
                    setTitleRes(StringRes.creation_error_title)
                    setMessageRes(StringRes.creation_error_message)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                }
                e.printStackTrace()
            }
            .doOnNext { magazine ->
                // If we're creating a group magazine, set the topic
                if (mode is Mode.GroupMagazineMode) {
                    val myUserId = FlipboardManager.instance.currentUser
                    var section = myUserId.findSection(magazine.remoteid)
                    if (section == null) {
                        section = Section(
                            magazine.remoteid!!,
                            magazine.feedType,
                            magazine.title,
                            magazine.service,
                            magazine.imageURL,
                            !magazine.isMagazineVisible
                        )
                    }
                    if (!rootTopicId.isNullOrBlank()) {
                        UserManager.bus.post(
                            SectionTopicRequest(
                                myUserId,
                                section,
                                rootTopicId!!,
                                title
                            )
                        )
                    }
                }
                // Logs success with the description length (null when there is none) and the
                // remote id passed through stripAuthPrefix.
                logMagazineVisibility(
                    magazineVisibility,
                    1,
                    navFrom,
                    magazine.description?.length,
                    ShareHelper.stripAuthPrefix(magazine.remoteid),
                    magazine.title
                )
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra(EXTRA_ADD_TO_HOME, addToHome)
                    // Lets the caller tell a group magazine apart from a plain one.
                    if (mode is Mode.GroupMagazineMode) putExtra("magazine_was_group", true)
                })
                finish()
            }
            .subscribe(ResultSubscriber<Magazine>())
    }

    /**
     * Closes without asking only when the button reports disabled and the description is blank.
     * Otherwise a dialog confirms discarding, and Cancel leaves the screen as it is.
     */
    private fun onBackRequested() {
        if (!createButton.isEnabled && descriptionView.text.isNullOrBlank()) {
            finish()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitleRes(StringRes.discard_changes_title)
            .setMessage(StringRes.discard_changes_message)
            .setPositiveButton(StringRes.discard_changes_confirm) { _, _ ->
                finish()
            }
            .setNegativeButton(StringRes.cancel) { _, _ ->
            }.show()
    }

    /**
     * On the form page the sheet slides down, otherwise the flipper does. The real finish runs
     * only when the slide ends, with the system transition turned off to match the launch.
     */
    override fun finish() {
        // slide out before finishing
        val animateTarget =
            if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        animateTarget.animate().translationY(animateTarget.height.toFloat() + createButton.height)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })

        createButton.animate().translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackRequested()
    }

    /**
     * Resolved lazily by id, so none of these may be read before setContentView.
     */
    private val contentSheetView: View by bindView(IdRes.create_magazine_content_sheet)
    private val spaceView: View by bindView(IdRes.create_magazine_space)
    val titleView: FLEditText by bindView(IdRes.create_magazine_title)
    private val descriptionView: FLEditText by bindView(IdRes.create_magazine_description)
    private val createButton: IconButton by bindView(IdRes.create_magazine_create_button)
    private val privacyTextView: TextView by bindView(IdRes.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by bindView(IdRes.create_magazine_privacy_toggle)
    private val modeTextView: TextView by bindView(IdRes.create_magazine_mode_text)
    private val viewFlipper: ViewFlipper by bindView(IdRes.create_magazine_view_flipper)

    /**
     * Both launchers build identical intents. They differ only in whether the result goes through
     * onActivityResult or through the given listener.
     */
    companion object Launcher {
        private const val MAGAZINE_TYPE_KEY = "magazine_type"
        private const val EXTRA_ADD_TO_HOME = "add_to_home"
        private const val key_root_topic_id = "rootTopicId"
        private const val key_title = "title"
        private const val EXTRA_PREFILL_TITLE = "extra_prefill_title"
        private const val EXTRA_PREFILL_MAGAZINE_VISIBILITY = "extra_prefill_magazine_visibility"

        fun start(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
        ) {
            Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra(MAGAZINE_TYPE_KEY, type.key)
                putExtra(EXTRA_ADD_TO_HOME, addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra(key_root_topic_id, rootTopicId)
                putExtra(key_title, title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra(EXTRA_PREFILL_TITLE, prefillTitle) }
                prefillVisibility?.let { putExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY, prefillVisibility.key) }
            }.also { activity.startActivityForResult(it, requestCode) }
                .let { activity.overridePendingTransition(0, 0) } // disable standard animation, using custom one defined in this class
        }

        fun startWithCallback(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            callback: ActivityResultListener? = null,
        ) {
            Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra(MAGAZINE_TYPE_KEY, type.key)
                putExtra(EXTRA_ADD_TO_HOME, addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra(key_root_topic_id, rootTopicId)
                putExtra(key_title, title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra(EXTRA_PREFILL_TITLE, prefillTitle) }
                prefillVisibility?.let { putExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY, prefillVisibility.key) }
            }.also { activity.startActivityForResultWithListener(it, requestCode, callback) }
                .let { activity.overridePendingTransition(0, 0) } // disable standard animation, using custom one defined in this class
        }
    }
}
