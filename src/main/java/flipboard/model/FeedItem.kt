package flipboard.model

import ads.VastParser

import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import app.feed.SignInFlow.SignInMethod as AuthResult
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.NLPProvider
import flipboard.gui.section.item.LayoutStyle
import flipboard.service.AdManager2
import flipboard.service.FlipboardSettings
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.UserManager
import java.lang.ref.WeakReference
import java.util.Locale
import app.util.DimensionUtils
import app.util.LazyValue
import app.util.UrlDecoder

class FeedItem : ItemFromServer {

    /** Marked read on this device (FlipboardManager.markItemRead); the marks go to FLAP in batches. */
    @Transient
    var isRead: Boolean = false

    @Transient
    var advertiserName: String? = null

    @Transient
    var isBrandSafetyAd: Boolean = false

    /**
     * @return true if the ad is sponsored by a brand.
     */
    @Transient
    var isSponsoredByBrand: Boolean = false

    @Transient
    var adHolder: AdManager2.PlacedAd? = null

    @Transient
    var referUrl: String? = null

    var logoUrl: String? = null

    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    var sponsor: String? = null

    @Transient
    var sponsorUrl: String? = null

    @Transient
    var sponsoredBy: String? = null

    /**
     * @return url for brand logo in light mode
     */
    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null

    /**
     * @return url for brand logo in dark mode
     */
    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    @Transient
    var sponsoredUrlClickout: Boolean = false

    @Transient
    var presentedBy: String? = null

    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

    // Holds the strippedExcerptText value from excerptText; excerptText is cleared once stripped.
    var strippedExcerptText: String? = null
        /**
         * Synchronized so two threads reading at once cannot both strip the excerpt, or one see
         * excerptText already cleared and return null.
         */
        @Synchronized
        get() {
            // Computed once: after the first non-null result, excerptText is cleared, so later
            // reads depend only on the cached field. If excerptText is null on first read, null is
            // returned and nothing is cached.
            if (field == null) {
                val excerpt = excerptText ?: return null
                field = stripInitialIndentsAndNewlines(UrlDecoder.stripHTML(excerpt))
                // Clearing the raw excerpt keeps only the stripped copy in memory; anything
                // reading excerptText directly afterwards sees null.
                excerptText = null
            }
            return field
        }

    // Author Info
    @Transient
    var hideAvatar: Boolean = false

    var itemInsertIndex: Int = 0

    @Transient
    var positionInFeed: Int? = null

    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var hideCaptionInAttribution = false

    @Transient
    var discoModStyle = LayoutStyle.CAROUSEL

    private val isComment: Boolean
        get() = "comment" == type

    constructor()

    constructor(link: FeedSectionLink) {
        service = link.service
        authorUsername = link.username
        userid = link.userID
        authorDisplayName = link.title
        sourceURL = link.sourceURL
        authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    constructor(type: String) {
        this.type = type
    }

    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.firstOrNull { it.isType(sectionLinkType) }
    }

    val availableImage: Image?
        get() = when {
            // Sections and section covers take only the section tile image, even if the item
            // carries its own images.
            isSection || isSectionCover -> section?.tileImage
            isVideo && posterImage?.isValid() == true -> posterImage
            else -> {
                val albumSubItemImage = if (isAlbum) {
                    // For albums, the first sub-item with a valid image wins, searched lazily and
                    // recursively through each sub-item's own availableImage rules.
                    items?.asSequence()?.map { it.availableImage }?.firstOrNull { it?.isValid() == true }
                } else null
                // Fallback order is inline image, then album art, then the plain image; the first
                // valid one is used.
                albumSubItemImage ?: listOf(inlineImage, albumArtImage, image).firstOrNull { it?.isValid() == true }
            }
        }

    fun getBestUrl(width: Int, height: Int): String? {
        return availableImage?.let { image ->
            val finalUrl = image.largeURL?.takeIf {
                UrlDecoder.getExtension(null, UrlDecoder.decode(it))?.contains("gif") == true
            }
            // Non-GIF images pick the closest size; largestUrl passes Integer.MAX_VALUE for both
            // sides to get the biggest one.
            finalUrl ?: image.getBestFitUrl(width, height)
        }
    }

    val isAMP: Boolean
        get() = !TextUtils.isEmpty(sourceAMPURL)

    /** The page a web view loads for the item: its AMP version when it has one, else its source. */
    val webUrl: String?
        get() = if (isAMP) sourceAMPURL else sourceURL

    val isImage: Boolean
        get() = isType("image")

    val isAlbum : Boolean
        get() = isType("album")

    val isAudio: Boolean
        get() = isType("audio")

    val multiPageSpan: Int
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1

    /**
     * multiPageSpan falls back to -1 when no render hint exists, so only a positive hinted span
     * counts as multi-page.
     */
    val isMultiPage: Boolean
        get() = multiPageSpan.let { it != null && it > 0 }

    val isStatus: Boolean
        get() = isType("status")

    val isSidebar: Boolean
        get() = isType("sidebar")

    val isPost: Boolean
        get() = isType("post")

    val isGroup: Boolean
        get() = isType("group")

    val isSection: Boolean
        get() = isType("section")

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    val isBriefingTopicCard: Boolean
        get() = isType("topic_card")

    val isCinemaLoop: Boolean
        get() = isType("promotedVideo")

    val isDfpRedirect: Boolean
        get() = isType("dfp-redirect")

    val isPromotedAction: Boolean
        get() = isType("promotedAction")

    val isRateMe: Boolean
        get() = isType("synthetic-rate-me")

    /** The parsed VAST document of a video ad ([VAST] holds its XML). */
    val vast: Vast?
        get() = parsedVast ?: VastParser.parse(VAST).also { parsedVast = it }

    @Transient
    private var parsedVast: Vast? = null

    val isVast: Boolean
        get() = VAST != null

    val isVideoAd: Boolean
        get() = isCinemaLoop || VAST != null

    val flintAd: Ad?
        get() = adHolder?.ad

    /**
     * Metric values on the item itself take precedence over those on the placed ad.
     */
    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    /**
     * @return the first referring item that is not a comment, or this item.
     */
    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment } ?: this

    fun hasServiceItem(): Boolean {
        // Identity comparison: true only when a non-comment referring item exists and primaryItem
        // is not this item.
        return primaryItem !== this
    }

    @JvmOverloads
    fun setNewCommentary(item: CommentaryResult.Item<FeedItem>?, reset: Boolean = true) {
        if (item != null) {
            // Commentary is only replaced on the main thread, so observers are notified there and
            // readers on that thread never see a half-updated list.
            FlipboardManager.instance.runOnUiThread {
                if (reset) {
                    // If the new commentary has no facepile entry, the facepile entries from the
                    // old commentary are carried over so resetting does not drop them.
                    val hasFacePile = (0..item.commentary.size - 1).firstOrNull { item.commentary[it].isFacepile() } != null
                    if (!hasFacePile) {
                        val oldCommentary = (0..commentary.commentary.size - 1).map { commentary.commentary[it] }
                        oldCommentary.filter { it.isFacepile() }.forEach { item.commentary.add(it) }
                    }
                    commentary = item
                } else {
                    // With reset false the new entries are appended, and duplicates already
                    // present are not filtered out.
                    commentary.commentary.addAll(item.commentary)
                }
                notifyCommentaryChanged()
            }
        }
    }

    /**
     * Transient with a lazy default, so a deserialized item starts with empty commentary instead
     * of null.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item<FeedItem> by LazyValue { CommentaryResult.Item() }

    @Transient
    private var activityExpires: Long = 0
    val isPagebox: Boolean
        get() = isType("pagebox")

    val isVideo: Boolean
        get() = isType("video")

    val statusText: String?
        get() {
            val statusItem = if (isStatus) this else referredByItems?.firstOrNull { it.isStatus }
            return statusItem?.plainText
        }

    /**
     * @return true if this FeedItem is _from_ Flipboard.
     */
    val isFlipboardItem: Boolean
        get() = service?.run {
            // Both service names count as Flipboard, compared ignoring case.
            equals("flipboard", true) || equals("googlereader", true)
        } ?: false

    val isGoogleReaderItem: Boolean
        get() = "googlereader" == service &&
                ("googlereader" == sectionID || sectionID?.startsWith("auth/googlereader") == true)

    /**
     * @return true if this FeedItem is a retweet (polite attribution).
     */
    val isAttributionTweet: Boolean
        get() = "twitter" == service

    /**
     * @return true if this FeedItem or any of its primary or originals is a retweet.
     */
    val isFromTwitter: Boolean
        get() = isAttributionTweet ||
                findOriginal().isAttributionTweet ||
                primaryItem.isAttributionTweet ||
                primaryItem.findOriginal().isAttributionTweet

    /**
     * Is this FeedItem from youtube?
     *
     * @return true if the domain is `youtube.com`.
     */
    val isAttributionYouTube: Boolean
        get() = sourceDomain == "youtube.com"

    val isLikeSubtype: Boolean
        get() = "like" == subtype

    val isAttributionLike: Boolean
        get() = "like" == type

    val isAttributionAdd: Boolean
        get() = !isAttributionTweet && "status" == type

    val isActivityItem: Boolean
        get() = isType("activity")

    fun socialServiceName(): String? {
        return if (flipboardSocialId != null) "flipboard" else service
    }

    fun isType(type: String): Boolean {
        return this.type == type
    }

    val isMraidAdx: Boolean
        get() = isType("mraid-adx")

    val isNativeAdx: Boolean
        get() = isType("native-adx")

    val isMraidAd: Boolean
        get() = isType("mraid")

    val isNativeAd: Boolean
        get() = isType("native-ad")

    val isDfpCustomTemplateAd: Boolean
        get() = isNativeAdx && dfpNativeCustomTemplateAd != null

    /**
     * @return true if the ad is a 1x1 mraid ad.
     */
    val isMraidFullBleed: Boolean
        get() {
            if (isType("mraid-adx")) {
                val dfpSize = dfp_ad_sizes?.firstOrNull()
                if (dfpSize != null && dfpSize.width == 1 && dfpSize.height == 1) {
                    return true
                }
            }
            // An mraid-adx item is full-bleed when its first DFP size is 1x1; a plain mraid item
            // uses its own size instead.
            return isType("mraid") && size?.width == 1 && size?.height == 1
        }

    val isAdWithWebView: Boolean
        get() = isMraidAd || isMraidAdx || isNativeAdx || refersTo?.isAdWithWebView ?: false

    val canMute: Boolean
        get() = sourceDomain.run {
            // A blank or missing source domain can never be muted, nor can domains on the
            // configured immune list.
            !isNullOrBlank() && !FlipboardSettings.config.muteImmuneDomainList.contains(sourceDomain)
        }

    fun interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    /**
     * Observers are held weakly so a registered view does not keep itself alive through the item.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyValue {
        ArrayList(5)
    }

    internal fun notifyCommentaryChanged() {
        // Iterates over a copy because dead references are removed from the live list during the
        // loop, and an observer may add or remove observers in its callback.
        for (o in commentaryChangedObservers.toList()) {
            val observer = o.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(o)
            }
        }
    }

    fun isAuthor(user: UserManager): Boolean {
        val uid = primaryItem.userid
        // A uid of "0" never counts as the author, even if the item's userid is also "0"; a null
        // uid gives false.
        return user.uid?.run {
            "0" != this && user.uid == uid
        } ?: false
    }

    fun shouldFetchActivity(now: Long): Boolean {
        // activityExpires starts at 0, so a new item always needs a fetch until setActivity stores
        // an expiry.
        return activityExpires <= now
    }

    fun canFetchActivity(): Boolean {
        return FeedItemValidator.postTypes.contains(type) && canFetchCommentary
    }

    fun setActivity(item: CommentaryResult.Item<FeedItem>?, expiration: Long) {
        if (item != null) {
            FlipboardManager.instance.runOnUiThread {
                activityExpires = expiration
                // The change check must run before the merge, because afterwards the commentary
                // already holds the new data and would compare equal.
                val changed = commentary.hasChanged(item)
                commentary = commentary.mergeInto(item)
                // Observers hear only about real changes, unlike setNewCommentary, which always
                // notifies.
                if (changed) {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    /**
     * @param service The ConfigService object associated with this section.
     * @return true if the service has been configured to support 'like'.
     */
    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    /**
     * @param service The ConfigService object associated with this section.
     * @return true if the service has been configured to support 'unlike'.
     */
    fun canUnlike(service: ConfigService): Boolean {
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    /**
     * @param service The ConfigService object associated with this section.
     * @return true if the service has information about how to share.
     */
    fun canShare(service: ConfigService): Boolean {
        val serviceTitles = service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null
        return canShare && service.canShare && serviceTitles
    }

    /**
     * @return true if this FeedItem is 'like'-able.
     */
    val isLikeable: Boolean
        get() = canLike && !socialActivityId.isNullOrBlank()

    /**
     * @return true if this FeedItem is 'like'-able and has been liked by the user.
     */
    val isLiked: Boolean
        get() {
            val account = FlipboardManager.instance.currentUser.findAccountByService(AuthResult.flipboard.name)
            // Needs a Flipboard account; with none signed in, the item is never reported as liked.
            return isLikeable && account != null && commentary.isLiked(account.service, account.serviceId)
        }

    /**
     * Marks or unmarks this FeedItem as being 'like'-ed by the user.
     *
     * @param value True if the user likes this FeedItem, False to unlike it.
     */
    fun setLiked(value: Boolean) {
        if (isLikeable) {
            FlipboardManager.instance.let { instance ->
                instance.currentUser.findAccountByService(AuthResult.flipboard.name)?.let { a ->
                    if (commentary.setLiked(value, a.service, a.serviceId, a.userid, a.name, a.avatar)) {
                        // Notification happens only when setLiked reports a change, and is posted
                        // to the main thread like other commentary updates.
                        instance.runOnUiThread { notifyCommentaryChanged() }
                    }
                }
            }
        }
    }

    /**
     * Marks this FeedItem as being 'shared' by the user.
     */
    fun setShared() {
        FlipboardManager.instance.runOnUiThread {
            // The account is looked up by this item's service, not the Flipboard service used for
            // likes; with no matching account nothing is recorded.
            FlipboardManager.instance.currentUser.findAccountByService(service)?.let { a ->
                commentary.setShared(a.service, a.serviceId, a.userid, a.name, a.avatar)
                notifyCommentaryChanged()
            }
        }
    }

    /**
     * Adds an observer for receiving notification if commentary or like status changes.
     */
    fun addObserver(observer: CommentaryChangedObserver) {
        var found = false
        for (i in commentaryChangedObservers) {
            // Identity check against live references stops the same observer being registered
            // twice.
            if (i.get() === observer) {
                found = true
                break
            }
        }
        if (!found) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    /**
     * Removes an observer, if it exists.
     */
    fun removeObserver(observer: CommentaryChangedObserver) {
        for (i in commentaryChangedObservers.filter { it.get() === observer }) {
            commentaryChangedObservers.remove(i)
        }
    }

    val imageUrl: String?
        get() {
            if (isVideo && posterImage != null) {
                return posterImage?.image
            }
            // For albums, the first sub-item that yields any image URL is used before this item's
            // own images.
            return (if (isAlbum) items?.run {
                    this.mapNotNull { it.imageUrl }.takeIf { it.isNotEmpty() }?.get(0)
                } else null)
                ?: inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        }

    val videoUrl: String?
        get() = videoSiteURL ?: sourceURL

    val largestUrl: String?
        get() = getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE)

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    fun hasSocialContext(): Boolean {
        return isStatus || !referredByItems.isNullOrEmpty()
    }

    fun hasReferredByItems(): Boolean {
        return !referredByItems.isNullOrEmpty()
    }

    /**
     * Checks referredByItems for items with an author display name.

     * @return true if it contains at least one such item.
     */
    fun hasItemActionBarAttribution(): Boolean {
        referredByItems?.run {
            if (isEmpty()) {
                return false
            }
            for (feedItem in this) {
                if (feedItem.authorDisplayName != null) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * @return true if the primary item is not its own original and is not from Flipboard.
     */
    fun hasRetweetAttribution(): Boolean {
        // True when the primary item wraps an original and is not a Flipboard item;
        // hasDoubleChinAttribution covers the Flipboard case.
        return primaryItem.let { it !== it.findOriginal() && it.service != "flipboard" }
    }

    /**
     * @return true if FeedItem has the standard (double chin) attribution header.
     */
    fun hasDoubleChinAttribution(): Boolean {
        return primaryItem.let {
            val original = it.findOriginal()
            original !== it && it.service == "flipboard"
        }
    }

    fun hideTimelineDate(): Boolean {
        return hideTimelineDate || dateCreated == 0L
    }

    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        return availableImage?.run {
            // Items with a positive nsfw value are never shown full-bleed.
            if (this@FeedItem.nsfw > 0) {
                return false
            }
            val density = FlipboardManager.instance.resources.displayMetrics.density
            // Screen sizes are divided by density, so they are compared with the image's original
            // dimensions in density-independent units.
            val width = DimensionUtils.getScreenWidth() * widthFraction / density
            val height = DimensionUtils.getScreenHeight() * heightFraction / density

            when {
                // The image must be at least as large as the target area in both directions, or it
                // would be scaled up.
                original_width < width || original_height < height -> false
                !canShowFullBleed() -> false
                else -> kotlin.math.abs(aspectRatio() - (width / height)) < FlipboardSettings.config.imageMaxFullBleedRatioDifference
            }
        } ?: false
    }

    fun canShowOnCover(): Boolean {
        return inlineImage?.canShowOnCover()
            ?: false || albumArtImage?.canShowOnCover() ?: false || image?.canShowOnCover() ?: false
    }

    /**
     * This function will try to give you what it thinks is the best caption text for a given item.
     *
     * @return a String which contains the Caption Text.
     */
    val captionText: String?
        get() {
            val primaryItem = primaryItem
            if (primaryItem.isRetweetText) {
                return null
            }
            // The isRetweetText check always holds here because that case returned just above.
            val primaryItemHasRetweet = primaryItem.isAttributionTweet && !primaryItem.isRetweetText && primaryItem.findOriginal() != primaryItem
            val attributedItem = referredByItems?.firstOrNull()

            val text = if (primaryItemHasRetweet) {
                plainText
            } else if (null != attributedItem && !attributedItem.isType("comment")
                && !attributedItem.plainText.isNullOrEmpty() && !attributedItem.isRetweetText
                && (title.isNullOrEmpty() || !title.equals(attributedItem.plainText, true))) {
                attributedItem.plainText
            } else {
                captionItem?.text
            }
            return text?.takeIf {
                // Text that is nothing but a URL is not used as a caption.
                !Patterns.WEB_URL.matcher(it).matches()
            }
        }

    /**
     * @return the primary item if its text is not empty and differs from the title.
     */
    val captionItem: FeedItem?
        get() {
            val primaryItem: FeedItem = primaryItem
            val title: String? = primaryItem.plainText
            // The primary item is used only when it is a separate referring item with non-empty
            // text that differs from this item's title, ignoring case.
            if (primaryItem !== this && !TextUtils.isEmpty(title) && !this.title.equals(title, true)) {
                return primaryItem
            }

            return null
        }

    val dfpMediaContent: MediaContent?
        get() {
            return dfpUnifiedNativeAd?.mediaContent
        }

    /**
     * @return the first referring item that is a status
     */
    val flipAttributionItem: FeedItem?
        get() = referredByItems?.let { referredByItems -> referredByItems.firstOrNull { it.isStatus } }

    val relatedTopicTags: List<String>
        get() = relatedTopics.map { it.topicTag }

    /**
     * @return all related topic section links
     */
    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()


    /**
     * Returns the related topic tags of this item and, recursively, of its items and inline items.
     */
    val brandSafetyAdjacentTopics: Set<String>
        get() = mutableSetOf<String>().apply {
            addAll(relatedTopicTags)
            // Topics are gathered recursively from nested items and inline items into one set, so
            // repeated tags appear once.
            this@FeedItem.items?.forEach { item -> addAll(item.brandSafetyAdjacentTopics) }
            this@FeedItem.inlineItems?.forEach { item -> addAll(item.brandSafetyAdjacentTopics) }
        }

    /**
     * Return set of keywords used for brand safety.
     * The title words are collected, then the configured useless words for the current language are removed.
     */
    val brandSafetyKeywords: Set<String>
        get() = mutableSetOf<String>().apply {
            strippedTitle?.let { NLPProvider.tokenizer.tokenize(it, 0) }
                ?.map { word -> NLPProvider.wordTypes.lookup(word, "").lowercase(Locale.getDefault()) }
                .run {
                    addAll(this ?: emptyList())
                }
            this@FeedItem.items?.forEach { item -> addAll(item.brandSafetyKeywords) }
            this@FeedItem.inlineItems?.forEach { item -> addAll(item.brandSafetyKeywords) }

            val toRemoveKeys: List<String> = FlipboardSettings.config.adBrandSafetyUselessWords[Locale.getDefault().language] ?: emptyList()
            // Configured filler words for the device language are removed after the child keywords
            // are added, so children's filler words are dropped as well.
            removeAll(toRemoveKeys.map { it.lowercase(Locale.getDefault()) })
        }

    /**
     * Returns the brand safety tags of this item and, recursively, of its items and inline items.
     */
    val brandSafetyTags: Set<String>
        get() = mutableSetOf<String>().apply {
            val resultItem = additionalUsage?.get("brandSafety")
            @Suppress("UNCHECKED_CAST")
            addAll(resultItem as? ArrayList<String> ?: emptyList())

            this@FeedItem.items?.forEach { item -> addAll(item.brandSafetyTags) }
            this@FeedItem.inlineItems?.forEach { item -> addAll(item.brandSafetyTags) }
        }

    val maxDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { adSize -> adSize.width }?.maxOrNull() ?: 300

    val minDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { adSize -> adSize.width }?.minOrNull() ?: 300

    val maxDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { adSize -> adSize.height }?.maxOrNull() ?: 250

    val minDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { adSize -> adSize.height }?.minOrNull() ?: 250

    /**
     * @return true if second FeedItem represents the same source as this one
     */
    fun hasSameSourceUrl(other: FeedItem): Boolean {
        var hasSameSourceUrl = false
        // The AMP URLs are compared only when the other item is AMP, and each side falls back to
        // its refersTo item's URL.
        if (other.isAMP) {
            val ampSource = sourceAMPURL ?: refersTo?.sourceAMPURL
            val otherAMPSource = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL
            if (ampSource != null && ampSource == otherAMPSource) {
                hasSameSourceUrl = true
            }
        } else {
            val source = sourceURL ?: refersTo?.sourceURL
            val otherSource = other.sourceURL ?: other.refersTo?.sourceURL
            // Two missing source URLs never count as a match.
            if (source != null && source == otherSource) {
                hasSameSourceUrl = true
            }
        }
        return hasSameSourceUrl
    }

    val topicName: String?
        get() = (authorSectionLink ?: topicSectionLink)?.title

    val customizerVideoUrl: String?
        get() = customizer?.url

    /**
     * @return the croppable images of this item and its inline image items, up to maxImagesToGet images.
     */
    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        val inlineImages = inlineItems?.filter { it.isImage } ?: emptyList()
        // This item's image comes first; inline image items follow in order, and images marked
        // no-crop are skipped.
        val images = (listOf(this) + inlineImages).mapNotNull { it.availableImage }.filter { !it.noCrop() }
        return images.take(maxImagesToGet)
    }

    /**
     * @return number of shown images.
     */
    fun getImageCount(): Int {
        fun shouldShowImage(image: Image?): Boolean {
            return image != null && !image.noCrop()
        }

        // Counts this item's image plus inline image items, skipping no-crop images; an album
        // still counts as one.
        return (if (shouldShowImage(availableImage)) 1 else 0) + (inlineItems?.filter {
            it.isImage && shouldShowImage(it.availableImage)
        }?.size ?: 0)
    }

    val originalItem: FeedItem?
        get() = original ?: originalFlip

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    @delegate:Transient
    val strippedTitle: String? by lazy {
        title?.let { UrlDecoder.stripHTML(it) }
    }

    @delegate:Transient
    val plainText: String? by lazy {
        text?.let { UrlDecoder.stripHTML(it) }
    }

    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.firstOrNull { item ->
            item.isVideo && item.h264URL != null && item.width > -1 && item.height > -1
        }

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull { item ->
            item.isVideo && (item.h264URL != null || "youtube.com" == item.sourceDomain && item.sourceURL != null) && item.width > -1 && item.height > -1
        }

    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints

    /**
     * @return true if this group should be shown as a DiscoMod
     */
    val isDiscoMod: Boolean
        get() {
            return FlipboardManager.instance.isPhone && isGroup
                    && "discoveryModule" == groupRenderHints?.preferredLayoutStyle
        }

    /**
     * @return true if this group should be shown as Story board
     */
    val isStoryBoard: Boolean
        get() {
            return FlipboardManager.instance.isPhone
                    && "carousel" == groupRenderHints?.preferredLayoutStyle
        }

    val isStoryboardSection: Boolean
        get() = isSection && "bundle" == section?.feedType

    val isSponsoredStoryboard: Boolean
        get() = (refersTo ?: this).let { it.dfpNativeCustomTemplateAd != null && it.isStoryboardSection }

    val isRecommendedMagazines: Boolean
        get() = "recommendedMagazines" == groupType

    val isRecommendedTopics: Boolean
        get() = "recommendedTopics" == groupType

    /**
     * @return the gallery layout from the FeedItem customizer render hints.
     */
    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return customizer?.customizations?.itemRenderHints?.galleryLayout;
    }

    /**
     * @return the overlays from the FeedItem customizer render hints.
     */
    fun getOverlayCustomizations(): List<OverlayCustomizations>? {
        return itemRenderHints?.overlays;
    }

    val idString: String?
        get() = id?.toString()

    /**
     * @return the section link of subsection type with a feature link type, if any.
     */
    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull { sl -> "subsection" == sl.type && "feature" == sl.linkType }

    /**
     * @return true if the item has similar items.
     */
    val isRoundUp: Boolean
        get() = !similarItems.isNullOrEmpty()

    /**
     * @return the section id to be used when item is flagged
     */
    fun getSectionIdToReportWhenFlagged(): String? {
        val reason = reason?.sectionLinks?.firstOrNull()
        val section = reason?.remoteid ?: sectionID
        // Only the cover-stories section is replaced by the author section of this or the primary
        // item, whichever has section links.
        return if ("auth/flipboard/coverstories" != section) {
            section
        } else {
            ( if (primaryItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty())
                this
            else
                primaryItem
             ).authorSectionLink?.remoteid?.takeIf { it.isNotEmpty() } ?: section
        }
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNullOrEmpty() == false
    }

    /**
     * @return the additional usage of this item merged with that of its parent groups.
     */
    fun findAdditionalUsage(): Map<String, Any> {
        return linkedMapOf<String, Any>().apply {
            additionalUsage?.let { putAll(it) }
            // Parent group entries are added last, so they overwrite this item's entries with the
            // same key.
            parentGroup?.let { putAll(it.findAdditionalUsage()) }
        }
    }

    fun findOriginal(): FeedItem {
        // Follows original first, then originalFlip, down to the root; a cycle in these links
        // would never end.
        original?.let {
            return it.findOriginal()
        }
        originalFlip?.let {
            return it.findOriginal()
        }

        //is this a root FeedItem?
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // The hashCode property is the item's own field, not hashCode(); equality also needs the
        // very same placed ad, so one story in two ad slots differs.
        return other is FeedItem && other.id == id && hashCode == other.hashCode && flintAd === other.flintAd
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // Combines the same three parts that equals compares, so equal items give equal hashes.
        result = 31 * result + hashCode.hashCode()
        result = 31 * result + (flintAd?.hashCode() ?: 0)
        return result
    }

    companion object {

        const val CONTENT_QUALITY_HIGH = "high"

        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80

        private fun stripInitialIndentsAndNewlines(text: String): String {
            val firstInCaption: String
            val rest: String?

            // Split caption to improve whitespace stripping.
            if (text.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                // Only the first 80 characters are flattened; e.g. a 200-character text has
                // characters 0 to 79 stripped and 80 to 199 left unchanged.
                firstInCaption = text.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                rest = text.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, text.length)
            } else {
                // If the string is really short (like the title) apply to the whole text.
                firstInCaption = text
                rest = null
            }

            // Strip the initial indents and newlines.
            val strippedText = firstInCaption.replace("\r\n", " ").replace("\n", " ").replace("\t", " ")

            // Piece back together.
            return strippedText + (rest ?: "")
        }

        val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy {
            object : DiffUtil.ItemCallback<FeedItem>() {
                override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    // Items are matched by id only, while content sameness uses equals, which also
                    // compares hashCode and the placed ad.
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem == newItem
                }
            }
        }
    }
}
