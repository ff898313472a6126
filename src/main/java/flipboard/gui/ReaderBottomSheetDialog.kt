/*
 * Shows a reader HTML page in a WebView inside a bottom sheet, with a toolbar that offers close,
 * flip and share. newInstance packs the inputs into fragment arguments, onCreate reads them back
 * and resolves the section and item from the current user, onCreateDialog inflates the sheet and
 * wires the toolbar and WebView, and onStart pins the sheet fully expanded. The framework's call
 * order matters: setupToolbar reads fields set in onCreate, and onStart reads the behavior
 * captured in onCreateDialog. Each overridden lifecycle callback except onCreateDialog pushes a
 * matching event into a subject that lifecycleEvents exposes.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.viewModels
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import events.FragmentLifecycleEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import lifecycle.FragmentLifecycleSource
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.isInDarkTheme

/**
 * A bottom sheet dialog fragment showing the Reader view of an item.
 */
class ReaderBottomSheetDialog : BottomSheetDialogFragment(), FragmentLifecycleSource {

    companion object {
        /**
         * The string keys written here are the same ones onCreate and setupWebView read, so a
         * renamed key must change in both places.
         */
        @JvmStatic
        fun newInstance(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchedFromInsideFlipboard: Boolean,
            partnerId: String?
        ): ReaderBottomSheetDialog {
            return ReaderBottomSheetDialog().apply {
                val bundle = Bundle().apply {
                    putParcelable("reader_document", readerDocument)
                    putString("reader_html", readerHtmlFile)
                    putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                    putString("argument_partner_id", partnerId)
                    putString("argument_item_id", itemId)
                    putString("argument_section_id", sectionId)
                }
                arguments = bundle
            }
        }
    }

    /**
     * A BehaviorSubject replays the most recent event, so a subscriber that joins late still
     * learns the current lifecycle stage.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentLifecycleEvent>()

    private val feedActionsViewModel: FeedActionsViewModel by viewModels()

    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null
    /**
     * Set only inside onCreate's arguments block, so this fragment needs arguments (as newInstance
     * supplies) before setupToolbar reads item and section.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Assigned in onCreateDialog and used in onStart to force and keep the expanded state.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * hide() exposes the subject as a plain Observable, so callers can subscribe but cannot emit
     * events.
     */
    override fun lifecycleEvents(): Observable<FragmentLifecycleEvent> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentLifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE)

        // The current field values serve as defaults, so a missing key leaves
        // launchedFromInsideFlipboard false and partnerId null.
        arguments?.let {
            launchedFromInsideFlipboard =
                it.getBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            partnerId = it.getString("argument_partner_id", partnerId)

            readerDocument = it.getParcelable("reader_document")
            // A missing section id is replaced by an empty string so findSection always receives a
            // non-null argument.
            section =
                FlipboardManager.instance.currentUser.findSection(it.getString("argument_section_id") ?: "")
            // An item id that the section does not know falls back to an empty FeedItem, so item
            // is always initialized after this block.
            item = section.findItem(it.getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog, which is
        // what exposes the behavior read below.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val sheetView = View.inflate(context, LayoutRes.reader_bottom_sheet, null)
        dialog.setContentView(sheetView)

        bottomSheetBehavior = dialog.behavior

        setupToolbar(sheetView)
        setupWebView(sheetView)

        // Only the key-up of Back is consumed, and it finishes the whole host activity rather than
        // just closing the sheet; the key-down and all other keys return false and pass through.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            when {
                keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP -> {
                    activity?.apply {
                        finish()
                    }
                    true
                }

                else -> false
            }
        }

        return dialog
    }

    private fun setupToolbar(sheetView: View) {
        val toolbar = sheetView.findViewById<FLToolbar>(IdRes.toolbar)
        toolbar.configure(
            popBackStack = true,
            insetsForBottomSheet = !launchedFromInsideFlipboard,
            referringPartnerId = partnerId
        )

        toolbar.bindMenu(section, item, false, item, "detail", false)

        // The close item is forced to always show, be enabled and use the close icon;
        // tintMenuIcons runs afterwards so the replaced icon is tinted too.
        val menuItem = toolbar.menu.findItem(IdRes.action_close)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menuItem.isEnabled = true
        menuItem.setIcon(DrawableRes.close_icon)
        toolbar.tintMenuIcons()

        // Each handled action dismisses the sheet before acting and returns true; unhandled ids
        // return false.
        toolbar.addMenuItemListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                IdRes.action_close -> {
                    dialog?.dismiss()
                    true
                }
                IdRes.action_flip -> {
                    dialog?.dismiss()

                    // The host activity must be a FlipboardActivity, since the cast throws
                    // otherwise; both flip and share report "detail" as the origin.
                    feedActionsViewModel.handleFlipAction(
                        SectionNavigation(
                            activity = activity as FlipboardActivity,
                            section = section,
                            navFrom = "detail"
                        ),
                        FeedActionsListenerAlt.FeedItemTarget(
                            item = item,
                            topicName = item.topicName
                        )
                    )
                    true
                }
                IdRes.action_share -> {
                    dialog?.dismiss()

                    feedActionsViewModel.handleShareAction(
                        SectionNavigation(
                            activity = activity as FlipboardActivity,
                            section = section,
                            navFrom = "detail"
                        ),
                        SheetConfig.ItemSheetConfig(
                            item = item
                        )
                    )
                    true
                }
                else -> false
            }
        }
    }

    private fun setupWebView(sheetView: View) {
        val readerWebView: WebView = sheetView.findViewById(IdRes.reader_view_preview)
        // Force dark is set only where the WebView supports it, and it follows the app's theme, on
        // for a dark theme and off otherwise.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            readerWebView.apply {
                val mode =
                    if (context.isInDarkTheme()) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
                WebSettingsCompat.setForceDark(settings, mode)
            }
        }

        readerWebView.webChromeClient = FlipboardWebChromeClient()
        readerWebView.settings.javaScriptEnabled = true
        // The client gets the reader document only when one was parcelled into the arguments;
        // otherwise its own value is left unchanged.
        ReaderWebViewClient(sheetView.context)
            .let {
                readerWebView.webViewClient = it
                readerDocument?.let { document ->
                    it.readerDocument = document
                }
            }
        // The HTML is loaded as a UTF-8 text/html string; if the argument is absent, the WebView
        // loads nothing.
        arguments?.getString("reader_html")?.let {
            readerWebView.loadDataWithBaseURL("", it, "text/html", "UTF-8", "")
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentLifecycleEvent.START)
        // The sheet opens fully expanded on every start instead of at its peek height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            // A drag or a half-expanded state snaps straight back to expanded. For example, a
            // downward drag reports STATE_DRAGGING and is reset at once, so the sheet cannot be
            // partly collapsed by dragging.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING ||
                    newState == BottomSheetBehavior.STATE_HALF_EXPANDED
                ) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE_VIEW)
    }

    override fun onStop() {
        // Stop, destroy, destroy-view and detach events are emitted before calling super, so
        // subscribers react while the fragment is still in that state.
        lifecycleSubject.onNext(FragmentLifecycleEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DETACH)
        super.onDetach()
    }
}
