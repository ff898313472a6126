/*
 * Holds every remote setting as a mutable property, grouped by area: links, version prompts,
 * network and feed tuning, notifications, features, web views and ads. Property names are the JSON
 * keys as they stand, capitals included, so renaming a property stops it being read. Non-null
 * collections start empty, while nullable ones stay null when absent and must be checked before
 * use. The only behaviour is the read-only accessor for noDynamicHomeMinimumUidV2 and the nested
 * Pin entry type.
 */
package flipboard.model

/**
 * The app's remote settings (config.json). Every field has a default, used when the file lacks
 * it.
 */
class ConfigSetting {
    /** Parse streamed feeds with Gson's streaming reader (else one item a line). */
    var UseGsonJsonReader: Boolean = false
    // Links
    var accountHelpURLString: String? = null
    /**
     * The link strings are all nullable and stay null when the file omits them, so each must be
     * checked before it is opened.
     */
    var privacyPolicyURLString: String? = null
    var termsOfUseURLString: String? = null
    var communityGuidelinesURLString: String? = null
    var copyrightUrl: String? = null
    var trademarkUrl: String? = null
    var appRatingURL: String? = null
    /** Where the Briefing (Boxer) build sends its users to rate the app. */
    var appRatingBriefingURL: String? = null
    var appDownloadURL: String? = null
    var appDownloadUrlForShareItem: String? = null
    var appDownloadUrlForShareMagazine: String? = null
    var appDownloadUrlForSharePackage: String? = null
    var defaultMagazineImageURLString: String? = null

    // App versions and prompts
    var appMinimumVersion: String? = null
    /**
     * Versions are kept as strings, null when absent; the counts and durations below default to 0.
     */
    var appLatestVersion: String? = null
    var maxUpdateAlerts: Int = 0
    var minLaunchesToDisplayUpdate: Int = 0
    var maxTimesToDisplayRateMe: Int = 0
    var minLaunchesToDisplayRateMe: Int = 0
    var minTimeToDisplayRateMe: Long = 0
    var minTimeToDisplayRateMeAfterRateLater: Long = 0
    var happyUserHasOwnLocale: Boolean = false
    var happyUserMinimumDaysSinceLastCrash: Int = 0
    var happyUserMinimumDetailViewsSinceLastCrash: Int = 0
    var activeUserMinimumAppUsesPeriod: Int = 0
    var activeUserMinimumAppUsesLastPeriod: Int = 0
    var showThanks: Boolean = false
    var showThanksForNonSamsungDevices: Boolean = false
    /**
     * Most counts here default to 0; this one defaults to 6 when the file omits it.
     */
    var passwordMinLength: Int = 6
    var invalidateSessionWhenUserLogsOut: Boolean = false
    var debugUsers: List<String> = emptyList()
    /** SHA-1 hashes of the accepted pins (FlipboardManager.matchesPin); null accepts every pin. */
    var pins: List<Pin>? = null

    // Network, sync and feed
    var pingIntervalSeconds: Int = 0
    var pauseNetworkAfterBackgroundedDelay: Long = 0
    var pauseNetworkAfterBackgroundedDelayWifi: Long = 0
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    var magazineFetchInterval: Long = 0
    var usageSessionRefreshInterval: Long = 0
    /**
     * The name gives this age in milliseconds, while maxStateRestoreAgeSeconds below is in
     * seconds, so keep the units apart when comparing them.
     */
    var itemStateRestoreMaximumAgeIntervalMillis: Long = 0
    /** How long (s) a saved home carousel state is restored (HomeCarouselView). */
    var maxStateRestoreAgeSeconds: Long = 0
    /** Comment lists use FixedLinearLayoutManager (CommentsView). */
    var useFixedLayoutManager: Boolean = false
    var FeedFetchInitialItemCount: Int = 0
    var FeedFetchLoadMoreItemCount: Int = 0
    var LogUpdateFeedFailuresCausedByNetworkErrors: Boolean = false
    var enableResetUserInterceptor: Boolean = false
    var reregisterFcmTokenOnNewAppVersion: Boolean = false
    /**
     * Private with only a hand-written getter, so other code can read the value but never change
     * it.
     */
    private var noDynamicHomeMinimumUidV2: Long = 0
    fun getNoDynamicHomeMinimumUidV2(): Long = noDynamicHomeMinimumUidV2
    var notificationFetchLimitOverride: Int = 0
    var undoScrollToTopThreshold: Int = 0
    var historyMaxItemCount: Int = 0
    var maxFavoritesCount: Int = 0
    var maxNumberEmailsPerLookupRequest: Int = 0
    var nGLFeedConfigs: List<NglFeedConfig> = emptyList()
    var forceNglForTopicSpaces: Boolean = false
    /**
     * The three topic lists are nullable and null when absent, unlike the collections here that
     * default to empty lists.
     */
    var topicLocales: List<String>? = null
    var topicLanguageCodes: List<String>? = null
    var topicCountryCodes: List<String>? = null
    var muteImmuneDomainList: List<String> = emptyList()
    var imageMaxFullBleedRatioDifference: Float = 0f
    /**
     * Like the other blacklists here, this stays null rather than empty when the file omits it.
     */
    var imageAttributionDomainBlacklist: List<String>? = null
    var allowedVideoFileExtensions: List<String>? = null
    var allowedVideoMimeTypes: List<String>? = null

    // Push notifications
    var pushNotificationSettings: List<String>? = null
    /**
     * Nullable, like the settings list above; null differs from an empty map, so check before
     * reading a key.
     */
    var pushNotificationSettingsDefaults: Map<String, Boolean>? = null
    var pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null
    var enableGroupNotification: Boolean = false
    /** "disabled" turns the section page templates off (feeds then end without a pull-to-load page). */
    var sectionTemplates: String? = null

    // Features
    var enableVenetia: Boolean = false
    var enableStorySearch: Boolean = false
    var enablePersonalizeForYou: Boolean = false
    var enableSamsungSso: Boolean = false
    var disableUserCommsApi: Boolean = false
    var readerEnabled: Boolean = false
    var readerEduEnabled: Boolean = false
    var readerLocaleBlacklist: List<String>? = null
    var allowSharingImageData: Boolean = false
    var allowUsingPreloadedArticleContent: Boolean = false
    var photoSaveDomainBlacklist: List<String>? = null
    var defaultShareTextEnabled: Boolean = false
    /** Custom boards in the boards list show no placeholder summary line. */
    var hideCustomBoardPlaceholderSummary: Boolean = false
    var facebookSingleSignOnReadPermissions: String = ""
    var modifyUserAgentForTabletServiceLogin: Boolean = false
    var installFlipboardShortcutFromBriefing: Boolean = false
    var enableFlipboardIconInAppDrawerFromBriefing: Boolean = false
    var forYouRecommendedTopicDisplayCount: Int = 0
    var forYouRecommendedMagazineDisplayCount: Int = 0
    var forYouSearchTopicDisplayCount: Int = 0
    var forYouSearchMagazineDisplayCount: Int = 0
    var flipboardTVMaxItemsToShow: Int = 0
    var flipboardTvLocalRemoteId: String? = null
    var flipboardTvHomeContents: List<FlipboardTvContentGroup> = emptyList()
    var flipboardTvHomeContentsNoSub: List<FlipboardTvContentGroup> = emptyList()
    var playerAutoPlayCountDownSeconds: Int = 0

    // Web views
    var enableWebViewJavascript: Boolean = true
    var enableWebViewReloadCache: Boolean = false
    var allowWebViewDarkModeForAllWebPages: Boolean = false
    var webViewClearCacheTimeout: Long = 0
    var webViewClearCacheProgressLimit: Int = 0
    var webViewAppIntentBlacklist: List<String>? = null
    var domainsToAllowAutoPlayInWebView: List<String> = emptyList()

    // Ads
    var adPacing: Map<String, List<Int>> = emptyMap()
    /**
     * Same shape as adPacing; each setting with an NGL suffix pairs with a plain one (adPrep,
     * adInsertionRange).
     */
    var adPacingNGL: Map<String, List<Int>> = emptyMap()
    /**
     * Defaults to -1, not 0, when the file omits it, as does adPrepNGL.
     */
    var adPrep: Int = -1
    var adPrepNGL: Int = -1
    var adInsertionRange: Int = 0
    var adInsertionRangeNGL: Int = 0
    var sendAdUsageEventsToFlint: Boolean = false
    var disableRenderRateFlipBeforeFirstAd: Boolean = false
    var disableAdReportButton: Boolean = false
    var disableAdReportAttachmentUpload: Boolean = false
    var disableAmazonTAM: Boolean = false
    var disableAmazonTAMBriefing: Boolean = false
    var disableOpenMeasurementSDK: Boolean = false
    var disableWhitespaceTapsInDFPNativeAds: Boolean = false
    var enableBrandSafetyPerformanceTracking: Boolean = false
    var enableBriefingDfpPersistentVideoAds: Boolean = false
    var showPersistentVideoTimeoutSeconds: Int = 0
    var dfpMraidAdsTimeoutSeconds: Int = 0
    var briefingMraidAdsTimeoutSeconds: Int = 0
    /**
     * Maps string keys to version strings and is empty by default, as is the map below.
     */
    var dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    var dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()
    /**
     * The native and custom-template minimum versions are nullable strings, null when absent.
     */
    var dfpMinAppVersionNative: String? = null
    var dfpMinAppVersionNativeBriefing: String? = null
    var dfpMinAppVersionNativeCustomTemplate: String? = null
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    var dfpMinAppVersionFSACustomTemplate: String? = null
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
    var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = null
    var adBrandSafetyMinAppVersion: String? = null
    /**
     * Same Map<String, List<String>> shape as BrandSafetyKeys.keywords, and empty by default.
     */
    var adBrandSafetyUselessWords: Map<String, List<String>> = emptyMap()
    var useBrandSafetyWith300x250BannerAds: Boolean = false
    var useBrandSafetyWith300x600BannerAds: Boolean = false
    var useBrandSafetyWithFullscreenBannerAds: Boolean = false
    var useBrandSafetyWithNativeSystemTemplateAds: Boolean = false
    var prerollVideoAdTag: String? = null
    var prerollVideoMinAppVersion: String? = null
    var prerollVideoAdMinContentDuration: Int = 0
    var prerollVideoAdPacingMinSecondsBetweenAds: Int = 0
    var prerollVideoAdPacingPercentToCallAd: Int = 0

    /** One entry of [pins]. */
    class Pin {
        /**
         * Each pins entry is a JSON object holding its hash under this key; an entry without it
         * leaves null.
         */
        var pin: String? = null
    }
}
