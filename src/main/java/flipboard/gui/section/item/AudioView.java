/*
 * Displays one audio feed item as a card. `bind` fills the title, duration, host name, optional
 * source icon and action bar. It also loads the item's image, blurs and darkens it on an IO
 * thread, and sets the result as the background on the main thread. While attached to a window,
 * the view listens to the shared media playback controller and switches the play button between
 * the play and pause icons. The play button is wired to start or pause playback only when
 * full-bleed mode was set before `bind`. Outside full-bleed, `onMeasure` recomputes the height
 * from the footer and action bar.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import audio.playback.MediaPlaybackController;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.FeedItemUtils;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import callbacks.PlaybackStateListener;

import kj.ImageLoader;
import app.feed.TimeUtils;

import app.feed.item.AudioItem;

import app.R;

import app.util.DimensionUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;

import functions.Mapper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import rx.ResultSubscriber;
import rx.ViewDetachTransformer;

public class AudioView extends LinearLayout implements SectionItemView {
    /**
     * Must be set through `setFullBleed` before `bind` for the play button to get its click
     * handler; when true, `onMeasure` keeps the parent-measured size unchanged.
     */
    private boolean fullBleed = false;

    FeedItem item;

    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView sourceIconView;
    public FLMediaView mediaView;
    private ItemActionBar actionBar;
    public ImageView playButton;
    private LinearLayout footerLayout;
    /**
     * Zero means not computed yet; filled on the first non-full-bleed measure using the padding
     * current at that moment, and not recomputed after later padding changes.
     */
    private int cachedMaxHeight;
    Section section;
    /**
     * Playback form of `item` produced in `bind`; both the state listener and the click handler
     * check it for null before use.
     */
    private AudioItem<FeedItem> validItem;
    /**
     * Resolved during construction by casting the context, so this view can only be created with a
     * `FlipboardActivity` context.
     */
    private final FeedActionsViewModel actionsViewModel = ((FlipboardActivity)getContext()).getViewModel(FeedActionsViewModel.class);

    /**
     * Registered with the shared playback controller while attached, so it receives state changes
     * for whatever media item is playing, not only this one.
     */
    private final PlaybackStateListener<String, Boolean, Unit> stateListener = new PlaybackStateListener<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String mediaItemId, Boolean isPlaying) {
            // Shows pause only when the reported id equals this item's id and playing is true; for
            // example, another item playing, or this item paused, both give the play icon.
            boolean isPlayingThis = validItem != null && validItem.getId().equals(mediaItemId);
            playButton.setImageResource(isPlayingThis && isPlaying ? R.drawable.audio_pause : R.drawable.audio_play);
            return null;
        }
    };

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier click listener; the controller and `validItem` are read at click time,
     * so a click always acts on the most recently bound item.
     */
    private void bindPlayClick() {
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press on the play button toggles: pause if the controller reports this item
                // playing, otherwise play it within the bound section.
                if (validItem != null) {
                    MediaPlaybackController playbackManager = FlipboardManager.getInstance().getMediaPlaybackController();
                    if (playbackManager.isPlaying(validItem)) {
                        playbackManager.pause();
                    } else {
                        playbackManager.play(validItem, section);
                    }
                }
            }
        });
    }

    @Override
    public boolean setPosition(int position) {
        return false;
    }

    /**
     * Called before `bind` so the stored flag decides whether `bind` attaches the play click
     * handler.
     */
    public void setFullBleed(boolean fullBleed, boolean hasStickyItem) {
        this.fullBleed = fullBleed;

        //if there is a sticky item add a little padding.
        setPadding(0, hasStickyItem && FlipboardManager.getInstance().isPhone() ?
                getResources().getDimensionPixelSize(R.dimen.spacing_small) : 0,
                0, 0);
    }

    @Override
    public void bind(Section parent, Section boundSection, FeedItem item) {
        this.section = boundSection;
        this.item = item;
        // The converter result is cast to `AudioItem`, so any other type returned here would throw
        // a `ClassCastException` during `bind`.
        validItem = (AudioItem)ValidItemConverterKt.toValidItem(item, false);
        titleView.setText(item.getTitle());
        String duration = TimeUtils.formatElapsed(item.getDuration()).toString();
        // A formatted value of exactly "00:00" hides the duration field; any other string is shown
        // as formatted text.
        if (!duration.equals("00:00")) {
            durationView.setText(TimeUtils.formatElapsed(item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }

        final Context context = getContext();
        // Solid background is set first so the card has a colour until the blurred image arrives,
        // and it stays if there is no image or blurring fails.
        setBackgroundColor(ContextCompat.getColor(context, R.color.audio_background));

        Image image = item.getAvailableImage();
        if (image != null) {
            //TODO move this whole blurring process out of view binding
            ImageLoader.newRequestBuilder(context)
                    .load(image)
                    .intoObservable(mediaView)
                    .observeOn(Schedulers.io())
                    .map(new Mapper<View, BitmapDrawable>() {
                        @Override
                        public BitmapDrawable apply(View view) {
                            BitmapDrawable drawable = null;
                            // Reads the drawable the loader just put into `mediaView` and redraws
                            // it at its intrinsic size; `Bitmap.createBitmap` rejects non-positive
                            // sizes, so the drawable must report a positive intrinsic width and
                            // height.
                            Drawable original = mediaView.getDrawable();

                            Bitmap bitmap = Bitmap.createBitmap(
                                    original.getIntrinsicWidth(),
                                    original.getIntrinsicHeight(),
                                    Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(bitmap);
                            original.draw(canvas);

                            // A null result from the blur leaves `drawable` null, which the
                            // subscriber below ignores.
                            Bitmap blurred = FeedItemUtils.blurImage(context, bitmap, 250);
                            if (blurred != null) {
                                drawable = new BitmapDrawable(getResources(), blurred);
                                drawable.setColorFilter(ContextCompat.getColor(context, R.color.audio_blur_tint), PorterDuff.Mode.DARKEN);
                            }
                            return drawable;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(ViewDetachTransformer.forView(AudioView.this))
                    .subscribe(new ResultSubscriber<BitmapDrawable>() {
                        @Override
                        public void onNext(BitmapDrawable drawable) {
                            // Only a successful blur replaces the background; otherwise the solid
                            // `audio_background` colour remains.
                            if (drawable != null) {
                                setBackground(drawable);
                            }
                        }
                    });
        }

        String artistName = FeedItemUtils.getHostName(item);
        if (artistName != null) {
            subtitleView.setText(artistName);
            subtitleView.setVisibility(View.VISIBLE);

            ConfigService sectionService = FlipboardManager.getInstance().getConfigServiceFromDomain(item.getSourceDomain());
            // Comparing with the literal first keeps a null service id from throwing; only the
            // "soundcloud" service shows its icon, any other service hides it.
            if (sectionService != null && "soundcloud".equals(sectionService.id)) {
                sourceIconView.setVisibility(View.VISIBLE);
                ImageLoader.newRequestBuilder(getContext()).load(sectionService.getIcon()).into(sourceIconView);
            } else {
                sourceIconView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // The action bar is always inverted here, regardless of full-bleed mode.
        actionBar.setInverted(true);
        actionBar.bind(boundSection, item, this);

        // In non-full-bleed mode no handler is attached, and a handler set by an earlier
        // full-bleed bind on a reused view stays in place.
        if (fullBleed) {
            bindPlayClick();
        }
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
    public boolean isSticky() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in `onDetachedFromWindow`, so the controller holds the listener
        // only while the view is attached.
        FlipboardManager.getInstance().getMediaPlaybackController().addPlaybackListener(stateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance().getMediaPlaybackController().removePlaybackListener(stateListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.audio_title);
        durationView = findViewById(R.id.audio_duration);
        subtitleView = findViewById(R.id.audio_subtitle);
        sourceIconView = findViewById(R.id.audio_source_icon);
        mediaView = findViewById(R.id.audio_image);
        actionBar = findViewById(R.id.item_action_bar);
        playButton = findViewById(R.id.audio_play_button);
        footerLayout = findViewById(R.id.audio_footer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Full-bleed keeps the size chosen by `super.onMeasure`; otherwise the height is rebuilt
        // from the footer and action bar heights alone.
        if (!fullBleed) {
            if (cachedMaxHeight == 0) {
                //calculating number could probably be done in a better place than onMeasure
                cachedMaxHeight = DimensionUtils.getAvailableHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }

            int height = footerLayout.getMeasuredHeight() + actionBar.getMeasuredHeight();
            // Snaps to the full available height when the content fills 70% to 100% of it; float
            // division avoids integer truncation. With `cachedMaxHeight` 1000, content 750 gives
            // 1000, content 600 stays 600, and content 1100 stays 1100.
            boolean useMaxHeight = height <= cachedMaxHeight && (height / (float)cachedMaxHeight) >= 0.7;
            if (useMaxHeight) {
                height = cachedMaxHeight;
            }

            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
