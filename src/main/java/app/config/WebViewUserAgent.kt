/*
 * Builds a user agent from the system WebView default, reduced to ASCII, with an app product token
 * appended. The token is fixed at construction, while the WebView default is fetched again on
 * every read, and any exception during that yields null.
 */
package app.config

import android.content.Context
import android.webkit.WebSettings
import java.text.Normalizer

class WebViewUserAgent(private val context: Context, appConfigProvider: AppConfigProvider) : UserAgent {

    companion object {
        private val NON_ASCII_PATTERN = Regex("[^\\p{ASCII}]")
    }

    override val userAgent: String?
        get() = try {
            WebSettings.getDefaultUserAgent(context)?.let { ua ->
                val asciiUa = Normalizer
                    .normalize(ua, Normalizer.Form.NFD)
                    .replace(NON_ASCII_PATTERN, "")

                StringBuilder().apply {
                    append(asciiUa)
                    append(" NewsReader/")
                    append(appInfo)
                    if (!asciiUa.contains("Android")) {
                        append(", Android")
                    }
                }.toString()
            }
        } catch (_: Exception) {
            null
        }

    private val appInfo = StringBuilder().apply {
        append(appConfigProvider.appVersionName)
        append('/')
        append(appConfigProvider.appVersionCode)
        append(',')
        append(appConfigProvider.versionTag)
        if (appConfigProvider.isDebug) {
            append(", debug")
        }
    }.toString()
}
