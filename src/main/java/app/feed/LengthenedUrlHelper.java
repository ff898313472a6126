/*
 * Opens the destination of a URL lengthening result, preferring an activity that can handle the
 * result's link and falling back to its url. isValidResponse passes only a successful response
 * whose result and result url are non-null, which are the fields openLengthenedUrl reads without
 * checks.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public class LengthenedUrlHelper {

    public static void openLengthenedUrl(final Context context, LengthenURLResponse.Result result,
                                         final String sourceUrl, Intent parentIntent) {
        final Uri uri = Uri.parse(result.url);
        Intent intentFromLink = null;
        String link = result.link;
        if (link != null) {
            intentFromLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        // With no link, or no activity to resolve it, the url decides: a URL in the in-app scheme
        // goes to the in-app handler along with the source URL and parent intent, and any other
        // URL opens through ACTION_VIEW.
        if (intentFromLink == null || intentFromLink.resolveActivity(context.getPackageManager()) == null) {
            if (uri.getScheme().equals("flipboard")) {
                FlipboardUrlHandler.handleUrl(context, uri, sourceUrl, parentIntent);
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            }
        } else {
            context.startActivity(intentFromLink);
        }
    }

    public static boolean isValidResponse(LengthenURLResponse response) {
        return !(response == null || !response.success || response.result == null || response.result.url == null);
    }
}
