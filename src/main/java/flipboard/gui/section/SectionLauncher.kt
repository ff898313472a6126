/*
 * Turns a section into an intent that opens it. When the section's service needs an account the
 * user lacks, the intent opens a login screen instead. The section can be found or made from many
 * source types. The companion factories resolve a Section: the lookup factories reuse the user's
 * section with that id or create one and register it as pending. Some factories stamp an ad
 * referral on the section before wrapping it in a SectionLauncher. buildIntent picks the login or
 * section intent, and launch and the open methods start it. The alias functions at the end only
 * forward to the named factories.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fromLink
import flipboard.toolbox.usage.UsageEvent
import tracking.UsageTracker

/**
 * Holds one resolved section. The private constructor means instances come only from the factories
 * below, which do any user registration first.
 */
class SectionLauncher private constructor(private val section: Section) {

    /**
     * When a service is configured for the section's remote id and the current user has no account
     * for it, the result is a login intent carrying only the service and navFrom. In that case
     * feedType, title, service, openSocialCard, filter and callback are all ignored.
     */
    fun buildIntent(
        context: Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        service: String? = null,
        openSocialCard: Boolean = false,
        filter: UsageEvent.Filter? = null,
        callback: ((Intent) -> Unit)? = null
    ):Intent {
        val sectionId = section.remoteId
        val mgr = FlipboardManager.instance
        val intent = if (mgr.hasConfigService(sectionId) && !mgr.currentUser.hasAccountForService(sectionId)) {
            Intent(context, ServiceLoginActivity::class.java).run {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
                this
            }
        } else {
            // The launched_by_flipboard_activity extra is added, as false, only when the context
            // is a FlipboardActivity whose launchedByFlipboard is false.
            SectionActivity.createIntent(context, sectionId, navFrom, feedType, title, service, openSocialCard, filter).apply {
                if (context is FlipboardActivity && !context.launchedByFlipboard) {
                    putExtra("launched_by_flipboard_activity", false)
                }
                // The callback runs last, after all extras are set, so it can read or override
                // them. It never runs on the login path.
                callback?.invoke(this)
            }
        }
        return intent
    }

    /** The section's intent, marked as opened from item [navFromItemId] of section [navFromSectionId]. */
    fun createIntent(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?): Intent =
        buildIntent(context, navFrom).apply {
            // These extras are added to whichever intent buildIntent returned, the login intent
            // included.
            putExtra("extra_nav_from_section_id", navFromSectionId)
            putExtra("extra_nav_from_item_id", navFromItemId)
        }

    fun open(context: Context, navFrom: String) {
        launch(context, navFrom)
    }

    /** The same as [open], under the name the search panel uses. */
    fun openSection(context: Context, navFrom: String) = open(context, navFrom)

    fun openWithTitle(context: Context, navFrom: String, feedType: String?, title: String?) {
        launch(context, navFrom, feedType, title)
    }

    /**
     * Starts the intent built by buildIntent in the given context; open, openSection and
     * openWithTitle call this with fewer arguments.
     */
    fun launch(
        context: Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        service: String? = null,
        openSocialCard: Boolean = false,
        filter: UsageEvent.Filter? = null,
        callback: ((Intent) -> Unit)? = null
    ) {
        context.startActivity(buildIntent(context,navFrom,feedType,title,service,openSocialCard,filter,callback))
    }

    companion object Factory {

        /**
         * The elvis binds before .also, so only a newly built section is added as pending; a
         * section the user already has is reused untouched. The drawer item's remoteid is turned
         * into a string to use as the id.
         */
        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection) =
            FlipboardManager.instance.currentUser.let { user ->
                val section: Section = (user.findSection(sectionItem.remoteid.toString()) ?: Section(sectionItem)
                    .also { section ->
                        user.addPendingSection(section)
                    })
                SectionLauncher(section)
            }

        /**
         * Here a new section is not registered directly but through fromSection, which registers
         * any section whose id the user does not hold. items and sidebar matter only when a new
         * section is built.
         */
        fun fromSidebar(
            sectionId: String,
            feedType: String?,
            title: String,
            sidebar: List<SidebarGroup>?,
            items: List<FeedItem> = emptyList()
        ):SectionLauncher {
            val section = FlipboardManager.instance.currentUser.findSection(sectionId)
                ?: Section(sectionId, feedType, title, items, sidebar)
            return fromSection(section)
        }

        /**
         * Applies no referral, because it calls fromFeedLinkWithReferrer with a null ad and a null
         * section.
         */
        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink) =
            fromFeedLinkWithReferrer(sectionLink, null, null)

        /**
         * The section built from the link is neither looked up in nor added to the user's sections
         * here, unlike the id-based factories.
         */
        fun fromValidLink(
            sectionLink: ValidSectionLink,
            referringAd: Ad? = null,
            referringSection: Section? = null,
            ) = SectionLauncher(
                Section.FACTORY.fromLink(sectionLink)
                    .apply { applyReferral(referringAd, referringSection) }
            )

        /**
         * Precondition: the link must convert to a ValidSectionLink, because a null conversion
         * throws NullPointerException at the !!.
         */
        @JvmStatic
        fun fromFeedLinkWithReferrer(
            sectionLink: FeedSectionLink,
            referringAd: Ad? = null,
            referringSection: Section? = null
        ) = SectionLauncher(
                Section.FACTORY.fromLink(sectionLink.toValidSectionLink()!!)
                    .apply { applyReferral(referringAd, referringSection) }
            )

        /**
         * Uses the same lookup-or-create as the drawer factory, keyed by the search result's
         * remoteid as a string.
         */
        fun fromSearchResult(searchResultItem: SearchResultItem) =
            FlipboardManager.instance.currentUser.let { user ->
                val section: Section = user.findSection(searchResultItem.remoteid.toString()) ?: Section(searchResultItem)
                    .also { user.addPendingSection(it) }
                SectionLauncher(section)
            }

        /**
         * Uses the same lookup-or-create again, but with the TOC section's remoteid as it is,
         * without toString.
         */
        fun fromTocSection(tocSection: TocSection) =
            FlipboardManager.instance.currentUser.let { user ->
                val section: Section = user.findSection(tocSection.remoteid) ?: Section(tocSection)
                    .also { user.addPendingSection(it) }
                SectionLauncher(section)
            }

        /**
         * Registers the given section as pending only when the user has no section with its remote
         * id. In both cases the given instance is wrapped, not any section found by the lookup.
         */
        @JvmStatic
        fun fromSection(section: Section) =
            FlipboardManager.instance.currentUser
                .also { user ->
                    if (user.findSection(section.remoteId) == null) user.addPendingSection(section)
                }.let { SectionLauncher(section) }

        /**
         * Uses the service "flipboard" with no feed type, title, image, referral or extra usage.
         */
        @JvmStatic
        fun fromSectionId(sectionId: String) =
            fromSectionIdWithUsage(sectionId, null, null, "flipboard", null)

        @JvmStatic
        fun fromSectionIdWithTitle(
            sectionId: String,
            feedType: String?,
            title: String?,
            service: String?,
            img: String?
        ) = fromSectionIdWithUsage(sectionId, feedType, title, service, img)

        @JvmStatic
        fun fromSectionIdWithAd(
            sectionId: String,
            feedType: String?,
            title: String?,
            service: String?,
            img: String?,
            referringAd: Ad?,
            referringSection: Section?,
        ) = fromSectionIdWithUsage(sectionId, feedType, title, service, img, referringAd, referringSection)

        /**
         * Whatever section getOrCreateSection returns gets the referral and extras applied to it.
         */
        @JvmStatic
        fun fromSectionIdWithUsage(
            sectionId: String,
            feedType: String? = null,
            title: String? = null,
            service: String? = "flipboard",
            imageUrl: String? = null,
            referringAd: Ad? = null,
            referringSection: Section? = null,
            additionalUsage: Map<String, Any>? = null
        ) = FlipboardManager.instance.let {
            it.currentUser.getOrCreateSection(sectionId, feedType, title, service, imageUrl, false)
        }.let { section: Section ->
                section.apply { applyReferral(referringAd, referringSection) }
            }.also {
                // extras is always overwritten, and set to null when no additional usage is
                // passed. Every factory that forwards here gets null, except forSectionWithUsage.
                it.extras = additionalUsage
            }.let { SectionLauncher(it) }

        // The callers' other names for the factories above.
        @JvmStatic val factory get() = this
        @JvmStatic fun from(section: Section) = fromSection(section)
        @JvmStatic fun forSection(section: Section) = fromSection(section)
        @JvmStatic fun forSectionId(sectionId: String) = fromSectionId(sectionId)
        @JvmStatic fun forSearchResult(searchResultItem: SearchResultItem) = fromSearchResult(searchResultItem)
        @JvmStatic fun forFeedLink(sectionLink: FeedSectionLink) = fromFeedLink(sectionLink)
        @JvmStatic fun fromLink(sectionLink: FeedSectionLink) = fromFeedLink(sectionLink)
        fun fromSectionLink(sectionLink: FeedSectionLink) = fromFeedLink(sectionLink)
        /**
         * This overload takes no referral arguments, so the section gets no ad referral; its
         * FeedSectionLink twin above applies none either.
         */
        @JvmStatic fun fromLink(sectionLink: ValidSectionLink) = fromValidLink(sectionLink)
        @JvmStatic fun forFeedLinkWithReferrer(sectionLink: FeedSectionLink, referringAd: Ad?, referringSection: Section?) =
            fromFeedLinkWithReferrer(sectionLink, referringAd, referringSection)
        @JvmStatic fun forSectionWithMeta(sectionId: String, feedType: String?, title: String?, service: String?, img: String?) =
            fromSectionIdWithTitle(sectionId, feedType, title, service, img)
        @JvmStatic fun forSectionWithAd(sectionId: String, feedType: String?, title: String?, service: String?, img: String?, referringAd: Ad?, referringSection: Section?) =
            fromSectionIdWithAd(sectionId, feedType, title, service, img, referringAd, referringSection)
        @JvmStatic fun forSectionWithUsage(sectionId: String, feedType: String?, title: String?, service: String?, img: String?, referringAd: Ad?, referringSection: Section?, additionalUsage: Map<String, Any>?) =
            fromSectionIdWithUsage(sectionId, feedType, title, service, img, referringAd, referringSection, additionalUsage)

        /**
         * Does nothing without an ad, even when a referring section is given, so a reused section
         * keeps any earlier referral values. pageCount is the ad id parsed as an Int: "42" gives
         * 42, while a null or non-numeric id such as "a1" gives 0.
         */
        private fun Section.applyReferral(referringAd: Ad?, referringSection: Section?) {
            if (referringAd != null) {
                pageCount = referringAd.ad_id?.toIntOrNull() ?: 0
                pageToken = UsageTracker.adTrackingToken(referringAd)
                if (referringSection != null) {
                    // pageName is set only when a referring section is also given; otherwise it
                    // keeps its previous value.
                    pageName = referringSection.remoteId
                }
                // adMetrics is replaced by the ad's metric values.
                adMetrics = referringAd.metricValues
            }
        }

    }
}
