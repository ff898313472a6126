/*
 * Gathers static helpers used around feed sharing and display: snackbars, image path lookup and
 * downscaling, icon resources for a service, layout direction, user agent text and usage logging.
 * The image path is the main pipeline. getImagePath resolves a content URI to a file path, and
 * writes the decoded stream to a cache file when no path exists. downscaleImage shrinks a file
 * that is over an area limit into that same cache file and copies selected EXIF tags into it. Both
 * write the share image under one fixed file name, so a later call replaces the earlier file. The
 * icon helpers read a service's style fields and fall back to fixed defaults.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;

import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;
import app.util.StringFormatter;

import flipboard.gui.FLChameleonImageView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.R;
import kj.ImageLoader;

public class ShareHelper {
    public static void showSnackbarWithAction(View view, Context context, int message,
                                              int actionText, View.OnClickListener buttonClickListener) {
        // 5000 is passed as a custom duration in milliseconds, so the action stays visible for
        // five seconds.
        Snackbar snackbar = makeSnackbar(view, context, message, 5000);
        snackbar.setAction(actionText, buttonClickListener);
        snackbar.show();
    }

    public static void openUrlInDetail(Context context, String url, String sectionInMagazineRemoteId) {
        // The launcher intent is built with only the section id filled in; the URL is added as the
        // detail_open_url extra before the activity starts.
        Intent intent = AdLauncher.buildIntent(context, null, sectionInMagazineRemoteId, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    private static boolean isArabicLocale () {
        // Matches only the language code prefix, so Arabic in any region counts.
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    /**
     * Retrieve the best available magazineTarget ID for the specified item,
     * prioritizing:
     * 1. item
     * 2. section's meta
     * 3. current user's magazine for the section
     * 4. first item that referred to this item
     */
    public static String getMagazineTarget3(Section section, FeedItem item) {
        // item may be null, which skips the first and last steps; section is dereferenced whenever
        // the item gives no target, so it must not be null.
        String magazineTarget = null;
        if (item != null) {
            magazineTarget = item.getMagazineTarget();
        }

        if (magazineTarget == null) {
            magazineTarget = section.getMeta().getMagazineTarget();
        }

        if (magazineTarget == null) {
            Magazine m = FlipboardManager.getInstance().getCurrentUser().findMagazineByRemoteId(section.getRemoteId());
            if (m != null) {
                magazineTarget = m.magazineTarget;
            }
        }

        if (magazineTarget == null && item != null) {
            if (item.hasReferredByItems()) {
                // Only the first referring item is consulted, even when it has no target and later
                // ones do.
                magazineTarget = item.getReferredByItems().get(0).getMagazineTarget();
            }
        }
        return magazineTarget;
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, File shareImageFile) {
        OutputStream outputStream;
        try {
            // An IOException from opening or closing the stream is logged and swallowed, so the
            // caller learns of a failure only through a missing or incomplete file.
            outputStream = new FileOutputStream(shareImageFile);
            try {
                // Quality 80 on the 0 to 100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Logger.MAIN.errorThrowable(e);
        }
    }

    @SuppressLint("InlinedApi")
    private static String saveShareImage(Context context, Bitmap bitmap, ExifInterface exifInterface) throws IOException {
        StringBuilder outImagePath;
        File shareImageFile;

        // The output path is the cache directory plus a fixed name, with a slash added only when
        // the directory path lacks a trailing one.
        File cacheDir = context.getCacheDir();
        outImagePath = new StringBuilder(cacheDir.getAbsolutePath());

        if (outImagePath.charAt(outImagePath.length() - 1) != '/') {
            outImagePath.append("/");
        }

        outImagePath.append("share_image.jpg");
        shareImageFile = new File(outImagePath.toString());
        // Deleting the file and then recreating it drops any earlier share image, since every call
        // writes to this same name.
        shareImageFile.delete();
        shareImageFile.createNewFile();
        saveBitmapAsJpeg(bitmap, shareImageFile);
        // The bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle();

        // Among the shown callers, only downscaleImage passes EXIF data. The JPEG is written from
        // pixels alone, so the listed tags are copied from the source file into the new one
        // afterwards.
        if (exifInterface != null) {
            ExifInterface outExifInterface = new ExifInterface(shareImageFile.getAbsolutePath());
            List<String> tagsToCopy = new ArrayList<>();
            tagsToCopy.add("FNumber");
            tagsToCopy.add("ExposureTime");
            tagsToCopy.add("ISOSpeedRatings");
            tagsToCopy.add("GPSAltitude");
            tagsToCopy.add("GPSAltitudeRef");
            tagsToCopy.add("DateTime");
            tagsToCopy.add("Flash");
            tagsToCopy.add("FocalLength");
            tagsToCopy.add("GPSDateStamp");
            tagsToCopy.add("GPSLatitude");
            tagsToCopy.add("GPSLatitudeRef");
            tagsToCopy.add("GPSLongitude");
            tagsToCopy.add("GPSLongitudeRef");
            tagsToCopy.add("GPSProcessingMethod");
            tagsToCopy.add("GPSTimeStamp");
            tagsToCopy.add("ImageLength");
            tagsToCopy.add("ImageWidth");
            tagsToCopy.add("Make");
            tagsToCopy.add("Model");
            tagsToCopy.add("Orientation");
            tagsToCopy.add("WhiteBalance");
            copyExifTags(exifInterface, outExifInterface, tagsToCopy);
        }

        return shareImageFile.getAbsolutePath();
    }

    public static void assertUiThread(String executed) {
        // A failed check is recorded as an exception rather than thrown, so execution continues on
        // the calling thread.
        if (!DimensionUtils.isMainThread(executed)) {
            CrashReportingKt.recordException(new RuntimeException("checkUIThread failed"), null);
        }
    }

    public static void clearWebAndCaches() {
        // Clears the image loader's disk cache, the HTTP cache and every cookie; the null callback
        // means nothing is notified when cookie removal finishes.
        ImageLoader.clearDiskCache();
        HttpCacheUtil.clearCache();
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static void copyExifTags(ExifInterface src, ExifInterface dest, List<String> tags) throws IOException {
        // Tags absent from the source are skipped rather than written empty; the attributes are
        // saved once, after the loop, which rewrites the destination file.
        for (String tag : tags) {
            String value = src.getAttribute(tag);
            if (value != null) {
                dest.setAttribute(tag, value);
            }
        }

        dest.saveAttributes();
    }

    public static boolean shouldShowTextRemovalWarning() {
        String defaultMessage = FlipboardManager.getInstance().getContext().getString(R.string.text_removal_warning);
        // True for English, or when the localized string differs from the English default, which
        // means a translation exists for this locale.
        return Locale.getDefault().getLanguage().equals("en") || !defaultMessage.equals("All text and attachments will be removed.");
    }

    public static int getLayoutDirection(String locale) {
        // Matches the prefix of the given locale string, so "ar_EG" or "fa" give right to left,
        // and null gives left to right.
        return locale != null && (locale.startsWith("ar") || locale.startsWith("fa")) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    public static String buildUserAgent(String version) {
        // The version string comes first, then the app tag and global id; ", Android" is appended
        // only when the result lacks that word, so it never appears twice.
        String userAgent = StringFormatter.format("%s Flipboard/%s", version, FlipboardManager.getInstance().getGlobalId());
        if (!userAgent.contains("Android")) {
            userAgent += ", Android";
        }

        return userAgent;
    }

    public static String stripAuthPrefix(String magazineId) {
        // For example "auth/abc" becomes "abc"; null and ids without the prefix come back
        // unchanged.
        if (magazineId != null && magazineId.startsWith("auth/")) {
            return magazineId.substring("auth/".length());
        }
        return magazineId;
    }

    public static int getServiceLabelRes(ConfigService service) {
        // The literal is compared first, so a null id gives the default label instead of throwing.
        return "twitter".equals(service.id) ? R.drawable.service_label_twitter : R.drawable.service_label_default;
    }

    public static List<FeedItem> filterHiddenItems(List<FeedItem> items) {
        // Builds a new list in the original order; an item is dropped only when the current user
        // has a section for its remote id and that section is hidden.
        List<FeedItem> filteredItems = new ArrayList<>();
        for (FeedItem item : items) {
            Section section = FlipboardManager.getInstance().getCurrentUser().findSection(item.getRemoteid());
            if (section == null || !section.isHidden()) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    public static int getLikeIconRes(ConfigService service, boolean liked) {
        // A null style falls back to thumbsUp; an unknown style returns 0, meaning no icon
        // resource.
        String likeIconStyle = service.likeIconStyle != null ? service.likeIconStyle : "thumbsUp";
        switch (likeIconStyle) {
            case "plusOne": return liked ? R.drawable.like_plus_one_on : R.drawable.like_plus_one_off;
            case "thumbsUp": return liked ? R.drawable.like_thumbs_up_on : R.drawable.like_thumbs_up_off;
            case "heart": return liked ? R.drawable.like_heart_on : R.drawable.like_heart_off;
            case "star": return liked ? R.drawable.like_star_on : R.drawable.like_star_off;
            default: return 0;
        }
    }

    public static int getReplyIconRes(ConfigService service) {
        return "twitter".equals(service.id) ? R.drawable.reply_twitter : R.drawable.reply_default;
    }

    public static int getDefaultIconRes() {
        return R.drawable.default_icon;
    }

    public static int getLikedIconRes(ConfigService service) {
        // Unlike getLikeIconRes, this has no star case, so star and any unknown style both fall to
        // liked_default.
        String likeIconStyle = service.likeIconStyle != null ? service.likeIconStyle : "thumbsUp";
        switch (likeIconStyle) {
            case "plusOne": return R.drawable.liked_plus_one;
            case "thumbsUp": return R.drawable.liked_thumbs_up;
            case "heart": return R.drawable.liked_heart;
            default: return R.drawable.liked_default;
        }
    }

    public static int getRepostIconRes(ConfigService service) {
        // A null style defaults to retweet; only reblog picks its own icon, and every other style
        // gets the default.
        String shareIconStyle = service.shareIconStyle != null ? service.shareIconStyle : "retweet";
        return "reblog".equals(shareIconStyle) ? R.drawable.repost_reblog : R.drawable.repost_default;
    }

    public static String getImagePath(Uri uri, Activity activity) {
        String imagePath = null;
        // Returns null for a null URI, an empty query result or an undecodable stream; any other
        // exception is printed and also yields null.
        if (uri == null) {
            return null;
        }

        try {
            if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                // Map the old gallery provider authority to the Google gallery package.
                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            String[] projection = {MediaStore.Images.Media.DATA};
            String cursorString = null;
            // The query asks only for the file path column; when the provider returns no cursor,
            // the URI's own path is used instead.
            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                // An empty cursor means the provider has no row for this URI, so there is no path
                // to return.
                if (cursor.getCount() == 0) {
                    return null;
                }
                cursorString = cursor.getString(column_index);
            } else {
                cursorString = uri.getPath();
            }

            if (cursorString == null) {
                // No file path available, decode the image from the content stream
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                    // If the stream cannot be decoded, the bitmap is null and the path stays null.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        // The decoded image is written to the shared cache file without EXIF data,
                        // and that file's path is returned in place of a provider path.
                        cursorString = saveShareImage(activity, bitmap, null);
                    }
                } catch (IOException e) {
                    Logger.MAIN.warn("Error sharing image to somewhere else, %s", e);
                }
            }

            imagePath = cursorString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    public static int getShareIconRes(ConfigService service) {
        String shareIconStyle = service.shareIconStyle != null ? service.shareIconStyle : "retweet";
        // A null style defaults to retweet; styles other than reblog and retweet return 0, meaning
        // no icon.
        if (shareIconStyle.equals("reblog")) {
            return R.drawable.share_reblog;
        }
        if (shareIconStyle.equals("retweet")) {
            return R.drawable.share_retweet;
        }
        return 0;
    }

    public static boolean shouldUseRtlLayout() {
        // Right to left only for an Arabic language on a device that is not a tablet; unlike
        // getLayoutDirection, Persian is not matched here.
        return isArabicLocale() && !FlipboardManager.getInstance().isTablet();
    }

    public static boolean shouldUseRtlLayoutCompat() {
        return isArabicLocale() && !FlipboardManager.getInstance().isTablet();
    }

    private static Snackbar makeSnackbar(View view, Context context, int message, int duration) {
        // Resolves the string resource through the given context before building the snackbar.
        return makeSnackbarText(view, context.getString(message), duration);
    }

    private static Snackbar makeSnackbarText(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static String downscaleImage(Context context, String localPath, int maxArea) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and loads no
        // pixels, so the size check is cheap.
        opts.inJustDecodeBounds = true;
        String outImagePath = localPath;
        BitmapFactory.decodeFile(localPath, opts);
        // The ratio is computed in double, so 1500x1000 with maxArea 1,000,000 gives 1.5 and the
        // image is downscaled.
        double resizeFactor = (double) opts.outWidth * opts.outHeight / maxArea;

        // At or under the limit, the original path is returned and no file is written.
        if (resizeFactor > 1.0) {
            Bitmap originalBitmap = BitmapFactory.decodeFile(localPath);
            ExifInterface exifInterface = new ExifInterface(localPath);
            // Dividing each side by the square root scales the area by the full factor. For
            // 1500x1000 over 1,000,000 the root is about 1.2247, giving 1224x816 after truncation,
            // about 998,784 pixels, within the limit.
            double sqrtFactor = java.lang.Math.sqrt(resizeFactor);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(opts.outWidth / sqrtFactor), (int)(opts.outHeight / sqrtFactor), true);
            // The original is recycled once the scaled copy exists; saveShareImage recycles the
            // scaled copy after writing it with the original's EXIF tags.
            originalBitmap.recycle();
            outImagePath = saveShareImage(context, scaledBitmap, exifInterface);
        }
        return outImagePath;
    }

    public static void logMagazineUsage(Magazine magazine, String navFrom) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        // The id is logged without its auth/ prefix.
        String magazineIdNoAuth = stripAuthPrefix(magazine.remoteid);
        // Only default magazines get a magazine_type, set to default_ followed by the title.
        if (magazine.magazineIsDefault) {
            String typeValue = DimensionUtils.concat("default_", magazine.title);
            event.set(UsageEvent.CommonEventData.magazine_type, typeValue);
        }

        // number_items is the count of the current user's magazines, not of items in this one.
        // type is public or private by visibility, and submit sends the event once all fields are
        // set.
        event.set(UsageEvent.CommonEventData.magazine_id, magazineIdNoAuth)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getCurrentUser().getMagazines().size())
                .set(UsageEvent.CommonEventData.type,
                        magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    public static void bindChameleonState(FLChameleonImageView chameleonImageView, boolean darkImage, boolean selected) {
        chameleonImageView.bindChameleonState(darkImage, selected);
    }

    public static void showSnackbarWithCallback(View view, Context context, int messageResource, Snackbar.Callback callback) {
        // -1 is Snackbar.LENGTH_SHORT; when a callback is given, it is added before show so it
        // receives the shown and dismissed events.
        Snackbar snackbar = makeSnackbar(view, context, messageResource, -1);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    public static void showSnackbar(View view, Context context, int string, int SnackbarDuration) {
        makeSnackbar(view, context, string, SnackbarDuration).show();
    }

    public static void showSnackbarText(View view, CharSequence text, int SnackbarDuration) {
        makeSnackbarText(view, text, SnackbarDuration).show();
    }
}
