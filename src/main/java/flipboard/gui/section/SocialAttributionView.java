/*
 * Base for views that show a feed item's like, comment and share buttons with their counts. While
 * attached, it observes commentary changes on the original of the item's primary item. Each change
 * is posted to the main thread, where bindCommentary writes the counts and updateAttribution
 * restyles the buttons and title. Restyling is skipped unless this is the first update or the
 * liked state, presence of likes or inverted flag has changed. Subclasses create the child views
 * and do the layout, with measureChild and layoutRow as helpers.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.AndroidUtilsKt;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

import app.R;

/**
 * Base view for an item's social attribution: like, comment and share buttons with their counts.
 * Observes the commentary of the shown item and refreshes the buttons when it changes.
 */
public abstract class SocialAttributionView
        extends ViewGroup
        implements FeedItem.CommentaryChangedObserver, Attributable {
    protected FlipboardActivity activity;
    /**
     * Observed for commentary changes; it must stay the same between attach and detach, so that
     * onDetachedFromWindow removes the observer from the item onAttachedToWindow added it to.
     */
    protected FeedItem feedItem;
    /**
     * Item whose like state and service drive updateAttribution; nothing is restyled while it is
     * null.
     */
    protected FeedItem displayedItem;
    protected boolean inverted;
    protected final int spacing;
    protected final int margin;
    /**
     * State from the last updateAttribution, compared against the current values to skip restyling
     * when nothing changed.
     */
    private boolean lastInverted;
    private boolean liked;
    private boolean hasLikes;
    protected ImageView imageView;
    protected FLMediaView mediaView;
    protected FLTextView titleView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected Section section;
    /**
     * False until the first updateAttribution, which forces every button to be styled once.
     */
    protected boolean initialized;
    protected List<View> childViews;

    public SocialAttributionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        margin = res.getDimensionPixelSize(R.dimen.L);
        spacing = res.getDimensionPixelSize(R.dimen.M0);
    }

    /**
     * Measures the child to exactly its layout params size, so those must be fixed pixel sizes
     * rather than MATCH_PARENT or WRAP_CONTENT.
     */
    protected static void measureChild(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        child.measure(
                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
    }

    /**
     * Places the views left to right from left, each centred vertically in the tallest view's
     * height, and returns that height so callers can stack rows. Example: in a 48 px row, a 20 px
     * child gets childTop = top + 24 - 10 = top + 14.
     */
    protected int layoutRow(int left, int top, List<View> viewsInRow) {
        int rowheight = 0;
        for (View rowView : viewsInRow) {
            rowheight = Math.max(rowheight, rowView.getMeasuredHeight());
        }
        for (View child : viewsInRow) {
            if (child.getVisibility() != View.GONE) {
                int childTop = top + rowheight / 2 - child.getMeasuredHeight() / 2;
                int childLeft = left;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                // Spacing is added only after visible children, so GONE views leave no gap.
                left += child.getMeasuredWidth() + spacing;
            }
        }

        return rowheight;
    }

    @Override
    public abstract void setInverted(boolean inverted);

    protected void updateAttribution() {
        if (displayedItem == null) {
            return;
        }
        // Only whether any likes exist is tracked, not the count, so a change from 3 likes to 4
        // does not restyle the like button.
        boolean hasLikes = displayedItem.getCommentary().likeCount() > 0;
        String serviceName = displayedItem.socialServiceName();
        if (serviceName == null) {
            // Items without a social service are styled with the "flipboard" service config.
            serviceName = "flipboard";
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceName);
        // The like button restyles on the first run, on a change in liked state or in whether
        // there are likes, or on an inverted change.
        if (!initialized || displayedItem.isLiked() != liked || this.hasLikes != hasLikes || lastInverted != inverted) {
            liked = displayedItem.isLiked();
            if (likeButton != null) {
                likeButton.updateAppearance(
                        service,
                        AttributionButtonWithText.ActionType.like,
                        inverted,
                        liked
                );
            }
            this.hasLikes = hasLikes;
        }

        // Comment and share buttons are always styled as not active, so they restyle only on the
        // first run or an inverted change; titleView must be set by then, since it is not
        // null-checked.
        if (!initialized || lastInverted != inverted) {
            if (commentButton != null) {
                commentButton.updateAppearance(
                        service,
                        AttributionButtonWithText.ActionType.comment,
                        inverted,
                        false
                );
            }
            if (shareButton != null) {
                shareButton.updateAppearance(
                        service,
                        AttributionButtonWithText.ActionType.share,
                        inverted,
                        false
                );
            }

            Context context = getContext();
            if (inverted) {
                titleView.setTextColor(AndroidUtilsKt.getColor(context, R.color.S));
            } else {
                titleView.setTextColor(AndroidUtilsKt.getThemeData(context, R.attr.l));
            }
        }

        initialized = true;
        lastInverted = inverted;
    }

    /**
     * A null commentary leaves the counts unchanged but still refreshes the styling.
     */
    protected void bindCommentary(CommentaryResult.Item commentary) {
        if (commentary != null) {
            if (commentButton != null) {
                commentButton.setNumber(commentary.commentCount());
            }
            if (likeButton != null) {
                likeButton.setNumber(commentary.likeCount());
            }
            if (shareButton != null) {
                shareButton.setNumber(commentary.shareCount());
            }
        }
        updateAttribution();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem feedItem) {
        // The rebind is posted to the main thread because the change may be reported on another
        // thread; the item passed in, not the field, supplies the commentary.
        FlipboardManager.getInstance().invokeOnMain(
                new Runnable() {
                    @Override
                    public void run() {
                        bindCommentary(feedItem.getCommentary());
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
