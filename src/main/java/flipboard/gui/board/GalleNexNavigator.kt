/*
 * Routes magazine-creation requests either to a dialog or to an activity, chosen on every call by
 * the enableVenetia config flag, and builds usage events for the create tap and for flipping an
 * item into a magazine. Model magazines are converted to the data-layer Magazine before a flip
 * event is built, so both flip builders read the same fields. The private extensions below adapt
 * the named-argument calls here to the dialog and activity entry points.
 */
package flipboard.gui.board

import androidx.appcompat.app.AppCompatActivity
import com.flipboard.data.models.Magazine
import app.util.combineWith
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import tracking.UsageTracker
import app.feed.ShareHelper
import app.gallenex.GalleNexDialog

object GalleNexNavigator {

    /**
     * Unlike showGalleNexScreen, the activity path here does not wait for a result and no
     * listener is taken.
     */
    fun showGalleNexDialog(
        activity: AppCompatActivity,
        type: CreateCustomMagazineActivity.MagazineType,
        fromSection: Boolean,
        navFrom: String,
        pageIndex: Int,
        sectionId: String?,
        targetId: String?,
        sectionTitle: String?,
        sectionDescription: String?,
        visibility: MagazineVisibility?
    ) {
        // The flag is read at call time, so changing the config switches the path for the next
        // call without any other state.
        if (FlipboardSettings.config.enableVenetia) {
            GalleNexDialog.newInstance(
                fromSection = fromSection,
                navFrom = navFrom,
                pageIndex = pageIndex,
                sectionId = sectionId,
                targetId = targetId,
                sectionTitle = sectionTitle,
                sectionDescription = sectionDescription,
                visibility = visibility
            ).show(activity.getSupportFragmentManager(), "CreateMag")
        } else {
            // The magazine type is used only on this activity path; the dialog path above does not
            // receive it.
            CreateCustomMagazineActivity.start(
                context = activity,
                type = type,
                fromSection = fromSection,
                navFrom = navFrom,
                pageIndex = pageIndex,
                sectionId = sectionId,
                targetId = targetId,
                sectionTitle = sectionTitle,
                sectionDescription = sectionDescription,
                visibility = visibility,
            )
        }
    }

    /**
     * With the flag on, the listener goes to the dialog; otherwise it goes to the activity started
     * for a result, so the caller's listener is wired on either path.
     */
    fun showGalleNexScreen(
        activity: FlipboardActivity,
        type: CreateCustomMagazineActivity.MagazineType,
        fromSection: Boolean,
        navFrom: String,
        pageIndex: Int,
        sectionId: String? = null,
        targetId: String? = null,
        sectionTitle: String? = null,
        sectionDescription: String? = null,
        visibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
        listener: FlipboardActivity.ActivityResultListener? = null
    ) {
        if (FlipboardSettings.config.enableVenetia) {
            GalleNexDialog.newInstance(
                fromSection = fromSection,
                navFrom = navFrom,
                pageIndex = pageIndex,
                sectionId = sectionId,
                targetId = targetId,
                sectionTitle = sectionTitle,
                sectionDescription = sectionDescription,
                visibility = visibility,
                listener = listener
            ).show(activity.supportFragmentManager, "CreateMag")
        } else {
            // Forwards to startWithCallback, which is handed the listener together with the rest
            // of the arguments.
            CreateCustomMagazineActivity.startForResult(
                context = activity,
                type = type,
                fromSection = fromSection,
                navFrom = navFrom,
                pageIndex = pageIndex,
                sectionId = sectionId,
                targetId = targetId,
                sectionTitle = sectionTitle,
                sectionDescription = sectionDescription,
                visibility = visibility,
                listener = listener
            )
        }
    }

    /**
     * The creation screen under the launcher's parameter names (MagazineSectionActions): the
     * section id goes in the sectionId slot of the screen.
     */
    fun showGalleNexScreen(
        activity: FlipboardActivity,
        magazineType: CreateCustomMagazineActivity.MagazineType,
        addToHome: Boolean,
        navFrom: String,
        requestCode: Int,
        sectionIdentifier: String? = null,
        callback: FlipboardActivity.ActivityResultListener? = null
    ) = showGalleNexScreen(activity, magazineType, addToHome, navFrom, requestCode, null, null, sectionIdentifier, null, MagazineVisibility.publicMagazine, callback)

    /** [convertToDataMagazine] for callers that pass the magazine. */
    @JvmName("convertMagazineToData")
    fun convertToDataMagazine(magazine: flipboard.model.Magazine): com.flipboard.data.models.Magazine = magazine.convertToDataMagazine()

    /**
     * Null fields are normalized: a missing remoteid or description becomes an empty string, the
     * image's small URL is preferred over imageURL, visibility is stored as its key and the user
     * id comes from the author.
     */
    fun flipboard.model.Magazine.convertToDataMagazine(): com.flipboard.data.models.Magazine {
        return com.flipboard.data.models.Magazine(
            title = title,
            remoteid = remoteid.orEmpty(),
            service = service,
            magazineTarget = magazineTarget,
            description = description ?: "",
            imageURL = image?.smallURL ?: imageURL,
            magazineDateCreated = magazineDateCreated,
            magazineDateLastPosted = magazineDateLastPosted,
            magazineVisibility = magazineVisibility.key,
            magazineCategory = magazineCategory,
            magazineIsDefault = magazineIsDefault,
            userID = author.userid
        )
    }

    /**
     * Builds and submits immediately; the section and target ids may be null, and number_items is
     * the count of the current user's magazines.
     */
    fun submitCreateTapEvent(sectionId: String?, targetId: String?, navFrom: String?) {
        val event =
            UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        event.set(
            UsageEvent.CommonEventData.section_id,
            sectionId
        )
        event.set(
            UsageEvent.CommonEventData.target_id,
            targetId
        )
        event.set(
            UsageEvent.CommonEventData.number_items,
            FlipboardManager.instance.currentUser.contentGuideDatabase.size
        )
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /**
     * Converts the model magazine first, so the event carries the same fields as one built from a
     * data-layer magazine.
     */
    fun buildFlipUsageEventFromModel(
        magazine: flipboard.model.Magazine,
        isPromotedItem: Boolean,
        section: Section?,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?,
        hasCaption: Boolean,
        mentionsSize: Int
    ): UsageEvent = buildFlipUsageEvent(
        magazine.convertToDataMagazine(),
        isPromotedItem, section,
        feedItem,
        navFrom,
        filter,
        hasCaption,
        mentionsSize
    )

    /**
     * Returns the event without submitting it, so the caller decides when to send it; the ad
     * metric log below, however, happens as soon as the event is built.
     */
    fun buildFlipUsageEvent(
        magazine: com.flipboard.data.models.Magazine,
        isPromotedItem: Boolean,
        section: Section?,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?,
        hasCaption: Boolean,
        mentionsSize: Int
    ): UsageEvent {
        // Starts from the item-level flip event for the given section and item, then adds the
        // magazine-specific fields.
        val event = UsageTracker.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.flip,
            section,
            feedItem,
            null,
            -1
        )
        // The magazine id is reported with its auth prefix stripped from the remote id.
        val magazineId = ShareHelper.stripAuthPrefix(magazine.remoteid)

        // Only a visibility key equal to the private-magazine key counts as private; any other
        // key, including an unrecognized one, is reported as public.
        val type = if (magazine.isPrivate) UsageEvent.EventDataType.private_mag
        else UsageEvent.EventDataType.public_mag
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title)
        // A null category is reported as an empty string rather than being left unset.
        event.set(
            UsageEvent.CommonEventData.magazine_category,
            if (magazine.magazineCategory == null) "" else magazine.magazineCategory
        )
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        event.set(UsageEvent.CommonEventData.refer_url, feedItem.referUrl)
        event.set(
            UsageEvent.CommonEventData.method,
            if (hasCaption) UsageEvent.EventDataMethod.with_caption
            else UsageEvent.EventDataMethod.without_caption
        )
        // The promoted field is only set when true, so non-promoted flips omit it entirely.
        if (isPromotedItem) event.set(UsageEvent.CommonEventData.promoted, true)
        // Only a section item with a non-null section gets a target id, taken from that section's
        // remote id.
        if (feedItem.isSection && feedItem.section != null) {
            event.set(UsageEvent.CommonEventData.target_id, feedItem.section?.remoteid)
        }
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.contentGuideDatabase.size)
        event.set(UsageEvent.CommonEventData.tap_count, mentionsSize)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // The filter is added only when given; otherwise the event carries no filter field.
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter)
        }
        // Items with ad metric values log their flip metric through AdManager2 right away, even
        // though this event is not yet submitted.
        val metricValues = feedItem.adMetricValues
        if (metricValues != null) {
            AdManager2.logAdMetricDefault(metricValues.flip, feedItem.flintAd, true, false)
        }

        // Default magazines get a magazine type built by combineWith from the "default_" prefix
        // and the magazine title.
        if (magazine.magazineIsDefault) {
            val magType = "default_".combineWith(magazine.title)
            event.set(UsageEvent.CommonEventData.magazine_type, magType)
        }
        return event
    }
}

/*
 * The creation screens under the parameter names this navigator uses: in the same order, addToHome,
 * navFrom, requestCode, rootTopicId, title, sectionId, prefillTitle, prefillVisibility, listener.
 */
private fun GalleNexDialog.Companion.newInstance(
    fromSection: Boolean,
    navFrom: String,
    pageIndex: Int,
    sectionId: String?,
    targetId: String?,
    sectionTitle: String?,
    sectionDescription: String?,
    visibility: MagazineVisibility?,
    listener: FlipboardActivity.ActivityResultListener? = null
): GalleNexDialog = newInstance(fromSection, navFrom, pageIndex, sectionId, targetId, sectionTitle, sectionDescription, visibility, listener)

/**
 * Passes the named arguments through positionally in the same order they are declared.
 */
private fun CreateCustomMagazineActivity.Launcher.start(
    context: android.app.Activity,
    type: CreateCustomMagazineActivity.MagazineType,
    fromSection: Boolean,
    navFrom: String,
    pageIndex: Int,
    sectionId: String?,
    targetId: String?,
    sectionTitle: String?,
    sectionDescription: String?,
    visibility: MagazineVisibility?,
) = start(context, type, fromSection, navFrom, pageIndex, sectionId, targetId, sectionTitle, sectionDescription, visibility)

/**
 * Same positional forwarding as start, with the listener added last for startWithCallback.
 */
private fun CreateCustomMagazineActivity.Launcher.startForResult(
    context: FlipboardActivity,
    type: CreateCustomMagazineActivity.MagazineType,
    fromSection: Boolean,
    navFrom: String,
    pageIndex: Int,
    sectionId: String?,
    targetId: String?,
    sectionTitle: String?,
    sectionDescription: String?,
    visibility: MagazineVisibility?,
    listener: FlipboardActivity.ActivityResultListener?
) = startWithCallback(context, type, fromSection, navFrom, pageIndex, sectionId, targetId, sectionTitle, sectionDescription, visibility, listener)

/**
 * Visibility is compared by key string, matching how convertToDataMagazine stores it.
 */
private val com.flipboard.data.models.Magazine.isPrivate: Boolean
    get() = magazineVisibility == MagazineVisibility.privateMagazine.key

/** The user's magazines, counted in the creation and flip events. */
private val UserManager.contentGuideDatabase: List<flipboard.model.Magazine>
    get() = magazines
