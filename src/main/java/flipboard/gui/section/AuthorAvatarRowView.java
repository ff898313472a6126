/*
 * Shows a row of author avatars with a count line beneath them. setItems rebuilds the avatar
 * ImageViews from the feed items that qualify. onMeasure then works out how many avatars fit the
 * parent's width and hides the rest. onLayout places the visible avatars left to right at the top
 * and the count text at the bottom. The count text is created once and stays a child; only the
 * avatar views are replaced.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.util.DimensionUtils;
import app.util.StringFormatter;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;

import java.util.ArrayList;
import java.util.List;

import kj.ImageLoader;

import app.R;

/**
 * A view that shows a row of author avatar images and a footer indicating the number of avatars
 */
public class AuthorAvatarRowView extends MarginViewGroup {

    private FLStaticTextView countText;
    private int avatarSpacing;
    private int maxAvatars;
    private int avatarSize;
    /**
     * Avatars currently added as children, in display order; kept apart so setItems can remove
     * just these and leave the count text in place.
     */
    private List<ImageView> avatarViews;

    public AuthorAvatarRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        countText = new FLStaticTextView(context);
        countText.setTextColor(ContextCompat.getColor(context, R.color.p));
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.R);
        addView(countText, lp);

        avatarSize = getResources().getDimensionPixelSize(R.dimen.h);
        avatarSpacing = getResources().getDimensionPixelSize(R.dimen.L);
        // Upper bound on the avatars setItems creates, taken from the whole screen width; for
        // example a 1080 px screen with 96 px avatars and 24 px spacing gives 1080 / 120 = 9.
        maxAvatars = DimensionUtils.getScreenWidth() / (avatarSize + avatarSpacing);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int contentHeight = (bottom - top) - getPaddingBottom();

        int avatarLeft = paddingLeft;
        for (ImageView avatarView : avatarViews) {
            // The returned value is added to avatarLeft, so each avatar is placed after the one
            // before it.
            avatarLeft += layoutLeftAligned(avatarView, avatarLeft, paddingTop, contentHeight, Gravity.TOP);
        }

        // The count text shares the left padding edge but sits at the bottom, below the avatars
        // whose height onMeasure stacked above it.
        layoutLeftAligned(countText, paddingLeft, paddingTop, contentHeight, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        int totalHeight = 0;

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // A width size of 0 skips the avatars entirely, so the row is sized from the count text
        // alone.
        if (parentWidth > 0) {
            // Avatars that fit the actual parent width; e.g. a 500 px parent with 96 px avatars
            // and 24 px spacing shows 500 / 120 = 4, and later ones are set GONE.
            int avatarsToDisplay = parentWidth / (avatarSize + avatarSpacing);
            int childCount = avatarViews.size();
            for (int i = 0; i < childCount; i++) {
                View child = avatarViews.get(i);
                if (i < avatarsToDisplay) {
                    child.setVisibility(View.VISIBLE);
                    measureChildSimple(child, widthMeasureSpec, heightMeasureSpec);
                    totalWidth += getOuterWidth(child);
                    totalHeight = Math.max(totalHeight, getOuterHeight(child));
                } else {
                    child.setVisibility(View.GONE);
                }

            }
        }
        measureChildSimple(countText, widthMeasureSpec, heightMeasureSpec);

        totalWidth = Math.max(totalWidth, getOuterWidth(countText));
        // Heights add because the count text sits below the avatar row; the width is whichever of
        // the two is wider.
        totalHeight += getOuterHeight(countText);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    public void setInverted(boolean inverted) {
        countText.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.S : R.color.p));
    }

    public void setItems(List<FeedItem> items) {
        // Removes the previous avatars before rebuilding, so repeated calls do not pile up
        // children.
        for (View avatarView : avatarViews) {
            removeView(avatarView);
        }
        avatarViews.clear();
        int itemsToProcess = items.size();
        int avatarsAdded = 0;
        // Stops at the end of the list or once maxAvatars avatars exist; skipped items do not
        // count toward the limit.
        for (int i = 0; i < itemsToProcess && avatarsAdded < maxAvatars; i++) {
            FeedItem item = items.get(i);
            // Only status items with a usable author image and a link to the author's section
            // become avatars.
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink authorLink = item.getAuthorSectionLink();
                if (authorLink != null) {
                    ImageView avatarView = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
                    // The first avatar sits flush with the left padding; each later one gets the
                    // spacing as its left margin.
                    if (avatarsAdded > 0) {
                        lp.leftMargin = avatarSpacing;
                    }

                    ImageLoader
                            .newRequestBuilder(getContext())
                            .centerCrop()
                            .placeholder(R.drawable.m)
                            .load(item.getAuthorImage())
                            .into(avatarView);

                    addView(avatarView, lp);
                    avatarViews.add(avatarView);
                    avatarsAdded++;

                    avatarView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SectionLauncher.forFeedLink(authorLink).open(getContext(), "layout");
                        }
                    });
                }
            }

        }
        // The count shows how many avatars were added, not how many items were passed or how many
        // fit the current width.
        countText.setText(StringFormatter.format(getResources().getString(R.string.ib), avatarsAdded));
    }

}
