/*
 * Shows a web page whose URL comes from the fragment arguments, and records first-launch usage
 * events for a few known pages. newInstance stores the URL. onAttach sorts it into urlCategory and
 * sends an enter event. For account help it also adds a toolbar button once the host activity is
 * created. onCreateView wires a progress-animating chrome client and a client that sends
 * app-scheme and mailto links out of the WebView, then loads the URL. onDetach sends the matching
 * exit event from the same urlCategory, so enter and exit events pair up.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import util.ActivityNavigator
import app.util.DimensionUtils
import app.R
import flipboard.gui.FlipboardWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent

class FLWebViewFragment : BaseFragment() {
    private var urlCategory: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing URL is not rejected here and simply matches no category. onCreateView is where
        // a missing URL throws.
        val url = requireArguments().getString("extra_url") ?: ""
        // Terms and privacy pages must match the configured URL exactly. They are checked first,
        // so an exact match wins over the substring test below.
        urlCategory = when (url) {
            FlipboardSettings.config.termsOfUseURLString -> {
                "tos"
            }
            FlipboardSettings.config.privacyPolicyURLString -> {
                "privacy_policy"
            }
            else -> {
                // Account help matches by substring, so a URL that contains the configured one
                // plus extra query parameters still counts. A null configured URL gives false,
                // which leaves the category null.
                if (FlipboardSettings.config.accountHelpURLString?.let { url.contains(it) } == true) {
                    "forget_username_pwd"
                } else {
                    null
                }
            }
        }
        // Only categorised pages send events, and onDetach sends the exit event under the same
        // type.
        urlCategory?.let {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.type, it).submit()
        }

        if (urlCategory == "forget_username_pwd") {
            // Adds an extra action to the host toolbar once the activity is created
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    // Without a toolbar nothing is added, but the observer is still removed below.
                    hostActivity?.toolbar?.let { toolbar ->
                        val helpView = LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
                        helpView.setText(R.string.account_help_action)
                        helpView.setOnClickListener { onHelpClick(this@FLWebViewFragment, it) }
                        toolbar.addView(helpView)
                    }
                    // Removing itself makes the observer run only once, so the button is not added
                    // twice.
                    owner.lifecycle.removeObserver(this)
                }

                private fun onHelpClick(f: FLWebViewFragment, view: View) {
                    // Navigation only happens while the fragment is still attached to an activity.
                    f.activity?.let { activity ->
                        ActivityNavigator.navigateTo(activity, "detail")
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.web_view_fragment, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.web_view_progress)
        val webView = view.findViewById<FLWebView>(R.id.web_view)
        // The chrome client keeps the fragment so that a window-close request can finish the host
        // activity.
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {
            // This request-based overload is used on API 24 and later, and the string overload
            // below on older versions. Both send handled schemes out of the WebView and otherwise
            // fall back to the default, which lets the WebView load the page.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (handleUrl(view.context, request.url)) true else super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return if (handleUrl(view.context, uri)) true else super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Clearing progress on an error keeps a half-filled bar from staying on screen.
                progressBar.progress = 0
            }
        }

        // The URL is required at this point, so a fragment built without the "extra_url" argument
        // throws IllegalArgumentException.
        webView.loadUrl(
            arguments?.getString("extra_url")
                ?: throw IllegalArgumentException("Required value was null.")
        )
        return view
    }

    override fun onDetach() {
        urlCategory?.let {
            // The exit event is sent before super.onDetach, while the fragment is still attached.
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.type, it).submit()
        }
        super.onDetach()
    }

    class ProgressChromeClient(private val progressBar: ProgressBar, private val fragment: FLWebViewFragment) : FlipboardWebChromeClient() {
        /**
         * One listener is shared by every progress animator this client starts.
         */
        private val progressListener: ProgressResetListener = ProgressResetListener(progressBar)

        override fun onProgressChanged(webView: WebView, progress: Int) {
            super.onProgressChanged(webView, progress)
            // Each progress callback animates the bar from its current value to the new one over
            // 100 ms, slowing down toward the end.
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            progressAnimator.duration = 100.toLong()
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.addListener(progressListener)
            progressAnimator.start()
        }

        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }

        class ProgressResetListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The bar is cleared only when an animation ends exactly at 100. For example, an
                // animation from 60 to 100 ends with the bar reset to 0, while one ending at 85
                // leaves it showing 85.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            val args = Bundle()
            args.putString("extra_url", url)
            args.putString("extra_nav_from", navFrom)
            return FLWebViewFragment().apply { arguments = args }
        }
    }

    // Returns true when the uri was handled outside of the web view
    private fun handleUrl(context: Context, uri: Uri): Boolean {
        // A return value of true tells the WebView not to load the URL itself. App schemes are
        // opened through DimensionUtils.openUri, and mailto links start an ACTION_SENDTO intent
        // carrying the URI.
        return when (uri.scheme) {
            in FLWebView.APP_SCHEMES -> {
                DimensionUtils.openUri(context, uri)
                true
            }
            "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/html"
                intent.data = uri
                context.startActivity(intent)
                true
            }
            else -> false
        }
    }
}
