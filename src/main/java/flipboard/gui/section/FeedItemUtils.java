/*
 * Builds the display pieces for feed items: titles, bylines, attribution and reason text with
 * clickable section links, contributor lists, count labels, and image helpers such as
 * letter-avatar placeholders, cached gradient placeholders and blurred bitmaps. Every method is
 * static, and the only shared state is the placeholder cache. Attribution starts in
 * buildAttributionText, which works from the item's author section link when there is one and
 * otherwise hands off to buildItemSubtitle. Both rely on getHostName and getSourceDomain to choose
 * a host label. Many helpers read the FlipboardManager singleton for typefaces, context, resources
 * or the current user, so it must be ready before they run.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLMediaView;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.model.Metric;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import com.amulyakhare.textdrawable.TextDrawable;
import app.model.Contributor;
import app.R;
import app.time.TimeUtilsKt;
import app.feed.AdLauncher;
import kj.ImageLoader;
import app.feed.TextSpanUtils;
import app.feed.TypefaceStyleSpan;
import app.util.AndroidUtilsKt;
import app.util.ColorHash;
import app.util.MathUtils;
import app.util.StringFormatter;
import app.util.UrlDecoder;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FeedItemUtils {
    /**
     * Holds up to ten gradient drawables, keyed by ColorHash.hash of color, step count and
     * gravity. A hit returns the same drawable instance to every caller that asks with those
     * arguments. Two different argument sets whose hashes collide would share one entry.
     */
    private static final LruCache<Integer, Drawable> PLACEHOLDER_CACHE = new LruCache<>(10);

    private static final char[] SUFFIXES = { };

    /** The item's title without markup; for an item with no title (a status post), its text. */
    public static String getItemTitle(FeedItem item) {
        String title = item.getStrippedTitle();
        // Falls back only when the stripped title is null. An empty title is returned as it is.
        return title != null ? title : item.getPlainText();
    }

    /**
     * Loads an image into the specified view, using a letter avatar as placeholder
     */
    public static void setImage(Context context, String authorDisplayName, String url,
                                FLMediaView targetView, int avatarSize, int radiusResId) {
        // Delegates with -1 as the placeholder resource id, which loadImage hands to withBorder
        // along with the radius.
        loadImage(context, authorDisplayName, url, targetView, avatarSize, radiusResId, -1);
    }

    public static void loadImage(Context context, String authorDisplayName, String url,
                                 FLMediaView targetView,
                                 int avatarSize,
                                 int radiusResId,
                                 int placeholderResId) {
        // The letter avatar is built first because it serves two roles: it is the final image when
        // the URL is null or empty, and it is the loading placeholder otherwise.
        Drawable placeholder = createAvatarDrawable(context,
        	                                        authorDisplayName,
                                                    avatarSize);
    	if (TextUtils.isEmpty(url)){
    		targetView.setDrawable(placeholder);
    	} else {
        	ImageLoader.with(context)
                       .load(url)
                       .placeholder(placeholder)
                       .withBorder(radiusResId, placeholderResId)
                       .into(targetView);
    	}
    }

    /**
     * Returns a rectangle drawable whose linear gradient runs from fully transparent to the base
     * color's own alpha, with the opaque end on the side named by gravity.
     */
    public static Drawable createGradientPlaceholder(int baseColor, int numSteps, int gravity) {
        int cachedHash = ColorHash.hash(baseColor, numSteps, gravity);
        Drawable cached = PLACEHOLDER_CACHE.get(cachedHash);
        if (cached != null) {
            return cached;
        }

        // The clamp runs after the cache lookup, so the key uses the raw step count. Values 0 and
        // 1 both draw a two-step gradient but are stored under different keys. At least two steps
        // also keeps the divisor numSteps - 1 above zero.
        numSteps = Math.max(numSteps, 2);

        PaintDrawable placeholder = new PaintDrawable();
        placeholder.setShape(new RectShape());
        final int[] colors = new int[numSteps];
        final int R = Color.red(baseColor);
        final int G = Color.green(baseColor);
        final int B = Color.blue(baseColor);
        final int A = Color.alpha(baseColor);
        for (int i = 0; i < numSteps; i++) {
            // Alpha follows a cubic curve, so most of the fade sits near the opaque end. For 4
            // steps and A = 255, the progressions 0, 1/3, 2/3 and 1 give alphas 0, 9, 75 and 255
            // after truncation to int.
            float progression = (float) i / (numSteps - 1);
            float alpha = MathUtils.clamp(0, 1, (float) Math.pow(progression, 3)) * A;
            colors[i] = Color.argb((int)alpha, R, G, B);
        }
        float x1 = 0;
        float x2 = 0;
        float y1 = 0;
        float y2 = 0;
        // The start point (x1, y1) gets the transparent color and the end point (x2, y2) the
        // opaque one. START therefore runs from transparent at the right to opaque at the left,
        // END the reverse, TOP ends opaque at the top and BOTTOM opaque at the bottom. Only the
        // relative START and END values match this mask; plain LEFT, RIGHT or center values leave
        // that axis flat at 0 to 0.
        switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            case Gravity.START:
                x1 = 1;
                break;
            case Gravity.END:
                x2 = 1;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y1 = 1;
                break;
            case Gravity.BOTTOM:
                y2 = 1;
                break;
        }

        // Copies the reassigned locals into final variables so the anonymous shader factory can
        // capture them.
        final float rx1 = x1;
        final float rx2 = x2;
        final float ry1 = y1;
        final float ry2 = y2;
        placeholder.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int w, int h) {
                // resize receives the drawable's current pixel size, so the unit-square points are
                // rescaled on every bounds change. CLAMP extends the end colors beyond the two
                // points.
                Shader gradient = new LinearGradient(w * rx1,
                                                     h * ry1,
                                                     w * rx2,
                                                     h * ry2,
                                                     colors,
                                                     null,
                                                     Shader.TileMode.CLAMP);

                return gradient;

            }
        });

        PLACEHOLDER_CACHE.put(cachedHash, placeholder);
        return placeholder;
    }

    /**
     * Returns the URL of an image, falling back to the icon of the given service
     * @param image Image object that could have the appropriate URL
     * @param sourceURL Fall back service string to generate image URL (optional)
     * @return String representation of an image URL or null
     */
    public static String resolveImageUrl(Image image, final String sourceURL) {
        // The configured service icon is used only when the image has no URL and a source string
        // other than the literal "flipboard" is given. The config service lookup is dereferenced
        // directly.
        String url = image != null ? image.getImage() : null;
        if (url == null && sourceURL != null && !sourceURL.equals("flipboard")) {
            url = FlipboardManager.getInstance().getConfigService(sourceURL).icon64OpaqueURL;
        }
        return url;
    }

    /**
     * Applies a Gaussian blur to the given bitmap.
     *
     * @param bitmap source bitmap
     * @param radius the radius of the blur
     * @return blurred bitmap or null
     */
    private static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius, boolean scaleToFit) {
        // use the bitmap to hold the result pixels to conserve memory and processing
        if (scaleToFit) {
            // For large radii the bitmap is first shrunk by 25 / radius and then blurred at 25,
            // which is the largest radius ScriptIntrinsicBlur accepts. For example, a 400x200
            // bitmap at radius 50 becomes 200x100 blurred at 25, so the result is smaller than the
            // input.
            bitmap = scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), radius);
            if (bitmap == null) {
                return null;
            }
            radius = 25;
        }

        // A RenderScript context and its allocations are created on each call and destroyed once
        // the result has been copied out.
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The output allocation reuses the input's type, so its size and pixel layout match the
        // bitmap it is copied back into.
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);

        // Writes the blurred pixels back into the bitmap that is returned. When no scaling took
        // place, this is the caller's own bitmap, overwritten in place.
        output.copyTo(bitmap);
        rs.destroy();
        input.destroy();
        output.destroy();
        script.destroy();
        return bitmap;
    }

    // linkify text with styles from html
    public static void setLegalText(TextView textView, String source) {
        // Styles and linkifies the legal text with the view's resources and sets it as the view's
        // text.
        Resources r = textView.getResources();
        textView.setText(linkifyLegalText(r, source));
    }

    /**
     * Applies a medium-typeface span to the first startIndex characters, which callers use to set
     * the leading host or author name apart. Text shorter than startIndex comes back unstyled, and
     * a startIndex of 0 gives an empty span.
     */
    private static SpannableString createLinkedString(CharSequence text, int startIndex) {
        SpannableString spanStr = new SpannableString(text);
        if (text.length() < startIndex) {
            return spanStr;
        }
        FlipboardManager instance3 = FlipboardManager.getInstance();
        TypefaceStyleSpan span = new TypefaceStyleSpan(instance3.getMediumTypeface());
        spanStr.setSpan(span, 0, startIndex, 0);
        return spanStr;
    }

    /**
     * Returns null when the list is empty or maxToJoin is below 1. For [A, B, C] with max 3, it
     * formats "A, B" and C with names_and_last. For [A, B, C, D] with max 3, the loop builds "A,
     * B", then appends ", C", and names_and_one_other receives "A, B, C" and 1.
     */
    public static String joinAuthorNames(List<String> names, int maxToJoin) {
        Context ctx = FlipboardManager.getInstance().getContext();
        int name_count = Math.min(maxToJoin, names.size());
        String joined_names;
        if (name_count < 1) {
            return null;
        } else if (name_count == 1) {
            joined_names = names.get(0);
            return StringFormatter.format(ctx.getString(R.string.author_byline), joined_names);
        } else {
            StringBuilder sb = new StringBuilder();
            int last = name_count - 1; // Don't append the last name.
            for (int i = 0; i < last; i++) {
                sb.append(names.get(i));
                // Adds the comma only between names, never after the last name appended in the
                // loop.
                if (i + 1 < last) {
                    sb.append(", ");
                }
            }
            // Only when some names were cut off does the last shown name join the comma list,
            // followed by the count of the names left out.
            if (names.size() <= maxToJoin) {
                return StringFormatter.format(ctx.getString(R.string.names_and_last), sb.toString(), names.get(last));
            } else {
                sb.append(", ").append(names.get(last));
                int other_number = names.size() - maxToJoin;
                int res = other_number == 1 ? R.string.names_and_one_other : R.string.names_and_others;
                return StringFormatter
                        .format(ctx.getString(res),
                                sb.toString(),
                                other_number);
            }
        }
    }

    /**
     * Scales the bitmap down by 25 / radius.
     *
     * @return scaled bitmap, or null if it would be empty or scaling failed
     */
    private static Bitmap scaleBitmap(Bitmap srcBitmap, int srcWidth, int srcHeight, int radius) {

        // Dimensions are truncated toward zero. A 3x3 bitmap at radius 100 scales by 0.25 to 0.75
        // and becomes 0, which yields null.
        float scaleFactor = 25f / radius;
        int scaledW = (int) (((float) srcWidth) * scaleFactor);
        int scaledH = (int) (((float) srcHeight) * scaleFactor);

        if (scaledW < 1 || scaledH < 1) {
            return null;
        }

        Bitmap dstBitmap = null;
        try {
            // Filtering is on for a smoother downscale, and any runtime exception from scaling
            // becomes a null result.
            dstBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledW, scaledH, true);
        } catch (RuntimeException e) {
            return null;
        }

        return dstBitmap;
    }

    public static Bitmap blurImage(Context context, Bitmap bitmap,
                                   int blurRadius) {
        // Zero-sized bitmaps return null before any RenderScript work starts.
        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }

        // Radii above 25 are beyond what the intrinsic allows, so they take the downscaling path.
        boolean scaleToFit = blurRadius > 25;

        return blurBitmap(context, bitmap, blurRadius, scaleToFit);
    }

    /**
     * Gets the first FeedItem with an available image from a list of FeedItems.
     *
     * @param items        - List of FeedItems. May be null
     * @param lookaheadMax - maximum number of items from the list to search before giving up
     * @return a FeedItem with an image, or null
     */
    public static FeedItem findFirstItemWithImage(List<FeedItem> items, final int lookaheadMax) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // Counts the items examined, so a lookaheadMax of zero or below returns null without
        // testing any item.
        int i = 0;
        for (FeedItem item : items) {
            if (i >= lookaheadMax) {
                break;
            }

            if (item.getAvailableImage() != null) {
                return item;
            }

            i++;
        }

        return null;
    }

    /**
     * A null or empty name falls back to the placeholder drawable. Otherwise the name's uppercased
     * first character is drawn on a rounded rectangle whose corner radius is half the size, which
     * makes it a circle, and its color comes from the name's hash so the same name always gets the
     * same color.
     */
    public static Drawable createAvatarDrawable(Context context, String name, int size){
        if (TextUtils.isEmpty(name)) {
            return ContextCompat.getDrawable(context, R.drawable.avatar_placeholder);
        }
        return TextDrawable.builder()
                            .beginConfig()
                            .width(size)
                            .height(size)
                            .useFont(FlipboardManager.getInstance().getMediumTypeface())
                            .endConfig()
                            .buildRoundRect(String.valueOf(Character.toUpperCase(name.charAt(0))),
                               pickColor(name.hashCode()),
                               size / 2);

    }

    public static CharSequence getReasonText(FeedItem fi, Section section, String feedNavFrom, int linkColor) {
        // Builds the reason text from the first link in the reason, using its referringText when
        // the reason has no text. It returns null when there is no reason or when the current
        // section already matches that link, so a section never links to itself.
        if (fi.hasReason()) {
            String referringText = fi.getReason().getText();
            FeedSectionLink sectionLink = fi.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(sectionLink)) {
                return TextSpanUtils.linkifyString(referringText == null ? sectionLink.referringText : referringText,
                        Collections.singletonList(sectionLink), section, fi.getFlintAd(),
                        feedNavFrom, linkColor, null);
            }
        }
        return null;
    }

    public static CharSequence getMagazineAttribution(FeedItem feedItem, Section currentSection,
                                                      String feedNavFrom, int linkColor, boolean allowSameLink) {
        // Applies only to items whose service equals "flipboard". allowSameLink lets through a
        // link to the section already being shown.
        if (feedItem.getService() != null && feedItem.getService().equals("flipboard")) {
            FeedSectionLink magazineLink = feedItem.getMagazineSectionLink();
            if (magazineLink != null && (!currentSection.matchesLink(magazineLink) || allowSameLink)) {
                return TextSpanUtils.linkifyString(magazineLink.title, Collections.singletonList(magazineLink),
                                       currentSection, feedItem.getFlintAd(), feedNavFrom, linkColor, null);
            }
        }
        return null;
    }

    public static String getAuthorName(FeedItem feedItem) {
        String title = null;
        // Status items skip the author link and host. For any item whose name is still null, the
        // author display name is the last fallback, and it may also be null.
        if (!feedItem.isStatus()) {
            FeedSectionLink authorLink = feedItem.getAuthorSectionLink();
            title = authorLink != null ? authorLink.title : null;
            if (title == null) {
                title = getHostName(feedItem);
            }
        }

        if (title == null) {
            title = feedItem.getAuthorDisplayName();
        }

        return title;
    }

    // Picks a deterministic color from colors based on the hash value of an input string.
    private static final int[] PALETTE_COLORS;
    static {
        PALETTE_COLORS = new int[] {
                Color.argb(0xff, 0xe1, 0x16, 0x19),
                Color.argb(0xff, 0x10, 0x6e, 0xb6),
                Color.argb(0xff, 0x0d, 0x74, 0x2b),
                Color.argb(0xff, 0xfd, 0x6f, 0x2d),
                Color.argb(0xff, 0x9f, 0xc2, 0x44),
                Color.argb(0xff, 0x86, 0x0a, 0x60)
        };
    }

    private static int pickColor(int i) {
        // The hash can be negative, and Java's % keeps the sign, so abs maps the remainder into
        // 0..5. For example, -7 % 6 = -1, which picks index 1.
        int colorIndex = Math.abs(i % PALETTE_COLORS.length);
        return PALETTE_COLORS[colorIndex];
    }

    public static List<Contributor> getContributorList(Section section, FeedItem feedItem){
        List<Contributor> result = new ArrayList<>();
        // Collects named contributor entries from the section unless the item hides contributors.
        if (!feedItem.getHideContributors() && section != null && section.getContributors() != null) {
            for (Commentary commentary : section.getContributors()) {
                String displayName = commentary.authorDisplayName;
                Image image = commentary.authorImage;
                if ("contributor".equals(commentary.type) && !MathUtils.isNullOrEmpty(displayName)) {
                    Contributor contributor = new Contributor(displayName, image);
                    // The current user's entries move to the front. If several match, each later
                    // one goes ahead of the earlier ones.
                    if (FlipboardManager.getInstance().getCurrentUser().uid.equals(
                            commentary.userid)) {
                        result.add(0, contributor);
                    }
                    else {
                        result.add(contributor);
                    }
                }
            }
        }

        // The primary author is inserted at index 0 after the loop, so it leads the list ahead of
        // the current user. It is not checked against the contributor entries, so the same person
        // can appear twice.
        String primaryAuthor = feedItem.getPrimaryItem().getAuthorDisplayName();
        Image authorImage = feedItem.getPrimaryItem().getAuthorImage();
        if (!MathUtils.isNullOrEmpty(primaryAuthor)) {
            result.add(0, new Contributor(primaryAuthor, authorImage));
        }
        return result;
    }

    public static String formatMetricLabel(Context context, Metric metric) {
        // A raw value of exactly 1 takes the singular string, and any other value is shown through
        // the formatted display value.
        if (metric.getRaw() == 1) {
            return context.getString(R.string.count_one);
        }
        return StringFormatter.format(context.getString(R.string.count_format), metric.getValue());
    }

    public static String formatCount(Resources res, int likeCount, int oneCommentResId,
                                     int multipleCommentResId) {
        // Returns null for zero or negative counts so callers can hide the label.
        if (likeCount <= 0) {
            return null;
        } else if (likeCount == 1) {
            return StringFormatter.format(res.getString(oneCommentResId), likeCount);
        } else {
            return StringFormatter.format(res.getString(multipleCommentResId), likeCount);
        }
    }

    /**
     * Fills the legal text pattern with the configured terms and privacy URLs, parses it as HTML,
     * and replaces each resulting URLSpan with a ClickableSpan that opens the URL through
     * AdLauncher. The link text and the usage location are passed along with it.
     */
    public static CharSequence linkifyLegalText(Resources resources, final String usageLocation) {
        String termsOfUse = FlipboardSettings.getConfig().getTermsOfUseURLString();
        String privacyPolicy = FlipboardSettings.getConfig().getPrivacyPolicyURLString();
        String legalTextPattern = resources.getString(R.string.legal_text);
        String legalText = StringFormatter.format(legalTextPattern, termsOfUse, privacyPolicy);
        CharSequence styledString = Html.fromHtml(legalText);
        final SpannableStringBuilder spannable = new SpannableStringBuilder(styledString);
        // The spans are collected before the loop starts, so adding and removing spans inside the
        // loop does not change what is iterated.
        URLSpan[] urlSpans = spannable.getSpans(0, styledString.length(), URLSpan.class);
        for (final URLSpan urlSpan : urlSpans) {
            final int start = spannable.getSpanStart(urlSpan);
            final int end = spannable.getSpanEnd(urlSpan);
            // The original flags and range are copied so the clickable span behaves at its edges
            // like the span it replaces.
            final int flags = spannable.getSpanFlags(urlSpan);
            final String text = spannable.subSequence(start, end).toString();
            final String url = urlSpan.getURL();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AdLauncher.openUrl(widget.getContext(), text, url, usageLocation);
                }
            };
            spannable.setSpan(clickableSpan, start, end, flags);
            spannable.removeSpan(urlSpan);
        }
        return spannable;
    }

    public static String formatLongCount(Context context, long count) {
        // A count of 1 takes the singular string; every other count, including 0, is abbreviated
        // and put into the count format.
        if (count == 1) {
            return context.getString(R.string.count_one);
        }
        return context.getString(R.string.count_format, abbreviateNumber(count));
    }

    /**
     * Formats long numbers to a short string, using SUFFIXES for powers of 1000.
     *
     * @param count long value to format to string
     * @return value / 1000^SuffixIndex + SUFFIXES[SuffixIndex - 1]
     */
    public static String abbreviateNumber(long count) {
        // Math.abs(Long.MIN_VALUE) is still negative, so that value also goes through the plain
        // toString branch.
        double absSize = Math.abs(count);
        if (absSize < 1000) {
            // Magnitudes under 1000 are returned as plain digits with the sign kept, so -42 gives
            // "-42".
            return Long.toString(count);
        } else if (absSize < 100000) {
            return String.format(Locale.getDefault(), "", count);
        } else {
            // Uses the default locale's grouping and decimal mark, with at most one fraction digit
            // and half-even rounding.
            NumberFormat decimalFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            decimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setMaximumFractionDigits(1);
            int suffixIndex = Math.min(SUFFIXES.length, (int) (Math.log(absSize) / Math.log(1000)));
            return StringFormatter.format("",
                    decimalFormat.format(count / Math.pow(1000, suffixIndex)), SUFFIXES[suffixIndex - 1]);
        }
    }

    public static String getImageCreditText(FeedItem primaryItem) {
        String name;
        // Prefers an explicit image attribution and falls back to the host name. Only a non-empty
        // name is put into the image_credit string, so null or empty comes back unchanged.
        if (primaryItem.getImageAttribution() != null) {
            name = primaryItem.getImageAttribution();
        } else {
            name = getHostName(primaryItem);
        }
        if (!MathUtils.isNullOrEmpty(name)) {
            name = StringFormatter.format(FlipboardManager.getInstance().getResources().getString(R.string.image_credit), name);
        }
        return name;
    }

    public static CharSequence getSocialCardText(Context context, FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }
        FeedSectionLink authorLink = feedItem.getAuthorSectionLink();
        FeedSectionLink magazineLink = feedItem.getMagazineSectionLink();
        // The list holds whichever of the author and magazine links exist, and it is passed in
        // every case below so the linkifier can find whichever title appears in the text.
        List<FeedSectionLink> feedSectionLinks = new ArrayList<>();
        if (authorLink != null) {
            feedSectionLinks.add(authorLink);
        }
        if (magazineLink != null) {
            feedSectionLinks.add(magazineLink);
        }

        String title = authorLink == null ? null : authorLink.title;
        String magazinTitle = magazineLink == null ? null : magazineLink.title;

        int linkColor = AndroidUtilsKt.getThemeData(context , R.attr.link_color);

        // There are four cases. With both titles it formats author_in_magazine. With only the
        // author, it shows the title alone through the flag variant with false. With only the
        // magazine, the source domain takes the author's place. With neither, it shows just the
        // source domain.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(magazinTitle)) {
            return TextSpanUtils.linkifyString(String.format(context.getResources().getString(R.string.author_in_magazine), title, magazinTitle), feedSectionLinks,
                    null, null, "social_card", linkColor, null);
        } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(magazinTitle)){
            return TextSpanUtils.linkifyStringWithFlag(title,
                    feedSectionLinks,
                    null,
                    null,
                    "social_card",
                    linkColor, false, null);
        } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(magazinTitle)) {
            return TextSpanUtils.linkifyString(String.format(context.getResources().getString(R.string.author_in_magazine), feedItem.getSourceDomain(), magazinTitle),
                    feedSectionLinks, null, null, "social_card", linkColor, null);
        } else {
            return TextSpanUtils.linkifyString(feedItem.getSourceDomain(),
                    feedSectionLinks,
                    null,
                    null,
                    "social_card", linkColor, null);
        }
    }

    private static CharSequence buildItemSubtitle(Context context, FeedItem item, boolean showDate, boolean showAuthor) {
        String hostname = getHostName(item);
        String authorDisplayName = item.getAuthorDisplayName();
        boolean hasHost = hostname != null;
        boolean hasAuthor = authorDisplayName != null;
        boolean fromStoryboard = item.isStoryboardSection();

        // The relative date is computed up front even when it will not be shown, because both
        // branches may use it.
        String date = TimeUtilsKt.formatCompactRelativeTime(item.getDateCreated(), context);
        CharSequence time;

        // Storyboard items show the author byline in place of the host, and fall back to host and
        // date only when the author is empty.
        if (fromStoryboard) {
            if (!TextUtils.isEmpty(authorDisplayName)) {
                // "Author, date", with author replacing hostname
                time = StringFormatter.format(context.getString(R.string.author_byline), authorDisplayName);
                if (showDate && !item.hideTimelineDate()) {
                    time = StringFormatter.format(context.getString(R.string.attribution_separator), time, date);
                }
            } else {
                // "hostname * date", no author known
                time = StringFormatter.format(context.getString(R.string.attribution_separator), hostname, date);
            }
        } else {
            // When the author name equals the host ignoring case, the author is dropped so the
            // same name is not printed twice.
            if (hasHost && hasAuthor && authorDisplayName.equalsIgnoreCase(hostname)) {
                // source = author, treat as single source
                hasAuthor = false;
            }

            String sources = null;
            // Items with this video attribution show a labelled source built from the author name
            // rather than the host. A null name becomes an empty string, and trim removes the gap
            // it leaves.
            if (item.isAttributionYouTube()) {
                ItemFromServer primaryItem = item.getPrimaryItem();
                String sourceName = authorDisplayName;
                if (Objects.equals(item.getService(), "youtube")) {
                    // YouTube items take the author of the primary item
                    sourceName = primaryItem.getAuthorDisplayName();
                }
                if (sourceName == null) {
                    sourceName = "";
                }
                sources = context.getString(R.string.source_with_label, sourceName, context.getString(R.string.youtube)).trim();
            } else if (hasHost) {
                sources = hostname;
            }

            // With the date shown, sources and date are joined by the attribution separator. With
            // the date hidden, the sources alone replace it and may be null.
            if (showDate && !item.hideTimelineDate()) {
                if (!TextUtils.isEmpty(sources)) {
                    date = StringFormatter.format(context.getString(R.string.attribution_separator), sources, date);
                }
            } else {
                date = sources;
            }

            // The author is appended in the same way. When the author is not shown, the running
            // string is just the date string.
            if (hasAuthor && showAuthor) {
                if (!TextUtils.isEmpty(date)) {
                    authorDisplayName = StringFormatter.format(context.getString(R.string.attribution_separator), date, authorDisplayName);
                }
            } else {
                authorDisplayName = date;
            }

            // With a host, the text starts with the hostname, and its first hostname.length()
            // characters get the medium typeface. For "example.com" with the date and author
            // appended, the first 11 characters are styled. Any item price is then placed in front
            // with the separator.
            if (hasHost) {
                // style the host name and prepend the item price
                time = createLinkedString(authorDisplayName, hostname.length());
                String mobileNowLabel = item.getItemPrice();
                if (!TextUtils.isEmpty(mobileNowLabel)) {
                    time = StringFormatter.format(context.getString(R.string.attribution_separator), mobileNowLabel, time);
                }
            } else {
                time = authorDisplayName;
            }
        }

        return time;
    }

    public static CharSequence buildAttributionText(Context context, Section currentSection, FeedItem item, int linkColor, boolean includeDate, boolean showAuthor, boolean linkifyAuthor) {
        if (item == null) {
            return null;
        }

        CharSequence timeStr;
        FeedSectionLink sectionLink = item.getAuthorSectionLink();
        // The author section link path is used when the link exists; items without one go to
        // buildItemSubtitle.
        if (sectionLink != null) {
            String authorUrlTitle = sectionLink.title;
            // A title that contains the CDN host is treated as missing.
            if (authorUrlTitle != null && authorUrlTitle.contains("cdn.flipboard.com")) {
                authorUrlTitle = null;
            }
            String authorName = item.getAuthorDisplayName();
            boolean hasAuthorUrl = !TextUtils.isEmpty(authorUrlTitle);
            boolean hasDisplayName = !TextUtils.isEmpty(authorName);
            boolean showAuthorLink = linkifyAuthor;
            boolean isSameSection = currentSection != null && currentSection.matchesLink(sectionLink);
            // The link title is shown only when it is non-empty and the current section is not the
            // author's own.
            if (hasAuthorUrl && !isSameSection) {
                if (hasDisplayName) {
                    // When the display name equals the link title, hasDisplayName is cleared so
                    // the name is not appended again below.
                    if (authorUrlTitle.equals(authorName)) {
                        timeStr = authorUrlTitle;
                        hasDisplayName = false;
                    } else {
                        timeStr = authorUrlTitle;
                    }
                } else {
                    timeStr = authorUrlTitle;
                }
            } else {
                timeStr = null;
            }

            // The date goes after the title, or stands alone when no title was shown.
            if (includeDate && !item.hideTimelineDate()) {
                CharSequence trendingDateLabel = TimeUtilsKt.formatCompactRelativeTime(item.getDateCreated(), context);
                if (TextUtils.isEmpty(timeStr)) {
                    timeStr = trendingDateLabel;
                } else {
                    timeStr = StringFormatter.format(context.getString(R.string.attribution_separator), timeStr, trendingDateLabel);
                }
            }

            if (hasDisplayName && showAuthor) {
                if (!TextUtils.isEmpty(timeStr)) {
                    timeStr = StringFormatter.format(context.getString(R.string.attribution_separator), timeStr, authorName);
                } else {
                    timeStr = authorName;
                }
            }

            // Linkifying is skipped inside the author's own section. The styled prefix is the link
            // title's length when a title was usable, and 0 otherwise.
            if (showAuthorLink && !TextUtils.isEmpty(timeStr) && !isSameSection) {
                CharSequence str = timeStr;
                SpannableString linkedStr = createLinkedString(str, hasAuthorUrl ? authorUrlTitle.length() : 0);

                List<FeedSectionLink> activityLinks = new ArrayList<FeedSectionLink>();
                // Only author links that have a remote id become clickable targets.
                for (FeedSectionLink l : item.getSectionLinks()) {
                    if (l.isAuthor() && l.remoteid != null) {
                        activityLinks.add(l);
                    }
                }
                timeStr = TextSpanUtils.linkifySpannable(linkedStr, activityLinks, currentSection, item.getFlintAd(),
                        "sectionLink", linkColor,
                        false,
                        FlipboardManager.getInstance().getBoldTypeface());
            }
        } else {
            timeStr = buildItemSubtitle(context, item, includeDate, showAuthor);
        }

        return timeStr;
    }

    public static String getHostName(FeedItem fi) {
        // Uses the host display name unless it is null or a CDN address, and then falls back to
        // the source domain. The result may be null.
        if (fi.getHostDisplayName() != null && !fi.getHostDisplayName().contains("cdn.flipboard.com")) {
            return fi.getHostDisplayName();
        }
        String host = getSourceDomain(fi);
        if (host != null) {
            return host;
        }
        return null;
    }

    public static String getAuthorOrSource(Section section, FeedItem fi) {
        String result = fi.getAuthorDisplayName();
        // Sections marked as same-author return the raw display name, which may be null, without
        // looking at the domain.
        if (section.isSameAuthor()) {
            return result;
        }
        String srcDomain = getSourceDomain(fi);

        if (TextUtils.isEmpty(result)) {
            return srcDomain;
        }
        // Puts the domain in front unless the author already contains it, for example "example.com
        // / Jane".
        if (!TextUtils.isEmpty(srcDomain) && !result.contains(srcDomain)) {
            result = srcDomain + " / " + result;
        }
        return result;
    }

    public static String getExcerptWithAuthor(FeedItem feedItem) {
        String result = feedItem.getStrippedExcerptText();
        String authorName = feedItem.getAuthorDisplayName();
        String sourceDomain = getAuthorName(feedItem);

        // getAuthorName may return the author link title or the host, so the author is dropped
        // when either string contains the other, which keeps a repeated name out of the excerpt.
        if (sourceDomain != null && authorName != null && (sourceDomain.contains(authorName) ||
                authorName.contains(sourceDomain))) {
            authorName = null;
        }

        // The author, when kept, goes in front of the excerpt, or stands alone when there is no
        // excerpt.
        if (authorName != null) {
            if (result != null) {
                result = authorName + "" + result;
            } else {
                result = authorName;
            }
        }
        return result;
    }

    private static String getSourceDomain(FeedItem fi) {
        // Items that hide their source URL never produce a domain.
        if (fi.getHideSourceUrl()) {
            return null;
        }
        String host = UrlDecoder.getHost(fi.getSourceURL());
        if (host != null) {
            if (host.startsWith("")) {
                host = host.substring(4);
            } else if (host.startsWith("api.")) {
                host = host.substring(4);
            } else if (host.startsWith("")) {
                host = host.substring(2);
            } else if (host.startsWith("image.")) {
                host = host.substring(6);
            }

            // Hosts on the CDN or the short-link domain are rejected and give null.
            if (!host.contains("cdn.flipboard.com") && !host.contains("flip.it")) {
                return host;
            }
        }
        return null;
    }

    /**
     * Gets the title to display for a given item.
     *
     * @return The title, or null if no suitable title could be determined
     */
    public static String getDisplayTitle(FeedItem feedItem) {
        // Uses null as the fallback, so callers get null when nothing suitable is found.
        return getTitleOrFallback(feedItem, null);
    }

    public static String getTitleOrFallback(FeedItem feedItem, String fallbackTitle) {
        // Section covers go straight to the fallback. Other items try, in order, the raw title,
        // the primary item's plain text, the stripped excerpt and then the first URL, skipping
        // null or empty values.
        if (!feedItem.isSectionCover()) {
            if (!MathUtils.isNullOrEmpty(feedItem.getTitle())) {
                return feedItem.getTitle();
            }

            FeedItem primaryItem = feedItem.getPrimaryItem();
            String primaryPlainText = primaryItem.getPlainText();
            if (!MathUtils.isNullOrEmpty(primaryPlainText)) {
                return primaryPlainText;
            }

            if (!MathUtils.isNullOrEmpty(feedItem.getStrippedExcerptText())) {
                return feedItem.getStrippedExcerptText();
            }

            if (feedItem.getUrls() != null && !feedItem.getUrls().isEmpty()) {
                return feedItem.getUrls().get(0);
            }
        }

        return fallbackTitle;
    }
}
