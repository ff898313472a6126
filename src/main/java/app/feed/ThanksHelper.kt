/*
 * Gates the thanks feature on config, language and device model, and checks the current user's
 * thanks account type.
 */
package app.feed

import android.os.Build
import flipboard.service.Account
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import java.util.Locale

object ThanksHelper {

	private fun getThanksAccount(): Account? = FlipboardManager.instance
		.currentUser
		.findAccountByService("thanks")

	@JvmStatic
	fun shouldShowThanks(): Boolean {
		val settings = FlipboardSettings.config
		// Requires showThanks, an English default language, and either
		// showThanksForNonSamsungDevices or Build.MODEL in the whitelist; a missing thanks service
		// gives an empty list.
		return settings.showThanks &&
			Locale.getDefault().language == Locale.US.language &&
			(settings.showThanksForNonSamsungDevices || Build.MODEL in (ConfigServiceRegistry.getServicesById()["thanks"]?.whitelistedDeviceNames ?: listOf()))
	}

	/**
	 * No thanks account gives null, so the result is false.
	 */
	fun isThanksAccount() = getThanksAccount()?.type == "all"
}
