package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.mraid.MraidScriptLoader
import org.json.JSONObject

/**
 * An MRAID 2 (inline placement) ad: the creative's HTML in a [WebView] with the MRAID script
 * (assets/mraid.js) injected. The script sends its commands as `mraid://command?args` navigations;
 * this view answers them through the listeners set here, and tells the script its state with
 * `mraidbridge.*` calls (setPlacementType, setSupports, setState, fireReadyEvent).
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The native features an ad may ask for with mraid.supports(feature). */
    enum class Feature(val jsName: String) {
        SMS("sms"),
        TEL("tel"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo"),
    }

    /**
     * jsName is the string setState passes to the script.
     */
    private enum class State(val jsName: String) { LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), HIDDEN("hidden") }

    val webView: WebView = WebView(context)

    /** Maps the WebView's default user agent to the one the ad requests are sent with. */
    var userAgentFormatter: ((String) -> String)? = null

    /**
     * Empty until set, so by default every feature is reported unsupported and tel: and sms: links
     * are dropped.
     */
    private var supportedFeatures: List<Feature> = emptyList()
    private var state = State.LOADING
    /**
     * The size before expand, copied so that expand's edits to the live params don't touch it;
     * null when not expanded.
     */
    private var collapsedLayoutParams: ViewGroup.LayoutParams? = null

    /**
     * All listeners are optional; a null one ignores its event.
     */
    private var onOpenBrowser: ((String) -> Unit)? = null
    private var onCallTel: ((String) -> Unit)? = null
    private var onSendSms: ((String) -> Unit)? = null
    private var onPlayVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own navigation; handleUrl returns false only
            // for loads during LOADING.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleUrl(request.url)

            // This String overload serves older WebView versions, which call only it.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(Uri.parse(url))

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished may fire more than once; the check runs the ready sequence once
                // for each load.
                if (state == State.LOADING) {
                    onPageLoaded()
                }
            }
        }
    }

    /**
     * JvmName avoids a JVM clash with the property's generated setter of the same name and
     * signature.
     */
    @JvmName("useUserAgentFormatter")
    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
    }

    /**
     * Read when the page loads and on each tel: or sms: link, so set it before load.
     */
    fun setSupportedFeatures(features: List<Feature>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(listener: (url: String) -> Unit) {
        onOpenBrowser = listener
    }

    fun setMraidNativeFeatureCallTel(listener: (url: String) -> Unit) {
        onCallTel = listener
    }

    fun setMraidNativeFeatureSendSms(listener: (url: String) -> Unit) {
        onSendSms = listener
    }

    fun setMraidNativeFeaturePlayVideo(listener: (url: String) -> Unit) {
        onPlayVideo = listener
    }

    fun setMraidViewLoaded(listener: () -> Unit) {
        onLoaded = listener
    }

    fun setMraidViewExpanded(listener: () -> Unit) {
        onExpanded = listener
    }

    fun setMraidViewClosed(listener: () -> Unit) {
        onClosed = listener
    }

    /**
     * Loads the creative. A preembedded creative is a whole HTML document; any other is a tag,
     * wrapped in a minimal document. The MRAID script goes first in either case.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun load(html: String, isPreembedded: Boolean) {
        // JavaScript must be on for the MRAID script and the bridge calls; media may also start
        // without a user gesture.
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Applied to the current agent string on every load, so repeated loads feed the formatter
        // its own earlier output.
        userAgentFormatter?.let { webView.settings.userAgentString = it(webView.settings.userAgentString) }
        val mraidTag = "<script>" + MraidScriptLoader.loadMraidScript(context) + "</script>"
        val document = if (isPreembedded) {
            // The script goes right after the first exact "<head>" tag, which is 6 characters
            // long: "<head><title>" becomes "<head>" + script + "<title>". With no such tag, the
            // script is placed before the whole document.
            val head = html.indexOf("<head>", ignoreCase = true)
            if (head >= 0) html.substring(0, head + 6) + mraidTag + html.substring(head + 6) else mraidTag + html
        } else {
            "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    mraidTag + "</head><body style=\"margin:0;padding:0\">" + html + "</body></html>"
        }
        // Reset so that onPageFinished runs the ready sequence again and handleUrl lets the new
        // document's own loads through.
        state = State.LOADING
        webView.loadDataWithBaseURL(null, document, "text/html", "UTF-8", null)
    }

    fun loadScript(html: String, isPreembedded: Boolean) = load(html, isPreembedded)

    /** Back collapses an expanded ad (or hides an inline one), as the ad's close button would. */
    fun onBackPressed() = close()

    /** The web view is done for good; this view can't load again. */
    fun destroy() {
        removeView(webView)
        webView.destroy()
    }

    fun pause() {
        webView.onPause()
    }

    /** mraid.close(): an expanded ad collapses back to its inline size; an inline one is hidden. */
    fun close() {
        // In LOADING or HIDDEN, close does nothing and onClosed is not called.
        when (state) {
            State.EXPANDED -> {
                // Writes the saved size back and reassigns the params so the layout updates; if
                // either object is missing, the size stays as it is.
                collapsedLayoutParams?.let { saved ->
                    layoutParams?.let {
                        it.width = saved.width
                        it.height = saved.height
                        layoutParams = it
                    }
                }
                collapsedLayoutParams = null
                setState(State.DEFAULT)
                onClosed?.invoke()
            }
            State.DEFAULT -> {
                visibility = GONE
                setState(State.HIDDEN)
                onClosed?.invoke()
            }
            else -> Unit
        }
    }

    private fun expand() {
        // Only an ad in its default state expands; a second expand, or one during load, is
        // ignored.
        if (state != State.DEFAULT) {
            return
        }
        collapsedLayoutParams = layoutParams?.let { ViewGroup.LayoutParams(it) }
        // The same params object is edited, then reassigned, because assigning layoutParams is
        // what requests a new layout.
        layoutParams?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams = it
        }
        setState(State.EXPANDED)
        onExpanded?.invoke()
    }

    private fun onPageLoaded() {
        callBridge("setPlacementType", "inline")
        // Every feature gets an explicit flag: with supports [TEL], tel is true and sms, calendar,
        // storePicture and inlineVideo are false.
        Feature.values().forEach { callBridge("setSupports", it.jsName, it in supportedFeatures) }
        setState(State.DEFAULT)
        callBridge("fireReadyEvent")
        onLoaded?.invoke()
    }

    private fun setState(newState: State) {
        state = newState
        callBridge("setState", newState.jsName)
    }

    private fun callBridge(function: String, vararg args: Any) {
        // Strings are JSON-quoted into valid script literals and other values use toString, e.g.
        // ("sms", false) becomes "sms",false.
        val arguments = args.joinToString(",") { if (it is String) JSONObject.quote(it) else it.toString() }
        // The window.mraidbridge guard turns the call into a no-op when the bridge is undefined;
        // the result is ignored.
        webView.evaluateJavascript("window.mraidbridge && mraidbridge.$function($arguments)", null)
    }

    /** Answers the script's mraid:// commands and the tel:/sms: links; other links open the browser. */
    private fun handleUrl(uri: Uri): Boolean {
        val url = uri.toString()
        when (uri.scheme) {
            "mraid" -> {
                // Unknown commands do nothing, and open or playVideo without their parameter are
                // ignored.
                when (uri.host) {
                    "open" -> uri.getQueryParameter("url")?.let { openUrl(it) }
                    "expand" -> expand()
                    "close" -> close()
                    "playVideo" -> uri.getQueryParameter("uri")?.let { onPlayVideo?.invoke(it) }
                }
                callBridge("nativeCallComplete", uri.host ?: "")
            }
            "tel", "sms" -> openUrl(url)
            else -> {
                // Only navigations after load are the user's clicks; the creative's own load passes.
                if (state == State.LOADING) {
                    return false
                }
                openUrl(url)
            }
        }
        // Every intercepted link is cancelled here, so the ad's page is never replaced; listeners
        // open links instead.
        return true
    }

    private fun openUrl(url: String) {
        when {
            // tel: and sms: links go only to their own listener and only when the feature is
            // supported; otherwise they are dropped rather than sent to the browser.
            url.startsWith("tel:") -> if (Feature.TEL in supportedFeatures) onCallTel?.invoke(url)
            url.startsWith("sms:") -> if (Feature.SMS in supportedFeatures) onSendSms?.invoke(url)
            else -> onOpenBrowser?.invoke(url)
        }
    }
}
