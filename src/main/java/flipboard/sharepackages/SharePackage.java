/*
 * Carries one share's ids, source and shortened links, section link, text and optional image, all
 * as public mutable fields.
 */
package flipboard.sharepackages;

import android.net.Uri;

/** What one share sends: the item's ids and urls, the shortened links, the text and an optional image. */
public class SharePackage {
    public String id;
    public String sourceURL;
    public String shortURL;
    public String shortFlipboardPreviewUrl;
    public String sectionUrl;
    public String text;
    public Uri imageUri;
}
