/*
 * Collects an issue report from a form and files it through the app's Jira client, then uploads
 * diagnostics to the new issue. start packs the current section id, the page's items as
 * pretty-printed JSON, a single item's source URL and a screenshot URI into the intent. onCreate
 * wires the form: a debounced reporter search, an area dropdown that decides which issue types are
 * offered, required-field error clearing and a screenshot preview. The selections live in mutable
 * fields that validateForm checks before buildIssue reads them. submitIssue creates the issue,
 * then attaches diagnostics by its key, showing a progress dialog followed by a success or error
 * dialog.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import app.R
import diagnostics.GlobalHeaders
import app.util.copyToClipboard
import app.util.getDrawableCompat
import app.util.hideKeyboard
import app.util.localeCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.util.toJsonRequestBody
import flipboard.activities.FlipboardActivity
import flipboard.gui.bind
import flipboard.gui.bindString
import flipboard.io.SectionPermissions
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs
import kj.ImageLoader
import app.feed.Logger
import app.feed.bindToActivity as bindToLifecycle
import app.feed.bindToView
import app.feed.setTitleRes
import app.feed.setUppercaseTitle
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import json.JsonMapper
import json.fromJson
import json.toPrettyJson
import observers.CompletableObserverAdapter
import rx.ResultSubscriber as ObserverAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The views are bound lazily by id, so they can only be used after setContentView in onCreate; the
 * reporter, area and type selections live in fields rather than in the views' text.
 */
class ReportIssueActivity : FlipboardActivity() {

    companion object {

        /**
         * Intent extra keys are shared by start and by this activity's reads of its own intent;
         * the items extra carries a JSON string, not parcelables.
         */
        private const val EXTRA_CURRENT_SECTION_ID = "extra_current_section_id"
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"
        /**
         * Holds the last reporter picked by hand, stored as JSON in global shared preferences;
         * onCreate preselects it, and closing the reporter chip deletes it.
         */
        private const val PREF_KEY_PREVIOUS_SELECTED_REPORTER = "pref_key_previous_selected_reporter"

        @JvmStatic
        fun start(context: Context, section: Section?, items: List<FeedItem>?, screenshotUri: Uri?) {
            val intent = Intent(context, ReportIssueActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_SECTION_ID, section?.remoteId)
            intent.putExtra(EXTRA_ITEMS_ON_PAGE, items?.toPrettyJson())
            intent.putExtra(EXTRA_SOURCE_URL, items?.singleOrNull()?.sourceURL)
            intent.putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
            // If the launch is rejected as too large, it is retried once with the items extra
            // removed; an exception from that second launch is not caught and reaches the caller.
            try {
                context.startActivity(intent)
            } catch (_: TransactionTooLargeException) {
                // Retry without the serialized items when the intent is too large
                intent.removeExtra(EXTRA_ITEMS_ON_PAGE)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Each reporter widget has a role: the auto-complete input takes text, its layout shows errors
     * and the end icon, and the chip container shows the chosen reporter.
     */
    private val reporterTextInputLayout by bind<TextInputLayout>(R.id.report_issue_reporter_layout)
    private val reporterAutoCompleteTextView by bind<AutoCompleteTextView>(R.id.report_issue_reporter)
    private val reporterChipGroup by bind<ViewGroup>(R.id.report_issue_reporter_chips)
    private val areaTextInputLayout by bind<TextInputLayout>(R.id.report_issue_area_layout)
    private val areaAutoCompleteTextView by bind<AutoCompleteTextView>(R.id.report_issue_area)
    private val issueTypeAutoCompleteTextView by bind<AutoCompleteTextView>(R.id.report_issue_type)
    private val summaryTextInputLayout by bind<TextInputLayout>(R.id.report_issue_summary_layout)
    private val summaryTextView by bind<TextView>(R.id.report_issue_summary)
    private val descriptionTextInputLayout by bind<TextInputLayout>(R.id.report_issue_description_layout)
    private val descriptionTextView by bind<TextView>(R.id.report_issue_description)
    private val screenshotImageView by bind<ImageView>(R.id.report_issue_screenshot)
    private val backButton by bind<View>(R.id.report_issue_back)
    private val sendButton by bind<View>(R.id.report_issue_send)

    /**
     * The same required-field message is set on every input layout that validateForm finds
     * invalid.
     */
    private val errorMessage by bindString(R.string.report_issue_required)

    /**
     * Filled in onCreate from the section id extra and may be null; when it is, the partner and
     * feed lines and the section metadata are left out of the report.
     */
    private var currentSection: Section? = null
    /**
     * Must be non-null to send; selectReporter sets it and the chip's close icon clears it.
     */
    private var selectedReporter: User? = null
    /**
     * Set only by an area pick; its project id also decides which issue types updateIssueTypes
     * offers.
     */
    private var selectedProject: Project? = null
    private var screenshotUri: Uri? = null
    /**
     * Starts as BUG and is reset to BUG whenever the current project's type list does not contain
     * it.
     */
    private var selectedIssueType: IssueType = IssueType.BUG

    /**
     * The body is empty, so calling this on the report screen does nothing.
     */
    override fun captureScreenshotAndReport(section: Section?, items: List<FeedItem>?) {
    }

    override fun getScreenName(): String = "report_issue"

    /**
     * Back always asks first, and only the discard button finishes the activity; the dialog cannot
     * be cancelled, so the form stays unless discard is chosen.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this)
            .setTitleRes(R.string.report_issue_discard_title)
            .setMessage(R.string.report_issue_discard_message)
            .setPositiveButton(R.string.report_issue_discard) { _, _ -> finish() }
            .setNegativeButton(R.string.report_issue_keep_editing, null)
            .setCancelable(false)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swipeBackEnabled = false
        // Must run before buildIssue or submitIssue read currentSection.
        currentSection = FlipboardManager.instance.currentUser.findSection(intent.getStringExtra(EXTRA_CURRENT_SECTION_ID))
        setContentView(R.layout.report_issue)

        backButton.setOnClickListener(::onBackClicked)

        // Text changes are debounced by 500 ms, and switchMap drops any search still running, so
        // only results for the latest text reach showUserSuggestions; for example, typing "jo"
        // then "joh" within half a second sends one search, for "joh". The subscription is tied to
        // the activity's lifecycle.
        reporterAutoCompleteTextView.textChanges()
            .debounce(500L, TimeUnit.MILLISECONDS)
            .switchMap(::searchUsers)
            .observeOnMainThread()
            .doOnNext(::showUserSuggestions)
            .bindToLifecycle(this)
            .subscribe(ObserverAdapter())

        // If there was a previous reporter used, select it by default.
        val previousReporter = globalSharedPrefs
            .getString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, null)
            .fromJson<User>()
        // silent leaves the preference as it is, since it already holds this reporter.
        previousReporter?.let { selectReporter(it, silent = true) }

        // The dropdown lists every Project by display name in enum order, which lets
        // onProjectSelected index Project.values() by position; TYPE_NULL blocks typing, so the
        // field only takes picks.
        areaAutoCompleteTextView.apply {
            setAdapter(Project.values().map { it.displayName }.let {
                ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, it)
            })
            setOnItemClickListener(::onProjectSelected)
            inputType = InputType.TYPE_NULL
            setOnFocusChangeListener { _, hasFocus ->
                onAreaFocusChanged(this, null, hasFocus)
            }
        }

        issueTypeAutoCompleteTextView.apply {
            inputType = InputType.TYPE_NULL
            setOnFocusChangeListener { _, hasFocus -> onIssueTypeFocusChanged(this, null, hasFocus) }
        }
        // Runs once at start with no project chosen, which offers BUG and TASK and shows BUG.
        updateIssueTypes()

        // Both watchers clear their field's required error on any edit, so an error left by a
        // failed send goes away once the user types.
        summaryTextView.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable) {
                summaryTextInputLayout.error = null
            }
        })
        descriptionTextView.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable) {
                descriptionTextInputLayout.error = null
            }
        })

        // The screenshot from the intent is shown in the preview and kept for upload; with no
        // screenshot the report is sent without one.
        intent.getParcelableExtra<Uri>(EXTRA_SCREENSHOT_URI)?.let { uri ->
            screenshotUri = uri
            screenshotImageView.setImageURI(uri)
        }

        sendButton.setOnClickListener(::onSendClicked)
    }

    /**
     * Blank text returns an empty list without a network call, which clears the dropdown; a failed
     * search also becomes an empty list, so the text stream keeps running instead of ending on the
     * error.
     */
    private fun searchUsers(newText: CharSequence): Observable<List<User>> {
        return if (newText.isBlank()) {
            Observable.just(emptyList())
        } else {
            FlipboardManager.instance.jiraClient.client
                .searchUsers(newText.toString())
                .onErrorReturn(::emptyUsersOnError)
        }
    }

    private fun emptyUsersOnError(t: Throwable): List<User> {
        return emptyList()
    }

    /**
     * Each non-empty result list replaces both the adapter and the click listener, and the
     * listener captures that same list, so a clicked position maps to the user who was shown
     * there.
     */
    private fun showUserSuggestions(users: List<User>) {
        reporterAutoCompleteTextView.apply {
            if (users.isEmpty()) {
                // The cast gives the null a type for setAdapter's generic parameter; with no
                // suggestions the dropdown end icon is removed as well.
                setAdapter(null as ArrayAdapter<String>?)
                reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
            } else {
                setAdapter(users.map { it.displayName }.let {
                    ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, it)
                })
                setOnItemClickListener { _, _, position, _ ->
                    selectReporter(users[position])
                }
                showDropDown()
                reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
            }
        }
    }

    /**
     * Records the reporter and saves it as JSON unless silent. It then makes the input unfocusable
     * and replaces any existing chip with one for this reporter, so at most one chip is shown.
     */
    private fun selectReporter(reporter: User, silent: Boolean = false) {
        selectedReporter = reporter
        if (!silent) {
            globalSharedPrefs.edit()
                .putString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, JsonMapper.toJson(reporter))
                .apply()
        }

        reporterTextInputLayout.error = null
        reporterTextInputLayout.hideKeyboard()
        reporterAutoCompleteTextView.apply {
            isFocusable = false
            setText(" ")
        }

        val chip = Chip(this).apply {
            // Uses the "48x48" avatar entry; a missing or blank URL falls back to the placeholder,
            // otherwise the image is loaded at 48 by 48, set as the chip icon on the main thread,
            // and the request is bound to the chip view.
            val picUrl = reporter.avatarUrls["48x48"]
            if (picUrl.isNullOrBlank()) {
                chipIcon = this@ReportIssueActivity.getDrawableCompat(R.drawable.avatar_placeholder)
            } else {
                ImageLoader.with(this@ReportIssueActivity)
                    .load(picUrl)
                    .centerCrop()
                    .override(48, 48)
                    .observeOnMainThread()
                    .doOnNext {
                        chipIcon = BitmapDrawable(resources, it)
                    }
                    .bindToView(this)
                    .subscribe(ObserverAdapter())
            }
            text = reporter.displayName
            isCloseIconVisible = true
            // Closing the chip undoes the selection: the field and the saved preference are
            // cleared, the chip is removed and the input is emptied. Setting
            // focusable-in-touch-mode to true also makes the view focusable again, and the emptied
            // text yields an empty suggestion list.
            setOnCloseIconClickListener {
                selectedReporter = null
                globalSharedPrefs.edit()
                    .remove(PREF_KEY_PREVIOUS_SELECTED_REPORTER)
                    .apply()
                reporterChipGroup.removeView(this)
                reporterAutoCompleteTextView.run {
                    isFocusableInTouchMode = true
                    setText(null)
                }
            }
        }
        reporterChipGroup.run {
            removeAllViews()
            addView(chip)
        }
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    /**
     * The view parameter is unused and always passed as null; on focus the keyboard is hidden
     * because the field takes no typing.
     */
    private fun onAreaFocusChanged(v: AutoCompleteTextView, view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            v.hideKeyboard()
        }
    }

    /**
     * Position i indexes Project.values() directly, which relies on the adapter listing the enum
     * in the same order; the issue types are then rebuilt for the new project.
     */
    private fun onProjectSelected(adapterView: AdapterView<*>, v: View, i: Int, l: Long) {
        areaTextInputLayout.error = null
        selectedProject = Project.values()[i]
        updateIssueTypes()
    }

    private fun onIssueTypeFocusChanged(v: AutoCompleteTextView, view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            v.hideKeyboard()
        }
    }

    /**
     * Only the project whose id matches this fixed value gets FEATURE as a third option; any other
     * project, or none, gets BUG and TASK. For example, with FEATURE chosen, switching to another
     * project resets the type to BUG and shows its display name.
     */
    private fun updateIssueTypes() {
        val issueTypes = if (selectedProject?.projectId == "13570") {
            listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
        } else {
            listOf(IssueType.BUG, IssueType.TASK)
        }
        if (!issueTypes.contains(selectedIssueType)) {
            selectedIssueType = IssueType.BUG
        }
        issueTypeAutoCompleteTextView.apply {
            setText(selectedIssueType.displayName)
            setAdapter(issueTypes.map { it.displayName }.let {
                ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, it)
            })
            // The listener captures this call's list, so a position picks from the types that are
            // actually offered.
            setOnItemClickListener { adapterView, v, i, l ->
                selectedIssueType = issueTypes[i]
            }
        }
    }

    /**
     * Builds and sends only when every required field passes.
     */
    private fun onSendClicked(v: View) {
        if (validateForm()) {
            submitIssue(buildIssue())
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all missing fields are
     * marked at once.
     */
    private fun validateForm(): Boolean {
        var isFormValid = true
        if (selectedReporter == null) {
            reporterTextInputLayout.error = errorMessage
            isFormValid = false
        }
        if (selectedProject == null) {
            areaTextInputLayout.error = errorMessage
            isFormValid = false
        }
        // Whitespace-only text counts as empty.
        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = errorMessage
            isFormValid = false
        }
        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = errorMessage
            isFormValid = false
        }
        return isFormValid
    }

    /**
     * Reached only after validateForm passes, so both checkNotNull calls hold; calling it without
     * that check would throw IllegalStateException on a missing reporter or project.
     */
    private fun buildIssue(): Issue {
        val reporter = checkNotNull(selectedReporter)
        val project = checkNotNull(selectedProject)
        val issueType = selectedIssueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra(ReportIssueActivity.EXTRA_SOURCE_URL)

        val flipboardManager = FlipboardManager.instance

        // The description is followed by a blank line, then one tagged line per detail. Null
        // entries for a missing source URL, partner id or feed id are filtered out before the
        // lines are joined with newlines; for example, with no section and no source URL, the text
        // ends at the Locale line.
        val reportDetails = arrayOf(
            descriptionTextView.text.toString() + "\n\n",
            "[UID]: ${flipboardManager.currentUser.uid}",
            "[Device Type]: Android,${if (flipboardManager.isTablet) "tablet" else "phone"}," +
                    flipboardManager.deviceCategory,
            "[OS Version]: ${flipboardManager.osVersion}",
            "[App Version]: ${flipboardManager.appVersion}",
            "[Device Details]: ${flipboardManager.deviceBrand},${flipboardManager.deviceModel}",
            "[Locale]: ${resources.configuration.localeCompat}",
            sourceUrl?.let { "[Source URL]: $it" },
            currentSection?.partnerId2?.let { "[Partner ID]: $it" },
            currentSection?.remoteId?.let { "[Feed ID]: $it" }
        ).filterNotNull().joinToString("\n")

        // Components are sent only when the project has a component id, and labels only for
        // CLIENT, either "briefing" or "core".
        return Issue(
            IssueFields(
                project = Field(project.projectId),
                components = project.componentId?.let { listOf(Field(it)) },
                labels = when (project) {
                    Project.CLIENT -> listOf(
                        if (flipboardManager.isBriefing) "briefing" else "core"
                    )
                    else -> null
                },
                issueType = Field(issueType.id),
                reporter = Field(reporter.accountId),
                summary = summary,
                description = reportDetails
            )
        )
    }

    /**
     * Creates the issue, then uploads diagnostics to it by its key in the same chain. The chain
     * completes only when both steps succeed, and a failure in either one shows the error dialog,
     * even if the issue was already created. jiraKey is captured in the first step for the success
     * dialog.
     */
    private fun submitIssue(issue: Issue) {
        var jiraKey: String? = null
        FlipboardManager.instance.jiraClient.client
            .createIssue(issue)
            .subscribeOnIo()
            .flatMapCompletable { response ->
                jiraKey = response.key
                // Attach diagnostics to the newly created issue
                RequestLogEntry.requestLog().takeLast(200).let { requestLog ->
                    FlipboardManager.instance.run {
                        // Only the last 200 request-log entries are sent, both in full and
                        // filtered to ad API requests. toFile accepts only file-scheme URIs and
                        // throws otherwise; inside flatMapCompletable, that exception becomes a
                        // stream error and is handled by doOnError.
                        jiraClient.client.buildIssue(
                            issueKey = response.key,
                            session = currentUser.toPrettyJson()?.toJsonRequestBody(),
                            sectionMeta = currentSection?.let {
                                // Section metadata is sent only when currentSection is non-null;
                                // otherwise the part is null.
                                mapOf(
                                    "inUserToc" to it.hasItems(),
                                    "loading" to it.isLoading,
                                    "EOF" to it.hasNoMore(),
                                    "actionRefresh" to it.isRefreshRequested,
                                    "toc_data" to it.tocData,
                                    "meta" to it.meta,
                                    "sidebar" to it.cachedSidebarGroups(),
                                    "items" to it.items
                                ).toPrettyJson()?.toJsonRequestBody()
                            },
                            stringifiedItemsOnPage = intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toJsonRequestBody(),
                            serverSelectedItems = account.userState?.toPrettyJson()?.toJsonRequestBody(),
                            preferences = globalSharedPrefs.all.toPrettyJson()?.toJsonRequestBody(),
                            flipboardSettings = globalUserSharedPrefs.all.toPrettyJson()?.toJsonRequestBody(),
                            sectionProperties = SectionPermissions.all().toPrettyJson()?.toJsonRequestBody(),
                            requestLog = requestLog.toPrettyJson()?.toJsonRequestBody(),
                            adApiRequestLog = requestLog
                                .filter { RequestLogEntry.isAdApiRequest(it.url) }
                                .toPrettyJson()
                                ?.toJsonRequestBody(),
                            screenshot = screenshotUri
                                ?.toFile()
                                ?.asRequestBody("image/*".toMediaType()),
                            logcat = GlobalHeaders.get()
                                .toRequestBody("text/plain".toMediaType()),
                            network = mapOf(
                                "connected" to networkManager.isConnected,
                                "wifi" to networkManager.isWifi,
                                "paused" to networkManager.isPaused,
                                "network_type" to networkManager.networkType,
                                "is_metered" to networkManager.isMetered,
                                "reduce_data_use_setting" to networkManager.reduceDataUseSetting,
                                "available" to networkManager.isAvailable
                            ).toPrettyJson()?.toJsonRequestBody(),
                            groupedProtectionSettings = FlipboardSettings.config
                                .toPrettyJson()
                                ?.toJsonRequestBody(),
                            serverDebugLog = Logger.readLogcat()?.toJsonRequestBody()
                        )
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The progress dialog appears at subscribe time, and doFinally dismisses it after
                // completion or error.
                createProgressBuilder()
                    .setMessage(R.string.report_issue_sending)
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .show()
            }
            .doOnComplete {
                // jiraKey was set in the create step, before this completion runs.
                val jiraUrl = "https://issues.example/browse/$jiraKey"
                // Any dismissal, including OK, finishes the activity; the two item rows copy the
                // link or open it in a viewer.
                MaterialAlertDialogBuilder(this)
                    .setUppercaseTitle("Success! Issue filed as $jiraKey")
                    .setItems(arrayOf<CharSequence>("Copy link", "View Jira"), null)
                    .setPositiveButton(R.string.ok_button, null)
                    .setOnDismissListener { finish() }
                    .setCancelable(false)
                    .show()
                    .listView
                    .setOnItemClickListener { _, _, position, _ ->
                        when (position) {
                            0 -> {
                                copyToClipboard(jiraUrl)
                                toastHelper.showToast("Jira link copied to clipboard!")
                            }
                            1 -> startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(jiraUrl)
                                )
                            )
                        }
                    }
            }
            .doOnError {
                // On error the activity stays open with the form filled in, so send can be tapped
                // again.
                MaterialAlertDialogBuilder(this@ReportIssueActivity)
                    .setTitleRes(R.string.report_issue_error)
                    .setPositiveButton(R.string.report_issue_error_ok, null)
                    .setCancelable(false)
                    .show()
            }
            .doFinally {
                dismissProgressDialog()
            }
            .subscribe(CompletableObserverAdapter())
    }
}
