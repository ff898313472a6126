/*
 * Decides by item type whether a FeedItem has the content needed to display it. It also keeps
 * process-wide counters of preloaded and shared-image data, which are reported as usage events.
 * validateItem tries an ordered else-if chain of type checks; only the first branch whose whole
 * condition holds applies, and an item matching no branch is valid. Failed checks log a warning
 * and, when recordError is set, send an IllegalArgumentException with the item's JSON to crash
 * reporting. Nested items (originals, refersTo targets and group children) are checked recursively
 * through isValidItem. submitAllUsage empties each counter pair into at most one event.
 */
package flipboard.service;

import app.feed.CrashReportingKt;
import app.feed.Logger;
import json.JsonMapper;
import app.util.MathUtils;

import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FeedItemValidator {
    public static final List<String> postTypes = MathUtils.listOf(new String[]{"post", "status", "image", "video", "album", "audio", "section", "sectionCover"});
    public static final List<String> pageboxTypes = MathUtils.listOf(new String[]{"pageboxList", "pageboxGrid", "pageboxAddService",
            "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile"});
    /**
     * These atomics can be updated from several threads without losing counts. submitAllUsage
     * reads them and resets them to zero.
     */
    public static final AtomicInteger preloadCount = new AtomicInteger();
    public static final AtomicLong preloadBytes = new AtomicLong();
    public static final AtomicInteger shareImageCount = new AtomicInteger();
    public static final AtomicLong shareImageBytes = new AtomicLong();

    public static FeedItem unwrapActivityItem(FeedItem feedItem) {
        // Returns the activity item's refersTo target, which may be null. Other items, and null,
        // come back unchanged.
        if (feedItem != null && feedItem.isActivityItem()) {
            return feedItem.getRefersTo();
        }
        return feedItem;
    }

    private static boolean hasValidOriginal(FeedItem feedItem) {
        // findOriginal returning the item itself means there is no separate original. Only a
        // distinct, valid original counts, which also stops recursion on the same item.
        FeedItem original = feedItem.findOriginal();
        return (original != feedItem) && isValidItem(original);
    }

    public static boolean isValidItem(FeedItem feedItem) {
        return validateItem(feedItem, true);
    }

    /**
     * The public entry point always passes true. Nested checks go through isValidItem, so they
     * record errors too.
     */
    private static boolean validateItem(FeedItem feedItem, boolean recordError) {
        if (feedItem == null) {
            return false;
        }
        boolean isValid = true;
        // For example, a status with null plain text, null or empty URLs and no valid original is
        // rejected as "empty_status". Any one of text, a URL or a valid original passes this
        // check.
        if (feedItem.isStatus() && feedItem.getPlainText() == null && (feedItem.getUrls() == null || feedItem.getUrls().isEmpty()) && !hasValidOriginal(feedItem)) {
            Logger.MAIN.warn("Got empty status update");
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("empty_status"), JsonMapper.toJson(feedItem));
            }
        } else if (feedItem.isPost() && (feedItem.getStrippedTitle() == null || feedItem.getStrippedTitle().isEmpty()) && (feedItem.getStrippedExcerptText() == null || feedItem.getStrippedExcerptText().isEmpty())) {
            // Reached for a post whose stripped title and stripped excerpt are both null or empty.
            // Either one being non-empty passes.
            Logger.MAIN.warn("Got invalid post item");
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_post_item"), JsonMapper.toJson(feedItem));
            }
        } else if (feedItem.isImage() && feedItem.getAvailableImage() == null) {
            Logger.MAIN.warn("Got empty image");
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("empty_image"), JsonMapper.toJson(feedItem));
            }
        } else if (feedItem.isVideo() && feedItem.getCustomizerVideoUrl() == null && feedItem.getAvailableImage() == null) {
            // A video fails only when both the customizer video URL and the available image are
            // null.
            Logger.MAIN.warn("Got invalid video");
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_video"), JsonMapper.toJson(feedItem));
            }
        } else if (feedItem.isSection() && feedItem.getDetailSectionLink() == null) {
            Logger.MAIN.warn("Got invalid section link");
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("empty_section_link"), JsonMapper.toJson(feedItem));
            }
        } else if (feedItem.isNativeAd() && !isValidItem(feedItem.getRefersTo())) {
            // No crash report is sent for the ad itself. Only the nested isValidItem call records
            // the failing target.
            Logger.MAIN.warn("Got invalid native ad");
            isValid = false;
        } else if (feedItem.isSectionCover() && !isValidSectionCover(feedItem)) {
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_section_cover_item"), JsonMapper.toJson(feedItem));
            }
            Logger.MAIN.warn("Got invalid section cover item");
        } else if (feedItem.isActivityItem() && !isValidItem(feedItem.getRefersTo())) {
            // Also catches a null refersTo, because isValidItem(null) returns false.
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_activity_item"), JsonMapper.toJson(feedItem));
            }
            Logger.MAIN.warn("Got invalid section cover item");
        } else if (feedItem.isAlbum() && (feedItem.getItems() == null || feedItem.getItems().isEmpty())) {
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_album_item"), JsonMapper.toJson(feedItem));
            }
            Logger.MAIN.warn("Got invalid album item");
        } else if (feedItem.isGroup()) {
            // A group needs a non-empty child list. Every child must be valid and must not itself
            // be a group, which allows only one level of nesting.
            isValid = feedItem.getItems() != null && !feedItem.getItems().isEmpty();
            // Validate subitems
            if (isValid) {
                for (FeedItem item : feedItem.getItems()) {
                    // A nested group ends the loop at once. A null child skips this test, but
                    // isValidItem(null) is false, so the group still fails.
                    if (item != null && item.isGroup()) {
                        Logger.MAIN.warn("Got group item within group item");
                        isValid = false;
                        break;
                    }
                    // The &= keeps the loop going after a failure, so every child is validated and
                    // reported. For example, children that are valid, invalid, valid give false
                    // after the middle one is recorded.
                    isValid &= isValidItem(item);
                }
            }
            // Unlike the other branches, the group warning is logged only when recordError is set.
            if (!isValid && recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("invalid_franchise_item"), JsonMapper.toJson(feedItem));
                Logger.MAIN.warn("Got invalid franchise item");
            }
        } else if ((feedItem.getItems() != null && feedItem.getItems().contains(null))) {
            // Applies to non-group items whose child list holds a null entry.
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("null_child_item"), JsonMapper.toJson(feedItem));
            }
            Logger.MAIN.warn("Got item with sub items containing null");
        } else if (feedItem.isActivityItem() && feedItem.getRefersTo() == null) {
            isValid = false;
            if (recordError) {
                CrashReportingKt.recordException(new IllegalArgumentException("activity_item_null_refersTo"), JsonMapper.toJson(feedItem));
            }
        }
        return isValid;
    }

    private static boolean isValidSectionCover(FeedItem item) {
        // Requires a section whose remoteid is non-null.
        return item.isSectionCover() && item.getSection() != null && item.getSection().remoteid != null;
    }

    private static void submitUsageCounts(UsageEvent.EventAction action, AtomicInteger count, AtomicLong byteCount, String displayStyle) {
        // getAndSet(0) reads and clears the count in one step, so increments made during a submit
        // go into the next batch. Bytes are cleared only when the count is positive.
        int counts = count.getAndSet(0);
        if (counts > 0) {
            UsageEvent eventLog = UsageEvent.create(action, UsageEvent.EventCategory.general);
            eventLog.set(UsageEvent.CommonEventData.display_style, displayStyle);
            // The number_items field carries the byte total, and view_count carries the item
            // count.
            eventLog.set(UsageEvent.CommonEventData.number_items, byteCount.getAndSet(0));
            eventLog.set(UsageEvent.CommonEventData.view_count, counts);
            eventLog.submit();
        }
    }

    public static void submitAllUsage() {
        // Both events are sent with a null display style.
        submitUsageCounts(UsageEvent.EventAction.use_preloaded_data, preloadCount, preloadBytes, null);
        submitUsageCounts(UsageEvent.EventAction.share_image_data, shareImageCount, shareImageBytes, null);
    }
}
