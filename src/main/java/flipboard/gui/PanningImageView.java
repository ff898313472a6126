package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.model.Image;

import app.R;

import rx.ResultSubscriber;

import kj.ImageLoader;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * ImageView that can be panned left/right and animated to the rightmost side of the image.
 */
public class PanningImageView extends MarginViewGroup {

    /**
     * Single child; its scale and translation are what make the image fit and pan.
     */
    ImageView imageView;
    float minTranslationX; // Furthest x translation so we don't go too far to the right.
    int panSpeed;
    boolean atEdge = false; // Whether or not the image has been panned all the way right.
    String currentImageUrl = "";
    int loadGeneration = 0; // Incremented per setImage call so only the latest load is applied.

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Add image of same dimensions
        imageView = new ImageView(context);
        // Pivot at the top-left corner so scaling grows right and down, letting translationX alone
        // cover the range from 0 to minTranslationX.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        addView(imageView);

        if (attrs != null) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.PanningImageView);

            Drawable image = styledAttributes.getDrawable(R.styleable.PanningImageView_image);
            int speed = styledAttributes.getInt(R.styleable.PanningImageView_speed, 0);
            boolean hardwareLayer = styledAttributes.getBoolean(R.styleable.PanningImageView_hardwareLayer, false);

            // Values are read into locals before recycle, since the TypedArray must not be used
            // afterwards.
            styledAttributes.recycle();

            applyDrawable(image, speed);
            if (hardwareLayer) {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    private void applyDrawable(Drawable image, int speed) {
        panSpeed = speed;

        if (image != null) {
            imageView.setImageDrawable(image);
        }
    }

    /**
     * The child is laid out at its unscaled measured size at the origin, and the scale set in
     * onMeasure makes it fill the height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable image = imageView.getDrawable();

        int width;
        int height;

        // This view always takes the full spec sizes, so its measured size is valid before the
        // scale is derived from it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        if (image == null) { // Use as many dimensions as we have to work with
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        } else { // Use original image dimensions
            width = image.getIntrinsicWidth();
            height = image.getIntrinsicHeight();
        }

        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Determine scale
        float scaleFactor = (float) getMeasuredHeight() / imageView.getMeasuredHeight();

        imageView.setScaleX(scaleFactor);
        imageView.setScaleY(scaleFactor);

        // This value is negative when the scaled image is wider than the view. For example, 2000px
        // wide at 0.5 in a 600px view gives -(1000 - 600) = -400. If the scaled image is narrower,
        // it is positive.
        minTranslationX = -(((imageView.getMeasuredWidth() * scaleFactor) - getMeasuredWidth()));
    }

    /**
     * A null image, or one whose largest URL matches the last completed load (case-insensitively),
     * does nothing.
     */
    public void setImage(Image image) {
        if (image != null) {
            loadGeneration++;
        }
        final int generation = loadGeneration;
        if (image != null && !currentImageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            ImageLoader.newRequestBuilder(getContext())
                    .loadImage(image)
                    .maxSize()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultSubscriber<Bitmap>() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            if (generation != loadGeneration) {
                                return;
                            }
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onComplete() {
                            if (generation != loadGeneration) {
                                return;
                            }
                            // The URL is recorded only on completion, so a load that fails can be
                            // retried with the same image.
                            currentImageUrl = image.getLargestAvailableUrl();
                            // A relayout is needed because onMeasure derives the scale and
                            // minTranslationX from the new drawable's intrinsic size.
                            requestLayout();
                        }
                    });
        }
    }

    /**
     * Pans the X of the image by diff amount.
     *
     * @param diff The distance to translate the image
     */
    public void panBy(int diff) {
        // A positive diff moves toward minTranslationX and a negative diff moves back toward 0.
        // Translation stays within [minTranslationX, 0].
        float translationX = imageView.getTranslationX();
        float newX = translationX - diff;

        // Check if we're panning backwards
        if (diff > 0) {
            // But only if we can (i.e. we haven't reached the end yet)
            if (translationX > minTranslationX) {
                if (newX < minTranslationX) { // Clamp so we don't pan off the image
                    imageView.setTranslationX(minTranslationX);
                    atEdge = true;
                } else {
                    imageView.setTranslationX(newX);
                    atEdge = false;
                }
            } else {
                // Already at or past the limit, so the position is left as it is and the view is
                // marked as at the edge.
                atEdge = true;
            }
        } else if (translationX < 0) { // Only pan forward if we aren't at the end yet
            if (newX > 0) { // Start of image
                imageView.setTranslationX(0);
            } else {
                imageView.setTranslationX(newX);
            }
            atEdge = false;
        }
    }

    /**
     * Animates the horizontal pan for the image.
     */
    public void animatePanToEnd() {
        // Posted so it runs after any pending layout has set minTranslationX.
        if (!atEdge && imageView.getDrawable() != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    float currentPan = imageView.getTranslationX();

                    // panSpeed acts as the full-pan duration in milliseconds. The duration is
                    // scaled by the fraction left to travel: with speed 3000, at -100 of -400, it
                    // is 3000 * (-300) / -400 = 2250ms. A minTranslationX of 0 divides by zero.
                    float scale = panSpeed;

                    imageView.animate().translationX(minTranslationX).setInterpolator(new AccelerateDecelerateInterpolator())
                            // Get the scale above, then divide by the total width so that larger panoramas don't pan too fast
                            .setDuration((long) (scale * (minTranslationX - currentPan) / minTranslationX))
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    float finalPan = imageView.getTranslationX();

                                    // A cancelled animation stops short of the limit, so atEdge
                                    // stays false and a later call can resume.
                                    if (finalPan == minTranslationX) {
                                        atEdge = true;
                                    }
                                }
                            });
                }
            });
        }
    }

    public void cancelAnimation() {
        imageView.animate().cancel();
    }
}
