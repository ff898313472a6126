/*
 * Displays one ad chosen by AdManager2 inside a frame layout: it picks the asset that fits the
 * laid-out size, turns the asset's hot spots into on-screen rectangles, and sends taps on them to
 * a click URL or an ad video. setPlacedAd must run before bind, because bind calls
 * setupVerification, which reads placedAd.ad. Each layout change posts applyAsset, which only acts
 * once width and height are both positive. onPressed pauses and resets the verification session
 * and starts counting clickedAds emissions that match the current ad. onReleased logs the elapsed
 * time with that count, starts a new verification session and disposes the subscription.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;


import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import rx.ResultSubscriber;

import verification.VerificationSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kj.ImageLoader;
import app.feed.ItemNavigator;
import app.feed.PressTracker;

import app.R;

import views.ViewUtils;

import io.reactivex.rxjava3.disposables.Disposable;

public class AdItemView extends FrameLayout implements SectionItemView, PressTracker.Listener {

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips its own draw pass by default, so setWillNotDraw(false) turns drawing
        // back on. Children are also allowed to draw into the padding area.
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    FLMediaView mediaView;
    private ImageView imageView;
    private AdButtonGroup buttonGroup;

    private Section section;
    private FeedItem item;

    private boolean touchPending;

    private Ad.Asset asset;
    /**
     * Keys are rectangles in view coordinates, built by applyAsset for the current size. Lookups
     * walk the map's own order, not the order of the asset's list.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;

    private List<String> clickTrackingUrls;
    private Ad.VideoInfo videoInfo;
    private Ad ad;
    private Disposable viewabilitySubscription;

    private AdManager2.PlacedAd placedAd;
    /**
     * Reset in onPressed, incremented by the clickedAds subscriber and read in onReleased.
     */
    private AtomicInteger viewCount = new AtomicInteger(0);
    private final PressTracker pressTracker = new PressTracker(this);
    private VerificationSession verification = null;

    /**
     * Returns the first hot spot whose rectangle contains the touch point, or null when no map
     * exists yet or nothing matches.
     */
    private Ad.HotSpot findHotSpot(MotionEvent e) {
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> hotSpotEntry : hotSpots.entrySet()) {
                if (hotSpotEntry.getKey().contains(e.getX(), e.getY())) {
                    return hotSpotEntry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean setPosition(int pos) {
        return false;
    }

    @Override
    public boolean setActive(boolean isPressed) {
        // Hands the state to the tracker, which was built with this view as its listener, and
        // returns the same state.
        pressTracker.onPressedChanged(isPressed);
        return isPressed;
    }

    @Override
    public void onReleased(long elapsedMillis) {
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            // A count of zero is sent as null, so an interval with no matching emissions logs no
            // count; three emissions log 3.
            int views = viewCount.get();
            AdManager2.logAdMetricWithValue(metricValues.getViewed(), elapsedMillis, null, views == 0 ? null : views, false);
        }

        if (verification != null) {
            verification.end();
            // The ended session is replaced at once so the next press has a fresh one to pause and
            // reset.
            setupVerification();
        }

        if (viewabilitySubscription != null) {
            viewabilitySubscription.dispose();
            viewabilitySubscription = null;
        }
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
	public void bind(Section source, Section section, FeedItem feedItem) {
        item = feedItem;
        this.section = section;
        // Depends on placedAd already being set by setPlacedAd.
        setupVerification();
        setTag(feedItem);
	}

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);

        mediaView = (FLMediaView) findViewById(R.id.media_view);
        buttonGroup = (AdButtonGroup) findViewById(R.id.button_group);
        // Adds the gallery frame as a foreground over the media, so it is drawn above whatever
        // image is loaded.
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.gallery_frame, null));

        // The invalidate runs later through the manager's UI-thread runner, so the new foreground
        // is redrawn.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.invalidate(mediaView, true);
            }
        });
    }

    void applyAsset() {
        int width = getWidth();
        int height = getHeight();

        // Before the first real layout the size is zero, so nothing is chosen; onLayout calls this
        // again once bounds are known.
        if (width > 0 && height > 0) {
            placedAd.chooseAsset(width, height);
            // Reference comparison: the ad is replaced only when the placed ad chose a different
            // asset for this size; hotspot rectangles are rebuilt for the current size each time.
            if (asset != placedAd.asset) {
                asset = placedAd.asset;
                ad = placedAd.ad;
            }
            // If the asset has no hot spots, the previous map is kept as it was, so taps
            // can still match rectangles from an earlier asset.
            if (asset != null && asset.hot_spots != null) {
                // The scale comes from the view size, and each hot spot is mapped through it to a
                // screen rectangle.
                float scale = asset.getScaleFactor(width, height);
                hotSpots = new ArrayMap<>(asset.hot_spots.size());
                for (Ad.HotSpot hotSpot : asset.hot_spots) {
                    RectF rect = asset.getHotspotScreenRectF(hotSpot, scale, width, height);
                    hotSpots.put(rect, hotSpot);
                }
            }

            if (asset != null) {
                // A URL asset loads into mediaView and takes priority over a drawable asset.
                if (asset.url != null) {
                    ImageLoader.newRequestBuilder(getContext()).load(asset.url).into(mediaView);
                } else if (asset.drawable != null) {
                    // The ImageView is created once and then reused, so its scale type comes from
                    // the first drawable asset shown.
                    if (imageView == null) {
                        imageView = new ImageView(getContext());
                        if (asset.allowLetterbox) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        // addView places the new ImageView on top, so the buttons are raised back
                        // above it.
                        buttonGroup.bringToFront();
                    }
                    imageView.setImageDrawable(asset.drawable);
                    if (asset.drawable instanceof BitmapDrawable) {
                        BitmapDrawable drawable = (BitmapDrawable) asset.drawable;
                        int defaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.gray500);
                        // The bitmap's dominant colour fills any space the image leaves uncovered,
                        // falling back to gray500 when Palette finds none.
                        int color = androidx.palette.graphics.Palette.from(drawable.getBitmap()).generate().getDominantColor(defaultBackgroundColor);
                        imageView.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * Binds the buttons with the ad-level click tracking URLs and hides the group when the ad has
     * no button info.
     */
    public void setPlacedAd(Section section, AdManager2.PlacedAd placedAd) {
        this.placedAd = placedAd;
        this.clickTrackingUrls = placedAd.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = placedAd.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.bind(section, buttonInfo, this.clickTrackingUrls);
            buttonGroup.setVideoInfo(placedAd.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when the bounds change, and posts the work so applyAsset reads the new width
        // and height after this layout pass.
        if (changed) {
            post(new Runnable() {
                @Override
                public void run() {
                    applyAsset();
                }
            });
        }
    }

    /**
     * With no vendor scripts the existing session, or null, is left as it is.
     */
    public void setupVerification() {
        if (this.placedAd.ad.vendor_verification_scripts != null) {
            this.verification = VerificationSession.Factory.create(getView(), getContext(), this.placedAd.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    public void onPressed() {
        if (verification != null) {
            verification.pause();
            verification.reset();
        }

        // count emissions of this ad until onReleased reports them
        viewCount.set(0);
        // Kept in a field so onReleased can dispose it. Only emissions that are the same object as
        // the current ad are counted.
        viewabilitySubscription = AdManager2.clickedAds.get().subscribeWith(new ResultSubscriber<Ad>() {
            @Override
            public void onResult(Ad result) {
                if (result == ad) {
                    viewCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processedEvent = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A tap is handled on ACTION_UP only if it began with a DOWN here; CANCEL clears the
            // flag.
            touchPending = true;
            break;

        case MotionEvent.ACTION_UP:
            if (touchPending) {
                // When the manager reports a touch already in progress, the tap is dropped.
                if (!FlipboardManager.getInstance().isTouchActive()) {
                    Ad.HotSpot hotSpot = findHotSpot(event);
                    if (hotSpot != null) {
                        List<String> hotSpotClickTrackingUrls = hotSpot.click_tracking_urls;
                        // A hot spot without its own tracking URLs falls back to the ad's list.
                        if (hotSpotClickTrackingUrls == null) {
                            hotSpotClickTrackingUrls = clickTrackingUrls;
                        }
                        // The video path needs both the hot spot's flag and videoInfo from
                        // setVideoInfo. It logs the expand metric and consumes the event even when
                        // there is no video URL to start.
                        if (hotSpot.video_supported && videoInfo != null) {
                            if (ad.metric_values != null) {
                                AdManager2.logAdMetricDefault(ad.metric_values.getTap_to_expand(), ad,
                                        true, false);
                            }
                            if (videoInfo.url != null) {
                                ItemNavigator.startAdVideo(getContext(), videoInfo, section);
                            }
                            processedEvent = true;
                        } else {
                            // A hot spot that has no click_url and no usable video leaves the
                            // event unconsumed.
                            if (hotSpot.click_url != null) {
                                AdManager2.handleAdClick((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                AdManager2.logAdClick(hotSpot.click_value, hotSpotClickTrackingUrls, ad, false);
                                processedEvent = true;
                            }
                        }
                    }
                }
                touchPending = false;
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            if (touchPending) {
                touchPending = false;
            }
            break;
        }

        // Returns true if this view handled the tap or the FrameLayout consumed the event.
        if (!processedEvent && !super.onTouchEvent(event)) {
            return false;
        }

        return true;
    }

    /**
     * Also replaces ad, which applyAsset overwrites again whenever it picks a different asset.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
