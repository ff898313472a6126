/*
 * Wraps a WebView in Compose with JavaScript, pinch zoom, wide viewport and multiple windows
 * enabled, and reports page start and finish URLs through PageEventClient.
 */
package app.webview

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebView(
    urlToLoad: String,
    modifier: Modifier = Modifier,
    onCreated: ((WebView) -> Unit)? = null,
    onPageStarted: ((String?) -> Unit)? = null,
    onPageFinished: ((String?) -> Unit)? = null
) {
    // The factory runs once per view; the update block runs after it and again whenever Compose
    // re-applies it, each time calling loadUrl with the current urlToLoad.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // This runs before the settings and client below, so any settings or webViewClient
                // the callback sets are overwritten.
                onCreated?.invoke(this)
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.builtInZoomControls = true
                settings.setSupportZoom(true)
                settings.displayZoomControls = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.setSupportMultipleWindows(true)
                webViewClient = PageEventClient(onPageStarted, onPageFinished)
            }
        },
        modifier = modifier,
        update = { webView ->
            webView.loadUrl(urlToLoad)
        }
    )
}
