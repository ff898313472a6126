/*
 * Adds one text attachment to each crash report. It is built when the report is made, from the
 * FlipboardManager singleton's app version, device stats, display description, crash info and
 * current user info.
 */
package app.feed

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

class AdditionalInfoReporter : AbstractCrashesListener() {
	override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
		val f = FlipboardManager.instance
		val log = ErrorAttachmentLog.attachmentWithText(
			"Additional Info: \n\n" +
				"appVersion: ${f.flapClient.appVersion}" +
				"\nsystemInfo: ${f.getDeviceStats()}" +
				"\ndisplayInfo: ${f.displayDescription}" +
				"\n\n" +
				"crashInfo: ${f.crashInfo}" +
				"\n\n" +
				"userInfo: ${f.currentUser.userInfo}",
			"additional_info.txt")

		// There is always exactly one attachment, named additional_info.txt.
		return listOf(log)
	}
}
