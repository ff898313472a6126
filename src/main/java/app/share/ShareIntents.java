/*
 * Turns a feed item into an outgoing share. A SharePackage starts with the item's id and source
 * URL and goes to a background thread, where shortening calls add short item, preview and section
 * links and buildShareText then writes the share text. Back on the main thread, shareItem routes
 * the package by the target intent's package name: to sendSmsIntent, to sendWhatsAppIntent, or to
 * fillShareIntent, which fills and launches the caller's own intent. It then submits a usage
 * event. Every shortening result is written onto the same mutable SharePackage, so later steps
 * read whichever fields the network calls managed to set.
 */
package app.share;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import util.ServiceUtils;
import app.util.StringFormatter;
import util.TextHelper;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.DialogHelper;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Locale;

import tracking.UsageTracker;

import app.R;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import functions.Mapper;

/**
 * This class deals with building the text that is shared alongside a link, sending the share intent, and tracking the shares.
 */
public final class ShareIntents {

    /**
     * Picks a message template by where the item is shared from. A non-private magazine, a topic
     * or a non-private profile gives text with the item link plus the section's title and short
     * link, but only when a section short link exists. Otherwise a section item gets a header from
     * buildShareHeader and a plain item gets the item template. Each template has a with-title
     * variant, used when no image is attached and the item has a title.
     */
    static String buildShareText(
            final FlipboardActivity activity,
            final Section section,
            final FeedItem item,
            String shortUrl,
            String shortSectionUrl,
            boolean shareHasImage
    ) {
        // A null or empty short link falls back to the item's full source URL, so a failed
        // shortening still leaves the templates the original link.
        if (TextUtils.isEmpty(shortUrl)) {
            shortUrl = item.getSourceURL();
        }
        // An attached image drops the title: imageUri set and title "Mars" gives false, so the
        // template without the title is used.
        boolean sharePrependItemTitle = !shareHasImage && item.getTitle() != null;
        // The section-context branches come first, so a section item shared from a topic with a
        // short section link uses the topic template. A private magazine or profile falls through
        // to the later branches.
        if (shortSectionUrl != null && section.isMagazine() && !section.isPrivate()) {
            // user's magazine
            if (sharePrependItemTitle) {
                return StringFormatter.format(activity.getString(R.string.share_magazine_with_title), item.getTitle(),
                        shortUrl, section.getDisplayTitle(), shortSectionUrl);
            }
            return StringFormatter.format(activity.getString(R.string.share_magazine),
                    shortUrl, section.getDisplayTitle(), shortSectionUrl);
        } else if (shortSectionUrl != null && section.isTopic()) {
            // topic
            if (sharePrependItemTitle) {
                return StringFormatter.format(activity.getString(R.string.share_topic_with_title), item.getTitle(),
                        shortUrl, section.getDisplayTitle(), shortSectionUrl);
            }
            return StringFormatter.format(activity.getString(R.string.share_topic),
                    shortUrl, section.getDisplayTitle(), shortSectionUrl);
        } else if (shortSectionUrl != null && section.isProfile() && !section.isPrivate()) {
            // user's profile
            if (sharePrependItemTitle) {
                return StringFormatter.format(activity.getString(R.string.share_profile_with_title), item.getTitle(),
                        shortUrl, section.getDisplayTitle(), shortSectionUrl);
            }
            return StringFormatter.format(activity.getString(R.string.share_profile),
                    shortUrl, section.getDisplayTitle(), shortSectionUrl);
        } else if (item.isSection()) {
            // share section text and link url
            String type = null;
            // The embedded section's feed type wins over the item's own feed type; here the type
            // only picks the header label in buildShareHeader.
            if (item.getSection() != null) {
                type = item.getSection().feedType;
            } else {
                type = item.getFeedType();
            }
            String title1 = item.getTitle() != null ? item.getTitle() : "";
            String title2 = "";
            String url1 = item.getSourceURL();
            String separator = "\n";
            return buildShareHeader(activity, type, title1, title2, url1, separator);
        } else if (sharePrependItemTitle) {
            return StringFormatter.format(activity.getString(R.string.share_item_with_title), item.getTitle(), shortUrl);
        } else {
            return StringFormatter.format(activity.getString(R.string.share_item), shortUrl);
        }
    }

    /**
     * Joins an optional type label followed by two separators, the non-empty titles each followed
     * by one separator, and finally the URL. For type "topic", title1 "Space", empty title2, url1
     * "u" and separator "\n", the result is the topic label, "\n\n", "Space\n" and "u". With the
     * empty separator that fillShareIntent passes, the pieces are joined directly.
     */
    private static String buildShareHeader(
            Activity activity,
            String type,
            String title1,
            String title2,
            String url1,
            String separator) {
        String textToShare = "";
        int typeStringId = 0;

        // Only the four listed feed types get a label; any other, null or empty type leaves the id
        // at 0, which skips the label.
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "magazine":
                    typeStringId = R.string.section_type_magazine;
                    break;
                case "bundle":
                    typeStringId = R.string.section_type_bundle;
                    break;
                case "profile":
                    typeStringId = R.string.section_type_profile;
                    break;
                case "topic":
                    typeStringId = R.string.section_type_topic;
                    break;
            }
        }

        if (typeStringId != 0) {
            textToShare += activity.getString(typeStringId) + separator + separator;
        }

        if (!TextUtils.isEmpty(title1)) {
            textToShare += title1 + separator;
        }
        if (!TextUtils.isEmpty(title2)) {
            textToShare += title2 + separator;
        }

        // The URL is always the last piece, added without a trailing separator.
        textToShare += url1;
        return textToShare;
    }

    /**
     * Nothing is shortened or launched until the caller subscribes. The returned stream emits the
     * single SharePackage after the target has been started and the usage event submitted. The
     * intent must name a component, since its package name decides the route.
     */
    public static Observable<?> shareItem(
            final FlipboardActivity activity,
            final Section section,
            final FeedItem item,
            final Intent intent,
            final String sourceNavFrom,
            final boolean isPromotedItem,
            final UsageEvent.Filter filter) {
        // The package begins with only the item id and source URL; the shortening step and the
        // text step add the remaining fields.
        SharePackage sharePkg = new SharePackage();
        sharePkg.id = item.getIdString();
        sharePkg.sourceURL = item.getSourceURL();

        // Switching to the IO scheduler before flatMap keeps the shortening calls and the text
        // building off the subscribing thread.
        Observable<SharePackage> fetchShortUrlsFlow = Observable.just(sharePkg).observeOn(Schedulers.io())
                .flatMap(createShortenFlow(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        // The text is built only after shortening, so it can use the short item
                        // and section links; an attached image leaves the title out.
                        boolean shareHasImage = sharePackage.imageUri != null;
                        sharePackage.text = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, shareHasImage);
                    }
                });

        // Intents are started on the main thread, and only after the share text exists.
        return fetchShortUrlsFlow.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        // The three listed SMS and chat packages get a new intent from
                        // sendSmsIntent, one messaging package gets sendWhatsAppIntent, and every
                        // other target has the caller's intent filled by fillShareIntent.
                        String packageName = intent.getComponent().getPackageName();
                        switch (packageName) {
                            case "com.google.android.apps.messaging":
                            case "com.android.mms":
                            case "com.google.android.talk":
                                sendSmsIntent(activity, sharePackage, packageName);
                                break;
                            case "com.whatsapp":
                                sendWhatsAppIntent(activity, sharePackage);
                                break;
                            default:
                                fillShareIntent(intent, sharePackage, activity, item);
                                break;
                        }

                        // The event is logged after the launch. Section items use the section
                        // category and all others the item category, and the target package name
                        // is passed along.
                        UsageEvent shareEvent = UsageTracker.createEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.share, section, item, packageName, -1);
                        if (item.isSection()) {
                            if (item.getSection() != null) {
                                // For a section item with an embedded section, the section's
                                // remote id is stored in the method field.
                                shareEvent.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                            }
                        }
                        if (isPromotedItem) {
                            shareEvent.set(UsageEvent.CommonEventData.promoted, true);
                        }
                        shareEvent.set(UsageEvent.CommonEventData.nav_from, sourceNavFrom);
                        if (filter != null) {
                            shareEvent.set(UsageEvent.CommonEventData.filter, filter);
                        }
                        shareEvent.submit(true);
                    }
                });
    }

    /**
     * Requests a section permalink using the section's remote id, title and image and writes it
     * into the given package's sectionUrl. The same package object is returned, so a parallel item
     * shortening writes to that same instance.
     */
    static Observable<SharePackage> shortenSectionUrl(final Section section, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getFlapClient().getClient().shortenSection(section.getRemoteId(), section.getDisplayTitle(), section.getImageUrl(), null, null)
                .subscribeOn(Schedulers.io())
                .map(new Mapper<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenSectionResponse response) {
                        sharePackage.sectionUrl = response.getPermalink();
                        return sharePackage;
                    }
                });
    }

    /**
     * Non-section items request both a direct article link and a preview link; section items
     * request one short link. Each result is written onto the passed package, which is then
     * emitted.
     */
    static Observable<SharePackage> shortenItemUrl(FlipboardActivity activity, final SharePackage sharePackage, final FeedItem item) {
        if (!item.isSection()) {
            return FlipboardManager.getInstance().getFlapClient().shortenUrlBothLinks(activity, null, sharePackage.sourceURL, item.getId())
                    .map(new Mapper<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse response) {
                            sharePackage.shortURL = response.getArticleDirectLink();
                            sharePackage.shortFlipboardPreviewUrl = response.getArticlePreviewLink();
                            return sharePackage;
                        }
                    });
        } else {
            return FlipboardManager.getInstance().getFlapClient().shortenUrl(activity, null, sharePackage.sourceURL, null)
                    .map(new Mapper<ShortenURLResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLResponse response) {
                            sharePackage.shortURL = response.result;
                            return sharePackage;
                        }
                    });
        }
    }

    /**
     * Fills and launches the caller's intent for any target that has no dedicated sender. Mail
     * clients get an HTML body with an excerpt, links, an app download link and an optional image;
     * other targets get plain text. The subject comes from the item kind, or from the author and
     * service for status items.
     */
    static void fillShareIntent(
            Intent intent,
            SharePackage sharePackage,
            FlipboardActivity activity,
            FeedItem item) {
        String text = null;
        // Falls back to the full source URL when shortening set no link; only null is checked
        // here, while buildShareText also treats an empty link as missing.
        String url = sharePackage.shortURL;
        if (url == null) {
            url = item.getSourceURL();
        }
        String shortFlipboardUrlAndType = sharePackage.shortFlipboardPreviewUrl;
        String subject = null;
        String title = null;

        // FLAG_ACTIVITY_NEW_DOCUMENT opens the target as a separate document task in the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // A status item's subject uses the author name and the normalized service name. One
        // service, matched case-insensitively, has its own label string; all others share a
        // generic one.
        if (item.isStatus()) {
            String statusTemplate = activity.getString(R.string.share_status_subject);
            String displayName = item.getAuthorDisplayName();
            String serviceName = ServiceUtils.normalizeServiceName(item.getService());
            if ("twitter".equalsIgnoreCase(serviceName)) {
                subject = StringFormatter.format(statusTemplate, activity.getString(R.string.share_status_twitter), displayName, serviceName);
            } else {
                subject = StringFormatter.format(statusTemplate, activity.getString(R.string.share_status_other), displayName, serviceName);
            }
        } else {
            // A null title becomes empty, so the subject and the later header calls receive a
            // string. Item kinds not listed below leave the subject null, and then no subject
            // extra is added.
            title = item.getTitle();
            if (title == null) {
                title = "";
            }

            if (item.isPost()) {
                subject = StringFormatter.format("", activity.getString(R.string.share_subject_post), title);
            } else if (item.isVideo()) {
                subject = StringFormatter.format("", activity.getString(R.string.share_subject_video), title);
            } else if (item.isImage()) {
                subject = StringFormatter.format("", activity.getString(R.string.share_subject_image), title);
            } else if (item.isAlbum()) {
                subject = StringFormatter.format("", activity.getString(R.string.share_subject_album), title);
            } else if (item.isAudio()) {
                subject = StringFormatter.format("", activity.getString(R.string.share_subject_audio), title);
            } else if (item.isSection()) {
                subject = StringFormatter.format(activity.getString(R.string.share_subject_section), title);
            }
        }

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Mail detection is a substring test on the component's string form. It is lowercased with
        // a fixed locale, so the check does not depend on the device language.
        boolean isMailClient = intent.getComponent().toString().toLowerCase(Locale.US).contains("mail");
        if (isMailClient) {
            text = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(text)) {
                intent.setType("text/html");
                // Removes soft hyphens (U+00AD) from the excerpt; an empty excerpt skips this
                // block and leaves the intent type unchanged.
                text = text.replaceAll(String.valueOf('\u00ad'), "");
                // A 450-character excerpt is cut to its first 297 characters before formatting;
                // one of exactly 300 characters stays whole.
                if (text.length() > 300) {
                    text = StringFormatter.format("", text.substring(0, 297));
                }
            }
        } else {
            if (item.isStatus()) {
                text = item.getPlainText();
            } else {
                text = item.getTitle();
            }
            // The one messaging component matched here shows both subject and text. When the text
            // is the item title and the subject already contains it, the text is dropped so the
            // title is not shown twice. The empty text then takes the fallback below, which sends
            // the URL.
            if (intent.getComponent().toString().toLowerCase(Locale.US).contains("samsung.android.messaging")) {
                // the subject and text are both added, so set one of them to null
                if (subject != null && text != null && text.equals(item.getTitle())) {
                    if (subject.contains(text)) {
                        text = null;
                    }
                }
            }
            intent.setType("text/plain");
        }
        // Resolves the feed type as in buildShareText; it picks the header label and the download
        // link below.
        String type = null;
        if (item.isSection() && item.getSection() != null) {
            type = item.getSection().feedType;
        } else {
            type = item.getFeedType();
        }
        // Text is rebuilt only when cleaning leaves nothing; otherwise the excerpt, title or
        // status text is sent as it is. Empty text is always replaced by content built from the
        // URL, or for a section shared to mail by the header.
        if (!TextUtils.isEmpty(text)) {
            String plainText = TextHelper.cleanText(text, 0);
            if (plainText.isEmpty()) {
                if (isMailClient) {
                    if (item.isSection()) {
                        text = buildShareHeader(activity, type, title, item.getDescription(), url, "");
                    } else {
                        text = StringFormatter.format("", text, activity.getString(R.string.share_email_article_label), url, url,
                                activity.getString(R.string.share_email_preview_label), shortFlipboardUrlAndType, shortFlipboardUrlAndType);
                    }
                } else {
                    text = StringFormatter.format("", text, url);
                }
            }
        } else {
            if (isMailClient) {
                if (item.isSection()) {
                    text = buildShareHeader(activity, type, title, item.getDescription(), url, "");
                } else {
                    text = StringFormatter.format("", url, url);
                }
            } else {
                // nothing else to share, fall back to the link
                text = url;
            }
        }

        // The download link depends on what is shared: bundle type is checked first, then any
        // section item, and articles get the rest.
        if (isMailClient) {
            String downloadURL;
            if ("bundle".equals(type)) {
                // it's a bundle
                downloadURL = FlipboardSettings.getConfig().getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                // share url is a section
                downloadURL = FlipboardSettings.getConfig().getAppDownloadUrlForShareMagazine();
            } else {
                // share url is an article
                downloadURL = FlipboardSettings.getConfig().getAppDownloadUrlForShareItem();
            }
            // The combined text and download line are parsed as HTML, so the extra holds styled
            // text rather than a plain String.
            intent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(StringFormatter.format("", text,
                            StringFormatter.format(activity.getString(R.string.share_email_download_app), downloadURL) +
                                    "" + downloadURL
                    )));
            // Only mail targets attach the image here, and doing so changes the MIME type to
            // image/jpeg, replacing the type set earlier.
            if (sharePackage.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        activity.startActivity(intent);
    }

    /**
     * Builds a new ACTION_SEND intent instead of reusing the caller's. The text goes into both the
     * sms_body extra and EXTRA_TEXT, so it is present under either key the target reads. A null
     * pkg leaves the intent without a package restriction.
     */
    static void sendSmsIntent(Activity activity, SharePackage sharePackage, String pkg) {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        if (pkg != null) {
            smsIntent.setPackage(pkg);
        }
        smsIntent.putExtra("sms_body", sharePackage.text);
        smsIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            smsIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            smsIntent.setType("image/jpeg");
        } else {
            smsIntent.setType("text/plain");
        }
        // The read-URI grant lets the receiving app open an attached image URI; the flag is added
        // for text-only shares too.
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(smsIntent);
    }

    /**
     * Builds the same kind of intent as sendSmsIntent, but pinned to one package and without the
     * sms_body extra. When no activity can handle it, ActivityNotFoundException is caught and a
     * dialog is shown instead.
     */
    static void sendWhatsAppIntent(Activity activity, SharePackage sharePackage) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            intent.setType("image/jpeg");
        } else {
            intent.setType("text/plain");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            DialogHelper dialogHelper = new DialogHelper(activity, "WhatsApp is not installed.");
            dialogHelper.show();
        }
    }

    /**
     * Returns the flatMap step that shareItem uses. Section items skip the network and use their
     * source URL as the short link. Other items shorten the item link, and when a source section
     * is given, the section link as well. Every network branch turns an error into the unchanged
     * package, so a failed shortening still lets the share go on with fallback links.
     */
    public static Mapper<SharePackage, Observable<SharePackage>> createShortenFlow(final FlipboardActivity activity, final Section sourceSection, final FeedItem item) {
        return new Mapper<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sharePackage) {
                // on failure, continue with the package unchanged
                Mapper<Throwable, SharePackage> onErrorReturn = new Mapper<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sharePackage;
                    }
                };
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else {
                    if (sourceSection == null) {
                        return shortenItemUrl(activity, sharePackage, item).onErrorReturn(onErrorReturn);
                    } else {
                        // Both calls change the same package. takeLast(1) waits until both
                        // complete and emits once, so downstream gets one package holding
                        // whichever of sectionUrl and shortURL succeeded.
                        return Observable.merge(
                                shortenSectionUrl(sourceSection, sharePackage).onErrorReturn(onErrorReturn),
                                shortenItemUrl(activity, sharePackage, item).onErrorReturn(onErrorReturn))
                                .takeLast(1);
                    }
                }
            }
        };
    }
}
