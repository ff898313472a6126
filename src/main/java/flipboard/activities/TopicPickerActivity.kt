/*
 * Runs the first-launch topic picker: it fetches editorial topics, shows them as rows of
 * selectable tag chips and lets the user go on once at least three are selected. In onStart,
 * loadTopics fetches topics off the main thread, and onTopicsLoaded puts any pre-selected topic
 * from BranchRepository first before the adapter draws rows through TopicRowBuilder. Chip clicks
 * write to the view model's selectedTopics map (keyed by remoteid), which also drives the continue
 * button and the exit usage event. Continue saves the selection into FirstLaunchManager.topics and
 * then opens either RecommendedFollowActivity or LaunchActivity; the login button leaves through
 * login instead.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.recordExceptionWithDefaults
import app.onboarding.FirstLaunchManager
import app.onboarding.LoginResult
import app.R
import rx.ResultSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import flipboard.gui.DialogHelper
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings.bindLazyColor
import flipboard.gui.ViewBindings.bindView
import flipboard.gui.board.TopicRowBuilder
import flipboard.gui.board.TopicRowView
import flipboard.gui.section.FeedItemUtils
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

open class TopicPickerActivity : TopicPickerHiltActivity() {
    /**
     * Holds the picker's selection state, obtained through ViewModelProvider so it lives in the
     * activity's ViewModelStore rather than in views that get recycled.
     */
    class TopicPickerViewModel(private val branchRepository: BranchRepository) : StateViewModel() {
        /**
         * Keyed by remoteid, so selecting the same topic twice replaces the entry instead of
         * adding a second one; all topics with a null remoteid share one key.
         */
        val selectedTopics = HashMap<String?, TopicInfo>()
        /**
         * Filled in bindRow each time a topic is bound; being a set, rebinding while scrolling
         * does not count a topic twice, and its size is reported as number_items.
         */
        val shownTopicIds = HashSet<String?>()

        fun getBranchProperties(context: Context): BranchProperties? {
            return branchRepository.getCachedProperties(context)
        }

        val isBranchFirstLaunch: Boolean
            get() = branchRepository.isInitialized()

        /**
         * Returns null when no properties are cached; otherwise it builds a topic already marked
         * selected so it shows highlighted and counts toward the three needed.
         */
        fun buildBranchTopic(context: Context): TopicInfo? {
            val branchProperties = getBranchProperties(context)
            if (branchProperties != null) {
                return TopicInfo().apply {
                    remoteid = branchProperties.remoteId
                    title = branchProperties.sectionTitle
                    isSelected = true
                }
            }
            return null
        }
    }

    private val firstLaunchNavFrom = "firstlaunch"
    private val loginButton by bindView<View>(this, R.id.btn_login)
    private val continueButton by bindView<IconButton>(this, R.id.button_continue)
    private val legalInfoTextView by bindView<TextView>(this, R.id.legal_text)
    private val retryButton by bindView<View>(this, R.id.btn_retry)
    private val toolbarColor = bindLazyColor(this, R.color.guideColor)
    private val enabledTintColor: Int by bindLazyColor(this, R.color.white)
    private val disabledTintColor: Int by bindLazyColor(this, R.color.black_20percent)
    private val viewModelLazy =
        lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }
    protected val topicPickerViewModel: TopicPickerViewModel by viewModelLazy
    /**
     * Lazy, so the category is worked out once, at the enter event in onCreate, and the exit event
     * reuses that same category.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (topicPickerViewModel.isBranchFirstLaunch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }
    /**
     * The chip's tag is the TopicInfo set in bindRow; both the view flag and the map are updated
     * so that a later rebind restores the highlight through containsKey.
     */
    private val topicClickListener = View.OnClickListener { v ->

        val topicInfo = v.tag as TopicInfo
        if (v.isSelected) {
            v.isSelected = false
            topicPickerViewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            v.isSelected = true
            topicPickerViewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        updateContinueButton()
    }
    private lateinit var topicPickerAdapter: TopicPickerAdapter

    override fun createActivityState(): TopicPickerViewModel {
        return topicPickerViewModel
    }

    override fun getScreenName(): String {
        return "topic_picker"
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so Back from the launch screen does not
     * return to the picker; new_user is true only when the user did not arrive through login.
     */
    protected open fun navigateToLaunch(fromLogin: Boolean) {
        recordFirstLaunch(fromLogin)
        val intent = LaunchActivity.launcher.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("new_user", !fromLogin)
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    /**
     * Overridable; the same value goes to login, the launch intent, the legal text and every usage
     * event.
     */
    protected open val navFrom: String
        get() = firstLaunchNavFrom

    /**
     * A null editorialResults becomes an empty list, which onTopicsLoaded then rejects by
     * throwing, sending it down the error path.
     */
    protected open fun loadEditorialTopics() =
        FlipboardManager.instance.flapClient.client.recommendedBoards
            .subscribeOnIo()
            .observeOnMainThread()
            .map { result: RecommendedBoards -> result.editorialResults.orEmpty() }

    /**
     * A cached Branch section id sends the user to recommended follows; otherwise they go straight
     * to launch as a new user.
     */
    protected open fun openNextScreen() {
        FirstLaunchManager.topics = topicPickerViewModel.selectedTopics.values.toList()
        val branchProperties =
            topicPickerViewModel.getBranchProperties(this)
        if (branchProperties?.userFromSectionId != null) {
            RecommendedFollowActivity.launcher.start(this)
        } else {
            navigateToLaunch(false)
        }
    }

    protected fun recordFirstLaunch(fromLogin: Boolean) {
        FirstLaunchManager.completeOnboarding(fromLogin, navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting login here does not stop the rest of onCreate, so the picker is still built
        // underneath.
        if (FirstLaunchManager.hasPendingAccountDetails()) {
            FirstLaunchManager.launchLogin(this, navFrom)
        }
        isBottomSheetEnabled = false
        setContentView(R.layout.topic_picker_layout)
        topicPickerAdapter = TopicPickerAdapter()
        val currentTopicRecyclerView = findViewById<RecyclerView>(R.id.topics_picker_recycler_view)
        currentTopicRecyclerView.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        currentTopicRecyclerView.adapter = topicPickerAdapter
        // Called before any topics load so the button starts disabled and asks for three topics.
        updateContinueButton()
        continueButton.setOnClickListener {
            onContinueClicked()
        }
        // The exit event is sent as signed-in before login even begins, whatever the login result;
        // only a completed sign-up or login continues to launch.
        loginButton.setOnClickListener { v: View? ->
            submitExitEvent(true)
            val onLoginDoneCallback = { result: LoginResult ->
                if (result.isSignUpOrLoginCompleted) {
                    navigateToLaunch(true)
                }
            }
            AccountLoginActivity
                .startLogin(
                    this,
                    navFrom, null, true, true, false, false, false,
                    24242, onLoginDoneCallback
                )
        }
        FeedItemUtils.setLegalText(legalInfoTextView, navFrom)
        val enterEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            eventCategory
        )
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        enterEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        enterEvent.submit()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the screen fetches the topics again and shows
        // loading rows first.
        loadTopics(topicPickerAdapter, false)
    }

    /**
     * The retry flag only changes the message of the exception that gets recorded.
     */
    private fun loadTopics(
        adapter: TopicPickerAdapter,
        retry: Boolean
    ) {
        retryButton.visibility = View.GONE
        adapter.showLoadingRows()
        // In RxJava 1 an exception thrown inside doOnNext is routed to onError, so an empty result
        // from onTopicsLoaded lands in the doOnError block below.
        loadEditorialTopics()
            .observeOnMainThread()
            .doOnNext { results -> onTopicsLoaded(adapter, results) }
            .doOnError {
                adapter.hideAllRows()
                DialogHelper.showError(this, getString(R.string.topic_picker_error_msg))
                recordExceptionWithDefaults(
                    IllegalStateException(
                        if (retry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker",
                        it
                    )
                )
                // Each failure sets up the retry listener again; the retry calls loadTopics, which
                // hides this button before loading.
                retryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        loadTopics(adapter, true)
                    }
                }
            }
            .subscribe(ResultSubscriber())
    }

    /**
     * Example: results [A, B, C] and a Branch topic with B's remoteid give [B, A, C], with B
     * already in selectedTopics.
     */
    private fun onTopicsLoaded(adapter: TopicPickerAdapter, result: List<TopicInfo>?) {
        if (result.isNullOrEmpty()) {
            throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
        }
        val topicList: MutableList<TopicInfo> = result.toMutableList()
        val branchTopic = topicPickerViewModel.buildBranchTopic(this)
        if (branchTopic != null) {
            topicPickerViewModel.selectedTopics[branchTopic.remoteid] = branchTopic
            // Drops the feed's own copy so the Branch topic appears only once, at the top.
            topicList.removeIf {
                return@removeIf it.remoteid == branchTopic.remoteid
            }
            topicList.add(0, branchTopic)
        }
        adapter.updateTopics(topicList)
        adapter.showTopicsList()
    }

    private fun onContinueClicked() {
        submitExitEvent(false)
        openNextScreen()
    }

    /**
     * Thresholds: 0 selected shows the support text with 3, 1 selected shows the plural text with
     * 2 (3 − 1), and 3 or more enables the button with the normal label.
     */
    private fun updateContinueButton() {
        if (topicPickerViewModel.selectedTopics.size < 3) {
            // Update button text
            val string: String
            if (topicPickerViewModel.selectedTopics.size == 0) {
                string = getString(R.string.topic_picker_continue_support_text, 3)
                continueButton.setText(string)
            } else {
                string = getString(
                    R.string.topic_picker_continue_support_plural_text,
                    3 - topicPickerViewModel.selectedTopics.size
                )
                continueButton.setText(string)
            }

            // Update button looks
            continueButton.setBackgroundTintColor(disabledTintColor)
            continueButton.isEnabled = false
        } else {
            // Update button text
            continueButton.setText(R.string.continue_button_text)
            continueButton.isEnabled = true

            // Update button looks
            continueButton.setBackgroundTintColor(enabledTintColor)
        }
    }

    /**
     * tap_count is the current selection size, not the number of taps, and success is always 1.
     */
    private fun submitExitEvent(signedIn: Boolean) {
        val exitEvent = UsageEvent.create(
            UsageEvent.EventAction.exit, eventCategory
        )
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        exitEvent.set(
            UsageEvent.CommonEventData.method,
            if (signedIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
        )
        exitEvent.set(UsageEvent.CommonEventData.number_items, topicPickerViewModel.shownTopicIds.size)
        exitEvent.set(UsageEvent.CommonEventData.tap_count, topicPickerViewModel.selectedTopics.size)
        exitEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        exitEvent.set(UsageEvent.CommonEventData.success, 1)
        exitEvent.submit()
    }

    companion object {
        /**
         * Starts the picker with a plain intent and no extras.
         */
        fun startTopicPicker(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }

    private inner class TopicPickerAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Built with 4 per row, the same count passed to TopicRowHolder as maxTopicsPerRow, so
         * every row has enough chip slots.
         */
        private val topicList =
            TopicRowBuilder(this@TopicPickerActivity, 4)

        override fun getItemCount(): Int {
            return topicList.items.size
        }

        override fun getItemViewType(position: Int): Int {
            return topicList.items[position].type
        }

        /**
         * Only adds data without notifying; callers follow with showTopicsList, which does notify.
         */
        fun updateTopics(mainListTopics: List<TopicInfo>) {
            topicList.addTopics(mainListTopics)
        }

        fun hideAllRows() {
            topicList.displayState = TopicRowBuilder.DisplayState.HIDE_ALL
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Placeholder holders have nothing to bind.
            if (holder is TopicRowHolder) {
                holder.bindRow(topicList.items[position] as TopicRowBuilder.Item.TopicRow)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Item type 1 gets a placeholder view; every other type gets a topic row.
            return if (viewType == 1) PlaceholderHolder(parent) else TopicRowHolder(4)
        }

        fun showLoadingRows() {
            topicList.displayState = TopicRowBuilder.DisplayState.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            topicList.displayState = TopicRowBuilder.DisplayState.TOPICS_LIST
            notifyDataSetChanged()
        }
    }

    private inner class TopicRowHolder(maxTopicsPerRow: Int) :
        RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val topicTagViews : List<TopicTagView> = (itemView as TopicRowView).topicTagViews

        /**
         * Listeners are attached once per holder; because the shared listener reads the tag,
         * recycled holders need no new listener.
         */
        init {
            for (topicTagView: TopicTagView in topicTagViews) {
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.touchScalingEnabled = true
            }
        }

        fun bindRow(topicRow: TopicRowBuilder.Item.TopicRow) {
            val topics = topicRow.topics
            for ((i, topicTagView: TopicTagView) in this.topicTagViews.withIndex()) {
                // Unused slots lose their text and are hidden so a recycled row does not keep
                // showing topics from its previous binding.
                if (i < topics.size) {
                    val topicInfo = topics[i]
                    topicPickerViewModel.shownTopicIds.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    topicTagView.isSelected = topicPickerViewModel.selectedTopics.containsKey(topicInfo.remoteid)
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inflates a fixed layout used for loading placeholder rows; it binds no data.
     */
    private class PlaceholderHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_grid_banner_layout, parent, false)
        )
}
