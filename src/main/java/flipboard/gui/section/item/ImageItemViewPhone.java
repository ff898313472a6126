/*
 * Lays out one image or video feed item on a phone inside a custom view group. `bind` loads the
 * image, adds a play overlay button for videos, and fills the caption, topic tag, pinned tag and
 * source icon. `onMeasure` compares the image's aspect ratio with this view's ratio to set
 * `isLargeImage`. That flag chooses white text, whether the footer shows, and which of two layouts
 * `onLayout` uses: the image filling the view with tags above the author row, or the image centred
 * in the space above the author row and action bar. `bind` must run before measuring or attaching,
 * since both read the bound item and section.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.flipboard.ui.core.tag.PinnedItemTag;

import kj.ImageLoader;
import app.feed.TextSpanUtils;

import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.FeedItemUtils;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.Collections;

import app.R;

public class ImageItemViewPhone extends ViewGroup implements SectionItemView, View.OnClickListener, View.OnLongClickListener {

    /**
     * Resolved at construction by casting the context, so the view requires a `FlipboardActivity`
     * context.
     */
    private final FeedActionsViewModel actionsViewModel = ((FlipboardActivity)getContext()).getViewModel(FeedActionsViewModel.class);
    /**
     * Forces white action bar and title text even outside large-image mode; takes effect at the
     * next measure.
     */
    private boolean inverted;
    private FeedItem item;
    private ItemActionBar actionBar;
    private FLMediaView mediaView;
    private LinearLayout authorLayout;
    private FLTextView titleTextView;
    private PinnedItemTag pinnedTag;
    private TopicTagView topicTagView;

    private FLMediaView sourceIconView;
    private View footerView;
    private int margin;
    private Section section;
    /**
     * Recomputed on every `onMeasure` and returned by `isSticky`, so it stays false until the
     * first measure.
     */
    private boolean isLargeImage;
    /**
     * Left edge used for the topic and pinned tags in both layouts.
     */
    private final int sideMargin;

    /**
     * Forces large-image mode in `onMeasure` when the item has an image; with no image
     * `isLargeImage` stays false, and full-bleed instead adds `smallPadding` above the image in
     * `onLayout`.
     */
    private boolean fullBleed;
    private int smallPadding;
    /**
     * Created in `bind` only for video items and removed on the next bind, so at most one exists
     * at a time.
     */
    private ImageButton playButton;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        sideMargin = getResources().getDimensionPixelSize(R.dimen.item_side_margin);
    }

    /**
     * this method checks to see if a view should be large scale or not.
     * currently it is based on the images aspect ratio.
     *
     * @param item   the content to be displayed in the view
     * @param width  the factor applied to the screen width
     * @param height the factor applied to the screen height
     * @return true if the aspect ratio of the item is close enough to the resulting aspect ratio
     */
    //TODO refactor
    public static boolean hasMatchingAspect(FeedItem item, float width, float height) {
        // No image gives false.
        boolean result = false;
        Image image = item.getAvailableImage();
        if (image != null) {
            float density = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;

            // The target box is the given fraction of the screen; dividing both sides by density
            // cancels in the ratio, so only the screen fractions and size matter.
            float devicePixelWidth = (width * DimensionUtils.getScreenWidth()) / density;
            float devicePixelHeight = (height * DimensionUtils.getScreenHeight()) / density;

            float aspectRatio = devicePixelWidth / devicePixelHeight;

            // Matches when the ratios differ by less than 0.4. For example, width 1 and height 0.5
            // on a 1080 by 1920 screen give 1.125, so an image of ratio 1.5 (difference 0.375)
            // matches and one of 1.6 does not.
            result = Math.abs(image.aspectRatio() - aspectRatio) < 0.4F ? true : false;
        }

        return result;
    }

    /**
     * Joins up to three parts with the caption separator: title, then author name, then host name.
     * For example, title "A", author "B" and host "c.com" give "A", separator, "B", separator,
     * "c.com".
     */
    private CharSequence buildCaption(FeedItem item) {
        SpannableStringBuilder colorText = new SpannableStringBuilder();

        // The stripped title is preferred, falling back to the display title only when it is null.
        String titleText = item.getStrippedTitle();
        if (titleText == null) {
            titleText = FeedItemUtils.getDisplayTitle(item);
        }

        if (!TextUtils.isEmpty(titleText)) {
            colorText.append(titleText);
        }

        // The author comes from the original item behind the primary item, not from the item
        // itself.
        FeedItem secondaryItem = item.getPrimaryItem().findOriginal();

        CharSequence colorAuthorName;
        if (!TextUtils.isEmpty(colorText)) {
            colorText.append(getResources().getText(R.string.caption_separator));
        }

        FeedSectionLink userSectionLink = secondaryItem.getAuthorSectionLink();
        // The author name becomes a coloured link only when the author's section link does not
        // contain the current section's remote id; this needs `section`, which `bind` sets before
        // calling here.
        if (userSectionLink != null && !userSectionLink.remoteid.contains(section.getRemoteId())) {
            colorAuthorName = TextSpanUtils.linkifyStringWithFlag(
                    secondaryItem.getAuthorDisplayName(),
                    Collections.singletonList(userSectionLink),
                    section,
                    null,
                    "detail",
                    ContextCompat.getColor(getContext(), R.color.author_link),
                    false,
                    null
            );
        } else {
            colorAuthorName = secondaryItem.getAuthorDisplayName();
        }

        if (colorAuthorName != null) {
            colorText.append(colorAuthorName);
        }

        String description = FeedItemUtils.getHostName(item);

        // The separator goes in only when something precedes the host name, so a caption of just a
        // host name has no leading separator.
        if (!TextUtils.isEmpty(description)) {
            if (!TextUtils.isEmpty(colorText)) {
                colorText.append(getResources().getText(R.string.caption_separator));
            }

            colorText.append(description);
        }

        return colorText;
    }

    /**
     * Observer for the section's pinned state, subscribed in `onAttachedToWindow`.
     */
    private void setPinnedVisible(Boolean isPinned) {
        if (isPinned) {
            pinnedTag.setVisibility(VISIBLE);
        } else {
            pinnedTag.setVisibility(GONE);
        }
    }

    @Override
    public boolean setPosition(int position) {
        return true;
    }

    @Override
    public void bind(Section parent, Section boundSection, FeedItem item) {
        this.item = item;
        this.section = boundSection;

        setTag(item);
        // The previous bind's play button is removed first, so a rebound view has one play button
        // for a video and none for any other item.
        if (playButton != null) {
            removeView(playButton);
            playButton = null;
        }
        // Each bind recreates the overlay, so its click goes to `onClick` and it is measured and
        // centred over the image by `onMeasure` and `onLayout`.
        if (item.isVideo()) {
            playButton = new ImageButton(getContext());
            playButton.setBackground(null);
            playButton.setImageResource(R.drawable.video_play_overlay);
            playButton.setOnClickListener(this);
            addView(playButton);
        }

        Image image = item.getAvailableImage();

        if (image != null) {
            ImageLoader.newRequestBuilder(getContext())
                    .placeholder(R.color.image_placeholder)
                    .load(image)
                    .into(mediaView);

            // A video whose image reports no positive original size is given a 16:9 size so the
            // media view still has dimensions to work from.
            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                mediaView.setDimensions(1280, 720);
            }
        } else {
            // With no image, the placeholder colour is shown and `onMeasure` later picks the
            // small-image layout.
            mediaView.setImageResource(R.color.image_placeholder);
        }

        actionBar.bind(boundSection, item, this);

        // For retweet-style text items the original's plain text goes onto the action bar as its
        // caption, and the title view is emptied so a reused view drops the previous caption.
        if (item.getPrimaryItem().isRetweetText()) {
            titleTextView.setText("");

            FeedItem original = item.getPrimaryItem().findOriginal();
            String colorize = original.getPlainText();
            if (!TextUtils.isEmpty(colorize)) {
                actionBar.setCaption(original, colorize);
            }

        } else {
            // Non-retweet items put the built caption in the title view.
            CharSequence caption = buildCaption(item);
            titleTextView.setText(caption);
        }

        //Tags
        FeedSectionLink topicLink = item.getTopicSectionLink();
        // Hidden when there is no topic link or its title is empty.
        if (topicLink == null || TextUtils.isEmpty(topicLink.title)) {
            topicTagView.setVisibility(View.GONE);
        } else {
            topicTagView.bindTopic(boundSection, item, topicLink);
            topicTagView.setVisibility(View.VISIBLE);
        }
        topicTagView.setSelected(true);

        // Initial pinned state from the item; the subscription made on attach updates it later
        // through `setPinnedVisible`.
        if (item.getPinned()) {
            pinnedTag.setVisibility(View.VISIBLE);
        } else {
            pinnedTag.setVisibility(View.GONE);
        }

        FeedItem secondaryItem = item.getPrimaryItem().findOriginal();
        ConfigService service = FlipboardManager.getInstance().getConfigService(secondaryItem.socialServiceName());
        // Uses the original item's social service; the icon is shown only when that service
        // exists, has an icon, and the original is neither "twitter" nor "googlereader".
        boolean showSourceIcon = service != null
                && !"twitter".equals(secondaryItem.getService())
                && !"googlereader".equals(secondaryItem.getService())
                && service.getIcon() != null;

        if (showSourceIcon) {
            ImageLoader.newRequestBuilder(getContext()).load(service.getIcon()).into(sourceIconView);
            sourceIconView.setVisibility(View.VISIBLE);
        } else {
            sourceIconView.setVisibility(View.GONE);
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
        // Only meaningful after a measure pass, since `isLargeImage` is computed in `onMeasure`.
        return isLargeImage;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses `section` and `item` from `bind`, so the view must be bound before it is attached
        // to a window.
        section.observePinned(this, item.getId()).subscribe(this::setPinnedVisible);
    }


    @Override
    public void onClick(View view) {
        // Clicks on the image or play button are forwarded to this view's own click handling, so a
        // listener on the whole item view handles them.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = findViewById(R.id.image_item_image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);

        margin = getResources().getDimensionPixelSize(R.dimen.item_margin);
        footerView = findViewById(R.id.image_item_footer);
        actionBar = findViewById(R.id.item_action_bar);
        pinnedTag = findViewById(R.id.image_item_pinned_tag);
        topicTagView = findViewById(R.id.image_item_topic_tag);
        authorLayout = findViewById(R.id.image_item_author);
        sourceIconView = findViewById(R.id.image_item_source_icon);
        titleTextView = findViewById(R.id.image_item_title);
        smallPadding = getResources().getDimensionPixelSize(R.dimen.spacing_small);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children from the bottom up. For example, height 1000 with zero padding, action
        // bar 100 and author row 50 puts the action bar at 900–1000 and the author row at 850–900,
        // leaving `lastTop` at 850.
        int height = b - t - getPaddingTop() - getPaddingBottom();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int end = height;
        int lastTop = end - actionBar.getMeasuredHeight();
        actionBar.layout(0, lastTop, actionBar.getMeasuredWidth(), lastTop + actionBar.getMeasuredHeight());
        authorLayout.layout(0, lastTop - authorLayout.getMeasuredHeight(), authorLayout.getMeasuredWidth(), lastTop);
        lastTop -= authorLayout.getMeasuredHeight();

        if (!isLargeImage) {
            if (fullBleed) {
                paddingTop = paddingTop + smallPadding;
            }

            //layout bottom left of image
            int leftTop = (lastTop - margin - paddingTop) / 2 + paddingTop - (mediaView.getMeasuredHeight() / 2);
            leftTop = Math.max(leftTop, paddingTop);
            mediaView.layout(paddingLeft,
                    leftTop,
                    paddingLeft + mediaView.getMeasuredWidth(),
                    leftTop + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != View.GONE) {
                // The topic tag sits one margin above the image's bottom edge.
                int bottom = leftTop + mediaView.getMeasuredHeight() - margin;
                topicTagView.layout(
                        sideMargin,
                        bottom - topicTagView.getMeasuredHeight(),
                        sideMargin + topicTagView.getMeasuredWidth(),
                        bottom);
            }

            if (pinnedTag.getVisibility() != View.GONE) {
                // The pinned tag sits one margin above the author row; when the topic tag is
                // visible, it is pushed up by that tag's height plus another margin.
                int bottom = lastTop - margin;

                if (topicTagView.getVisibility() != View.GONE) {
                    bottom -= margin + topicTagView.getMeasuredHeight();
                }

                pinnedTag.layout(
                        sideMargin,
                        bottom - pinnedTag.getMeasuredHeight(),
                        sideMargin + pinnedTag.getMeasuredWidth(),
                        bottom);
            }
        } else {
            //layout under top of image
            mediaView.layout(paddingLeft,
                    paddingTop,
                    paddingLeft + mediaView.getMeasuredWidth(),
                    paddingTop + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != View.GONE) {
                // In large mode the topic tag sits just above the author row, over the full-height
                // image.
                int top = lastTop - margin;
                topicTagView.layout(
                        sideMargin,
                        top - topicTagView.getMeasuredHeight(),
                        sideMargin + topicTagView.getMeasuredWidth(),
                        top);
            }

            if (pinnedTag.getVisibility() != View.GONE) {
                int bottom = lastTop - margin;

                if (topicTagView.getVisibility() != View.GONE) {
                    bottom -= margin + topicTagView.getMeasuredHeight();
                }

                pinnedTag.layout(
                        sideMargin,
                        bottom - pinnedTag.getMeasuredHeight(),
                        sideMargin + pinnedTag.getMeasuredWidth(),
                        bottom);
            }
        }

        // Only large mode sets the footer visible, so it appears only there, bottom-aligned with
        // the image.
        if (footerView.getVisibility() == VISIBLE) {
            int top = mediaView.getBottom() - footerView.getMeasuredHeight();

            footerView.layout(0,
                    top,
                    footerView.getMeasuredWidth(),
                    mediaView.getBottom());
        }

        if (playButton != null) {
            // Centred horizontally from x 0 using the image width, and vertically within the
            // image's bounds.
            int playLeft = mediaView.getMeasuredWidth() / 2 - playButton.getMeasuredWidth() / 2;
            int playTop = mediaView.getTop() + (mediaView.getMeasuredHeight() / 2) - (playButton.getMeasuredHeight() / 2);

            playButton.layout(playLeft, playTop, playLeft + playButton.getMeasuredWidth(), playTop + playButton.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full sizes from both specs; this pass reads `item`, so `bind`
        // must have run first.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();

        actionBar.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
        );

        measureChild(authorLayout, widthMeasureSpec, heightMeasureSpec);

        // Compares against this view's own ratio, not the screen's.
        float screenRatio = w / (float) h;
        Image image = item.getAvailableImage();
        if (image != null) {
            float imageRatio = image.getOriginal_width() / (float) image.getOriginal_height();
            // Any image narrower than the view counts as large. With a 1080 by 1920 view (ratio
            // 0.5625), an image ratio of 0.75 gives 0.1875 and is large, while 1.0 gives 0.4375
            // and is not. A zero original height gives an infinite or NaN ratio, so the test is
            // false.
            isLargeImage = fullBleed || imageRatio - screenRatio < 0.4F;
        } else {
            isLargeImage = false;
        }

        // White text in large mode or when inverted; otherwise the theme's primary text colour.
        boolean invertText = isLargeImage || inverted;
        actionBar.setInverted(invertText);
        titleTextView.updateSpanColors(invertText);
        titleTextView.setTextColor(invertText ? Color.WHITE : AndroidUtilsKt.getThemeData(getContext(), R.attr.textPrimary));

        if (isLargeImage) {
            mediaView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            footerView.setVisibility(VISIBLE);
            // The footer is 1.5 times the action bar height; for example, an action bar of 120
            // gives a 180 footer.
            footerView.measure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY)
            );
        } else {
            // The small image gets the inner height minus the action bar, author row and one
            // margin.
            int mediaHeight = height - actionBar.getMeasuredHeight() - authorLayout.getMeasuredHeight() - margin;
            mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.AT_MOST));


            // A zero height from the AT_MOST pass is retried as EXACTLY, so the image still
            // reserves the full `mediaHeight`.
            if (mediaView.getMeasuredHeight() == 0) {
                mediaView.measure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY)
                );
            }
            // Hiding the footer here makes `onLayout` skip it in small mode.
            footerView.setVisibility(GONE);
        }

        // Tags are measured only when visible, at most the full width and with unrestricted
        // height.
        if (pinnedTag.getVisibility() == VISIBLE) {
            pinnedTag.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        }

        if (topicTagView.getVisibility() == VISIBLE) {
            topicTagView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        }

        if (playButton != null) {
            playButton.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(w, h);
    }


    /**
     * If set to true the action bar and the title use white text
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Stored for the next measure and layout pass, where it forces large-image mode.
     */
    public void setIsFullBleed(boolean isSticky) {
        this.fullBleed = isSticky;
    }
}
