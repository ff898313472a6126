/*
 * Feeds a reader document into a loaded web page and captures link taps. After a page loads, it
 * passes the document's JSON to the page's loadDocument function; every requested navigation is
 * published on a shared subject instead of loading.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.ReaderDocument
import json.JsonMapper
import app.rx.ValueSubject

class ReaderWebViewClient(private val context: Context) : WebViewClient() {

    companion object {
        val bridgeEvents = ValueSubject<UrlHolder>()
    }

    /**
     * Must be set before a page finishes loading, since onPageFinished reads it.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val escapedJsonDoc = JsonMapper.toJson(readerDocument.payload?.document)
        view.evaluateJavascript("loadDocument($escapedJsonDoc)", null)

        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        bridgeEvents.emit(UrlHolder(url))
        return true
    }
}
