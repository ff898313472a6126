/*
 * Shows one gallery image full screen, with a zoomable image, a collapsible title, an optional
 * gallery heading and an optional click-out button, and reports display and viewing-time metrics.
 * setUpViews builds the UI and opens a timing interval, whose start is held in viewStartTime, with
 * -1 meaning no interval is open. An activity stop closes the interval with a viewed metric, and
 * an activity start reports display again and reopens it. Detaching reports viewed time only while
 * an interval is open.
 */
package flipboard.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import kj.ImageLoader;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.AdManager2;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;

import io.reactivex.rxjava3.functions.Consumer;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import rx.ViewDetachTransformer;

import app.R;

import app.util.ActivityTracker;

public class GalleryItemView extends FrameLayout {
    ImageViewTouch imageView;
    private final FeedItem item;
    private final int maxTitleLines;
    private final Section section;
    private String title;
    /**
     * Start of the current viewing interval, taken from SystemClock.elapsedRealtime, or -1 when
     * none is open.
     */
    long viewStartTime = -1;
    String imageUrl;

    public GalleryItemView(Context context, Section section, FeedItem item) {
        super(context);
        this.maxTitleLines = 3;
        this.item = item;
        this.section = section;
        // Copied before setUpViews, which reads imageUrl and title.
        this.imageUrl = item.getLargestUrl();
        this.title = item.getTitle();
        setUpViews();
    }

    private void setUpViews() {
        setBackgroundColor(-16777216);
        LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, this, true);
        this.imageView = (ImageViewTouch) findViewById(R.id.gallery_image);
        final TextView tvTitle = (TextView) findViewById(R.id.gallery_item_title);
        final TextView tvGallery = (TextView) findViewById(R.id.gallery_title);
        final Button clickOutButton = (Button) findViewById(R.id.click_out_button);
        tvTitle.setText(this.title);
        tvTitle.setMaxLines(this.maxTitleLines);
        this.imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The image request is posted so that it runs later from the view's queue rather than
        // inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.newRequestBuilder(GalleryItemView.this.getContext()).load(GalleryItemView.this.imageUrl).build().into(GalleryItemView.this.imageView);
            }
        });
        CustomizationsRenderHints hints = this.item != null ? this.item.getItemRenderHints() : null;
        if (hints != null) {
            String title = hints.getGalleryTitle();
            if (!TextUtils.isEmpty(title)) {
                tvGallery.setText(title);
                tvGallery.setVisibility(View.VISIBLE);
            }
            String text = hints.getClickOutButtonText();
            final String clickOutUrl = hints.getClickOutButtonURL();
            // The button is wired and shown only when both its text and its URL are non-empty;
            // otherwise it keeps the visibility the layout gives it.
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(clickOutUrl)) {
                clickOutButton.setText(text);
                clickOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Ad ad = GalleryItemView.this.item.getFlintAd();
                        // Without an ad or a section, the URL goes to FlipboardUrlHandler first,
                        // and a generic view intent is the fallback when that handler returns
                        // false. With both, the click goes through AdManager2, which needs the
                        // context to be a FlipboardActivity, and is then logged.
                        if (ad == null || GalleryItemView.this.section == null) {
                            if (!FlipboardUrlHandler.handleUrl(GalleryItemView.this.getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
                                GalleryItemView.this.getContext().startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(clickOutUrl)));
                                return;
                            }
                            return;
                        }
                        AdManager2.handleAdClick((FlipboardActivity) GalleryItemView.this.getContext(), GalleryItemView.this.section, ad, clickOutUrl);
                        AdManager2.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
                    }
                });
                clickOutButton.setVisibility(View.VISIBLE);
            }
        }
        // Reports display and opens the first viewing interval as soon as the views are set up.
        logDisplay();
        this.viewStartTime = SystemClock.elapsedRealtime();
        this.imageView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // A generic motion with action 8 zooms by a factor of 1.2 per event. A positive
                // axis 9 value zooms in with no upper bound here; any other value zooms out, but
                // not below the minimum scale. From scale 2.0 this gives 2.4 or about 1.67,
                // animated over 50 ms. Other motion events are left unhandled.
                if (event.getAction() == 8) {
                    float scroll = event.getAxisValue(9);
                    float newScale = scroll > 0.0f ? GalleryItemView.this.imageView.getScale() * 1.2f : Math.max(GalleryItemView.this.imageView.getMinScale(), GalleryItemView.this.imageView.getScale() / 1.2f);
                    GalleryItemView.this.imageView.zoomTo(newScale, 50L);
                    return true;
                }
                return false;
            }
        });
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between a collapsed state of three lines with an end ellipsis and an
                // expanded state with no line limit and no ellipsis.
                if (tvTitle.getMaxLines() == GalleryItemView.this.maxTitleLines) {
                    tvTitle.setEllipsize(null);
                    tvTitle.setMaxLines(Integer.MAX_VALUE);
                    return;
                }
                tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                tvTitle.setMaxLines(GalleryItemView.this.maxTitleLines);
            }
        });
    }

    /**
     * Sends the display metric only when the item carries one; it is called at setup and on every
     * activity start.
     */
    void logDisplay() {
        if (this.item != null && this.item.getMetricValues() != null && this.item.getMetricValues().getDisplay() != null) {
            AdManager2.logAdMetricDefault(this.item.getMetricValues().getDisplay(), null, false, false);
        }
    }

    /**
     * The reported duration is the time elapsed since viewStartTime, so this must only be called
     * while an interval is open.
     */
    void logViewed() {
        if (this.item != null && this.item.getMetricValues() != null && this.item.getMetricValues().getViewed() != null) {
            AdManager2.logAdMetricWithValue(this.item.getMetricValues().getViewed(), SystemClock.elapsedRealtime() - this.viewStartTime, null, null, false);
        }
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        // Activity events drive the intervals while this subscription, tied to the view by
        // ViewDetachTransformer, is active. A stop reports viewed time and marks the interval
        // closed, so a later detach does not report it twice.
        ActivityTracker.INSTANCE.getEvents().compose(ViewDetachTransformer.forView(this)).subscribe(new Consumer<ActivityTracker.ActivityEvent>() {
            @Override
            public void accept(ActivityTracker.ActivityEvent event) {
                if (event instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
                    GalleryItemView.this.logViewed();
                    GalleryItemView.this.viewStartTime = -1;
                } else if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
                    GalleryItemView.this.logDisplay();
                    GalleryItemView.this.viewStartTime = SystemClock.elapsedRealtime();
                }
            }
        });
        super.onAttachedToWindow();
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        // Detaching also reports viewed time, counted from setup or the last activity start,
        // unless a stop has already reported it.
        if (this.viewStartTime >= 0) {
            logViewed();
        }
        super.onDetachedFromWindow();
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener singleTapListener) {
        this.imageView.setSingleTapListener(singleTapListener);
    }
}
