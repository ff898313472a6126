/*
 * A compact row under a feed item that shows either a price or, when there is none, an author
 * attribution or a topic chip, depending on attributionMode. It also shows a share button and a
 * golden-ticket icon for high-quality content. bind fills the row for one item and may be called
 * again on a reused view, so every branch sets each child's visibility explicitly. setInverted
 * switches the text, chip, share tint and background between the light and dark schemes, and bind
 * reuses the stored inverted flag when it tints the share button. The share click is handed to a
 * FeedActionsViewModel taken from the hosting activity.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;
import app.util.MathUtils;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.feed.BindingExtensionsKt;
import app.feed.ShareHelper;

import app.R;

/**
 * Compact attribution row showing an item's price, author attribution or topic tag, plus a share button.
 */
public class AttributionSmall extends LinearLayout implements Attributable {
    /**
     * Looked up once in each constructor from the activity reached through this view, and used
     * only by the share button's click handler.
     */
    private final FeedActionsViewModel actionsViewModel;

    private FLTextView label;
    private TopicTagView topicTagView;
    private FLChameleonImageView shareButton;

    /**
     * Kept so that bind can tint a newly shown share button to match the last setInverted call.
     */
    private boolean inverted;
    private boolean showAuthor = false;
    /**
     * When true, setInverted leaves the background alone, so it must be set before setInverted to
     * have any effect.
     */
    private boolean touchFeedbackDisabled;
    /**
     * The value "author" shows attribution text in the label; any other value switches the row to
     * topic-chip mode. The field is package-private, so other code in this package can change it
     * before bind.
     */
    String attributionMode = "author";

    public AttributionSmall(Context context) {
        super(context);
        this.actionsViewModel = BindingExtensionsKt.getActivity(this).getViewModel(FeedActionsViewModel.class);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.actionsViewModel = BindingExtensionsKt.getActivity(this).getViewModel(FeedActionsViewModel.class);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        int verticalPadding = DimensionUtils.dpToPx(getContext(), 2.0F);
        // Padding is the grid start padding at the start, 2dp above and below, and nothing at the
        // end.
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.grid_item_padding_start), verticalPadding, 0, verticalPadding);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.attribution_bar_small, this);
        label = (FLTextView) findViewById(R.id.attribution_grid_domain);
        topicTagView = (TopicTagView) findViewById(R.id.attribution_topic_chip);
        shareButton = (FLChameleonImageView) findViewById(R.id.attribution_grid_share);

        // The show_author XML attribute overrides the default of false. With null attrs, as from
        // the one-argument constructor, the default is kept.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AttributionSmall);
        showAuthor = a.getBoolean(R.styleable.AttributionSmall_show_author, showAuthor);
        a.recycle();
    }

    private void updateShareTint(boolean isInverted) {
        ShareHelper.bindChameleonState(shareButton, isInverted, false);
    }

    /**
     * An INVISIBLE label counts as not visible here, even though it still takes up space in the
     * row.
     */
    public boolean hasVisibleContent() {
        return label.getVisibility() == View.VISIBLE
                || topicTagView.getVisibility() == View.VISIBLE
                || shareButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        setTag(item);
        String itemPrice = item.getItemPrice();
        // A non-empty price takes priority over both modes, so the chip is hidden whatever
        // attributionMode says.
        if (!TextUtils.isEmpty(itemPrice)) {
            label.setVisibility(VISIBLE);
            label.setText(itemPrice);
            topicTagView.setVisibility(GONE);
        } else {
            if (attributionMode.equals("author")) {
                CharSequence attributionText = FeedItemUtils.buildAttributionText(getContext(), section, item, 0, showAuthor, false, false);
                if (!MathUtils.isBlank(attributionText)) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(attributionText);
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so the row keeps the
                    // same layout when there is no attribution.
                    label.setVisibility(View.INVISIBLE);
                }
                topicTagView.setVisibility(GONE);
            } else {
                // In topic mode the label is always hidden, and the chip appears only when the
                // item has a topic link with a non-empty title.
                label.setVisibility(INVISIBLE);
                FeedSectionLink topicLink = item.getTopicSectionLink();
                if (topicLink != null && !TextUtils.isEmpty(topicLink.title)) {
                    topicTagView.setVisibility(VISIBLE);
                    topicTagView.bindTopic(section, item, topicLink);
                } else {
                    topicTagView.setVisibility(GONE);
                }
            }
        }

        // The share button is hidden when this item cannot share, so a reused view drops the
        // previous item's button.
        if ((item.getId() != null) && item.getCanShareLink() && FlipboardManager.getInstance().isPhone()) {
            shareButton.setVisibility(View.VISIBLE);
            updateShareTint(inverted);
            // The listener captures this bind's section and item; the next bind replaces it, or
            // clears it when sharing is not allowed.
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionsViewModel.handleOpenItemAction(new SectionNavigation(BindingExtensionsKt.getActivity(v), section, "layout"),
                            new FlipUiConfig.ItemFlipUiConfig(item, v, null, null, R.color.button_tint, true, true, true)
                    );
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
            shareButton.setOnClickListener(null);
        }

        // A null drawable for any content quality other than "high" clears a ticket left over from
        // a previously bound item. The drawable goes in the start position of the label.
        Drawable topDrawable = null;
        if ("high".equals(item.getContentQuality())) {
            topDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_golden_ticket);
        }
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(topDrawable, null, null, null);
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;

        topicTagView.setInverted(inverted);
        updateShareTint(inverted);

        Context context = getContext();
        // The inverted scheme uses a fixed color resource; the normal scheme reads the theme's
        // text_secondary attribute.
        int color = inverted ? AndroidUtilsKt.getColor(context, R.color.inverted_subtitle_text_color) : AndroidUtilsKt.getThemeData(context, R.attr.text_secondary);
        label.setTextColor(color);

        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? R.drawable.dark_content_guide_background : R.drawable.light_content_guide_background);
        }
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }
}
