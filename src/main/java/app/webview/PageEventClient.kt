/*
 * Forwards WebView page start and finish events to optional URL callbacks, after the default
 * WebViewClient handling has run; a null callback is skipped.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class PageEventClient(
    private val pageStartedCallback: ((String?) -> Unit)?,
    private val pageFinishedCallback: ((String?) -> Unit)?
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        pageFinishedCallback?.invoke(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageStartedCallback?.invoke(url)
    }
}
