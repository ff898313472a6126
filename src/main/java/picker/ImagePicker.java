/*
 * Wraps a gallery pick as an ActivityResultContract. createPickRequest first checks that some app
 * handles the image GET_CONTENT intent, and if so returns an empty PickedImage to launch with.
 * createIntent ignores that input and builds the same intent again. parseResult turns an OK result
 * that carries data into a PickedImage holding the chosen Uri, and turns anything else into null.
 */
package picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Picks one image from the device's gallery: launched with a pick request, it returns the picked
 * image's content Uri, or null when the user backs out.
 */
public class ImagePicker extends ActivityResultContract<ImagePicker.PickedImage, ImagePicker.PickedImage> {

    /** An image: the request carries no Uri yet; the result carries the picked one. */
    public static final class PickedImage {
        private final Uri uri;

        public PickedImage(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Built fresh on each call. It asks for any image type, and CATEGORY_OPENABLE limits it to
     * apps whose results can be opened as a stream.
     */
    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** A pick request, or null when no app on the device can pick images. */
    public static PickedImage createPickRequest(Context context) {
        if (pickIntent().resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return new PickedImage(null);
    }

    @Override
    public Intent createIntent(Context context, PickedImage input) {
        return pickIntent();
    }

    @Override
    public PickedImage parseResult(int resultCode, Intent intent) {
        // A cancelled pick, a missing intent or an intent without data all give null, so callers
        // must check the result for null before reading its Uri.
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return null;
        }
        return new PickedImage(intent.getData());
    }
}
