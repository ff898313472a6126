/*
 * A one-shot flag between the code that decides a prompt is due and the pager that shows it:
 * setShouldPrompt raises the flag and takePrompt reads and lowers it.
 */
package util

import android.content.Intent
import android.net.Uri
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings

/**
 * The rate-me card: AppPromptManager raises the flag when the rules allow a prompt, the section
 * pager takes it (once) and shows the card.
 */
object RateMePrompt {
    /**
     * Volatile, so a flag raised on one thread is seen by takePrompt on another.
     */
    @Volatile
    private var shouldPrompt = false

    /** A prompt can lead somewhere only when an app opens the configured rating URL. */
    @JvmStatic
    fun canPrompt(): Boolean {
        // With no rating URL configured, there is no prompt.
        val url = FlipboardSettings.config.appRatingURL ?: return false
        val context = FlipboardManager.instance.context
        // resolveActivity returns null when no installed activity handles the URL.
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null
    }

    @JvmStatic
    fun setShouldPrompt(prompt: Boolean) {
        shouldPrompt = prompt
    }

    /** True once after the flag was raised. */
    @JvmStatic
    fun takePrompt(): Boolean = synchronized(this) {
        // The read and the clear happen under one lock, so when two takePrompt calls run at the
        // same time only one of them gets true.
        shouldPrompt.also { shouldPrompt = false }
    }
}

/** Whether the pager should show the rate-me card now (takes the raised flag). */
fun shouldShowRateMe(): Boolean = RateMePrompt.takePrompt()

