package util

import app.feed.ShareHelper

/** The app's user agent built on a WebView's default one (the app name and the device's global id appended). */
fun formatFlipboardAndroidUserAgent(webViewUserAgent: String): String = ShareHelper.buildUserAgent(webViewUserAgent)
