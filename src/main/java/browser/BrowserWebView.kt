/*
 * Hosts a WebView in Compose. It is configured once when created and loads the given URL on each
 * recomposition where that URL differs from the page shown. The page-start and page-finish
 * callbacks pass on the URLs the WebView reports.
 */
package browser

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A WebView (JavaScript on) that loads [url] whenever it changes and reports each page as it
 * starts and finishes loading.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BrowserWebView(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onPageStarted: (String?) -> Unit,
    onPageFinished: (String?) -> Unit,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // DOM storage lets pages that keep data in localStorage work.
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: Bitmap?) {
                        // The default handling runs before the caller hears of the page.
                        super.onPageStarted(view, pageUrl, favicon)
                        onPageStarted(pageUrl)
                    }

                    override fun onPageFinished(view: WebView?, pageUrl: String?) {
                        super.onPageFinished(view, pageUrl)
                        onPageFinished(pageUrl)
                    }
                }
                // Called once per created WebView, after its settings and client are in place.
                onWebViewCreated(this)
            }
        },
        update = { webView ->
            if (webView.url != url) webView.loadUrl(url)
        }
    )
}
