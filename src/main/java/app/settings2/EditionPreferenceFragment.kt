/*
 * Builds a single-choice list of content editions with a system-default entry first, and applies
 * the one the user picks. Two Ref holders are shared between onCreatePreferences and the click
 * handler, tracking the selected edition and its checked row. A click on a new row unchecks the
 * old row, moves the currentEdition flags, pushes language, locale and edition to
 * ContentGuideManager, refetches the guide and syncs the user.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import kotlin.jvm.internal.Ref
import app.R
import rx.ResultSubscriber

class EditionPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val defaultEditionValue = "use_system_default"
        // The default entry uses the same marker for both locale and language, so selecting it
        // passes that marker to ContentGuideManager.
        val defaultEdition = ConfigEdition().apply {
            displayName = context.getString(R.string.use_system_default)
            locale = defaultEditionValue
            language = defaultEditionValue
        }

        val editions = ContentGuideManager.getEditions().toMutableList()
        editions.add(0, defaultEdition)

        val currentEdition = Ref.ObjectRef<ConfigEdition>().apply {
            // If no fetched edition is flagged as current, the default entry is treated as the
            // selected one.
            element = editions.find { it.currentEdition } ?: defaultEdition
        }

        // Track the currently selected preference to uncheck the previous one
        val currentCheckedPreference = Ref.ObjectRef<Preference?>()

        for (edition in editions) {
            val preference = RadioButtonPreference(context).apply {
                setTitle(edition.displayName)

                val isCurrentEdition = edition == currentEdition.element
                setChecked(isCurrentEdition)
                setIconSpaceReserved(false)

                if (isChecked) {
                    currentCheckedPreference.element = this@apply
                }
                setOnPreferenceClickListener {
                    this@EditionPreferenceFragment.onEditionSelected(
                        currentCheckedPreference,
                        this,
                        currentEdition,
                        edition,
                        it
                    )
                }
            }
            screen.addPreference(preference)
        }
        // The screen scrolls only when the checked row is a CheckBoxPreference; otherwise the list
        // opens at the top.
        val currentPref = currentCheckedPreference.element as? CheckBoxPreference
        if(currentPref != null) {
            scrollToPreference(currentPref)
        }
        setPreferenceScreen(screen)
    }

    private fun onEditionSelected(
        currentCheckedPreference: Ref.ObjectRef<Preference?>,
        preference: RadioButtonPreference,
        currentEdition: Ref.ObjectRef<ConfigEdition>,
        edition: ConfigEdition,
        it: Preference
    ): Boolean {
        // Clicking the row that is already selected does nothing, so the guide is not fetched
        // again.
        if (currentCheckedPreference.element != preference) {
            (currentCheckedPreference.element as? CheckBoxPreference)?.setChecked(false)
            currentCheckedPreference.element = preference

            // The old edition's flag is cleared before the reference moves, so the previous
            // edition stops reporting currentEdition.
            currentEdition.element.currentEdition = false
            currentEdition.element = edition
            edition.currentEdition = true

            // The guide is refetched only after language, locale and edition have been updated;
            // its result goes to a ResultSubscriber and is not otherwise used here.
            ContentGuideManager.setContentGuideLanguage(edition.language)
            ContentGuideManager.setContentGuideLocale(currentEdition.element.locale)
            ContentGuideManager.setCurrentEdition(currentEdition.element)
            ContentGuideManager.fetchContentGuide().subscribe(ResultSubscriber())

            FlipboardManager.accessor.getInstance().user.syncNow()
        }
        // Returning `true` marks the click as handled.
        return true
    }
}
