/*
 * A full-screen dialog lets the user type an address or search text, browse to it in an embedded
 * web view, and pass the loaded page address to a view model shared with the parent fragment.
 * Typed text goes through loadUrlOrSearch into urlViewModel.requestedUrl, which WebViewContainer
 * reads. The page-start and page-finish callbacks then write the loaded address back into
 * currentUrl and inputText through storeUrl. The Done button appears only once currentUrl is
 * non-empty, and it hands that value to zenveVikViewModel.selectUrl before dismissing.
 */
package zenvevik.dialogs

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import browser.BrowserWebView
import com.flipboard.flip_compose.viewmodels.ZenveVikViewModel
import components.IconActionButton
import okhttp3.HttpUrl
import app.R
import urlpicker.UrlViewModel

class ZenveVikUrlPickerDialog : ComposeDialogFragment() {
    /**
     * Captured from the BrowserWebView creation callback so the Close action can clear its
     * history; it stays null until that callback runs.
     */
    private var webView: WebView? = null
    private val urlViewModel: UrlViewModel by viewModels()
    /**
     * Scoped to the parent fragment so the selected URL reaches the fragment that opened the
     * dialog; requireParentFragment throws if the dialog has no parent fragment.
     */
    private val zenveVikViewModel: ZenveVikViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TopBar()
            Divider(
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.divider),
                thickness = 1.dp
            )
            // The weight lets the web area take all the height left below the top bar and divider.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                WebViewContainer()
            }
        }
    }

    @Composable
    private fun TopBar() {
        // Remembered so recompositions keep one requester; the LaunchedEffect keyed on Unit at the
        // end of TopBar uses it once to focus the field when the bar first appears.
        val focusRequester = remember { FocusRequester() }
        val focusManager = LocalFocusManager.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconActionButton(
                icon = Icons.Outlined.ArrowBack,
                onClick = { dismiss() },
                tint = colorResource(R.color.icon_tint)
            )
            TextField(
                value = urlViewModel.inputText,
                onValueChange = { urlViewModel.inputText = it },
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .weight(1f)
                    .onPreviewKeyEvent {
                        // Catches Enter from a hardware keyboard before the TextField sees it, and
                        // returning true consumes the event; the IME Search action below covers
                        // the soft keyboard.
                        if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                            loadUrlOrSearch(urlViewModel.inputText)
                            focusManager.clearFocus()
                            true
                        } else {
                            false
                        }
                    },
                textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
                placeholder = { Text(text = stringResource(R.string.url_picker_placeholder)) },
                trailingIcon = {
                    AnimatedVisibility(visible = urlViewModel.currentUrl.isNotEmpty()) {
                        IconActionButton(
                            icon = Icons.Outlined.Close,
                            onClick = {
                                urlViewModel.clear()
                                webView?.clearHistory()
                            },
                            tint = colorResource(R.color.icon_tint)
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    loadUrlOrSearch(urlViewModel.inputText)
                    focusManager.clearFocus()
                }),
                singleLine = true,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(R.color.text),
                    backgroundColor = colorResource(R.color.background),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // In this dialog currentUrl is set only by storeUrl from page callbacks, so Done
            // appears after a page starts loading, not merely after typing.
            val hasUrl = urlViewModel.currentUrl.isNotEmpty()
            AnimatedVisibility(visible = hasUrl) {
                IconActionButton(
                    icon = Icons.Filled.Done,
                    onClick = {
                        zenveVikViewModel.selectUrl(urlViewModel.currentUrl)
                        dismiss()
                    },
                    enabled = hasUrl,
                    tint = colorResource(R.color.icon_tint)
                )
            }
        }
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    private fun WebViewContainer() {
        // While requestedUrl is empty the web view is hidden; the value loadUrlOrSearch assigns is
        // passed straight to BrowserWebView.
        val url = urlViewModel.requestedUrl
        AnimatedVisibility(visible = url.isNotEmpty()) {
            BrowserWebView(
                url = url,
                onWebViewCreated = { webView = it },
                onPageStarted = { storeUrl(it) },
                onPageFinished = { storeUrl(it) }
            )
        }
    }

    // Mirrors the page URL into the input field; empty and blank pages clear it.
    private fun storeUrl(url: String?) {
        // Treating about:blank like an empty address keeps the field empty and Done hidden on a
        // blank page.
        val value = if (url.isNullOrEmpty() || url == "about:blank") "" else url
        urlViewModel.currentUrl = value
        urlViewModel.inputText = value
    }

    // Loads the text as a URL when it is one, otherwise runs a web search for it.
    private fun loadUrlOrSearch(text: String) {
        val query = text.trim()
        val url = if (!query.contains("://")) "https://$query" else query
        val matcher = Patterns.WEB_URL.matcher(url)
        val target = if (!matcher.find() || matcher.group() != url) {
            // Builds the search URL from the trimmed query without the added scheme;
            // addQueryParameter encodes spaces and symbols in the q value.
            HttpUrl.Builder()
                .scheme("https")
                .host("www.google.com")
                .addPathSegment("search")
                .addQueryParameter("q", query)
                .build()
                .toString()
        } else {
            url
        }
        // Assigning requestedUrl is what makes WebViewContainer show and load the target.
        urlViewModel.requestedUrl = target
    }
}
