/*
 * Opens the section that a validated link points to. It builds a launcher from the link and starts
 * it from the held activity with the given title.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity

internal class ValidSectionLinkAction(
    private val activity: BaseActivity,
    private val title: String
) : (ValidSectionLink) -> Unit {
    override fun invoke(validSectionLink: ValidSectionLink) {
        SectionLauncher.factory.fromValidLink(validSectionLink).launch(activity, title)
    }
}
