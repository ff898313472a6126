/*
 * Builds one carousel page for a magazine: an image of the size set by setSize, with the title and
 * author laid over its top and an optional sponsored label at its bottom, then a description and a
 * follow button below the image. The carousel calls setSize before measuring, and setItem fills
 * the text and configures the follow button. onLayout centers the whole image, description and
 * button block vertically, and setPageOffset fades the description and follow button as the page
 * moves away from the center.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.R;

public class PaginatedMagazineTile extends MarginViewGroup implements CarouselView.CarouselPage {
    private FLTextView titleView;
    private FLTextView authorView;
    private FLTextView sponsoredView;
    private View imageView;
    private FLTextView descriptionView;

    /**
     * The tile width and height set by setSize give the exact size of the image and the base width
     * of the text.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Horizontal inset of the text on the image, and the gap between the text and the image edges,
     * from reg_padding.
     */
    private int padding;
    public FollowButton followButton;

    /**
     * Height used to reserve room for the follow button during layout; it is the intrinsic height
     * of the button's border drawable, not the button's measured height.
     */
    private int followButtonHeight;

    public PaginatedMagazineTile(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setSize(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    @Override
    public void setPageOffset(float offset) {
        // abs is 1 when the page is centered and 0 one full page away. The description stays 0.25
        // more transparent than the button, so it has alpha 0.75 when centered and 0.25 at offset
        // 0.5.
        float abs = 1.0f - Math.abs(offset);
        if (descriptionView != null) {
            descriptionView.setAlpha(abs - 0.25f);
        }
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.setAlpha(abs);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.tile_title);
        authorView = (FLTextView) findViewById(R.id.author);
        sponsoredView = (FLTextView) findViewById(R.id.sponsored_attribution);
        imageView = findViewById(R.id.tile_media);
        descriptionView = (FLTextView) findViewById(R.id.description);
        followButton = (FollowButton) findViewById(R.id.follow_button);
        if (followButton != null) {
            // The follow button is hidden for a read-only user; the later checks on its GONE
            // visibility all depend on this.
            boolean showFollow = !FlipboardManager.getInstance().getCurrentUser().isReadOnly();
            followButton.setVisibility(showFollow ? View.VISIBLE : View.GONE);
        }
        padding = getContext().getResources().getDimensionPixelSize(R.dimen.reg_padding);
        followButtonHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.item_follow_button_border, null).getIntrinsicHeight();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = r - l - getPaddingRight();
        int y = getPaddingTop();

        //Bottom of layout - padding
        int height = b - t - getPaddingBottom();
        //Current y chop top and bottom
        int childHeight = height - y - getOuterHeight(imageView);
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            childHeight -= followButtonHeight;
        }
        if (descriptionView != null) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) descriptionView.getLayoutParams();
            // The space reserved for the description is always three line heights plus its
            // margins, whatever its actual text length.
            childHeight -= (layoutParams.topMargin + layoutParams.bottomMargin + descriptionView.getLineHeight() * 3);
        }

        //Center view and add back on offsets
        y += (childHeight / 2);

        int imageTop = y;
        int txtHeight = layoutTopAligned(imageView, y, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        y += txtHeight;

        // Title and author sit on top of the image, starting just below its top edge
        int textY = imageTop + padding;
        // The title and author start one padding below the image's top edge, so they are drawn
        // over the image rather than beside it.
        txtHeight = layoutTopAligned(titleView, textY, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        textY += txtHeight;

        layoutTopAligned(authorView, textY, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);

        if (sponsoredView != null && sponsoredView.getVisibility() != View.GONE) {
            // The sponsored label is bottom-aligned one padding above the image's bottom edge.
            int top = (imageTop + imageView.getMeasuredHeight() - padding);
            layoutBottomAligned(sponsoredView, top, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        }

        // The description is placed below the image, and the follow button directly below the
        // description.
        txtHeight = layoutTopAligned(descriptionView, y, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        y += txtHeight;

        layoutTopAligned(followButton, y, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddedWidth = tileWidth;
        int imageSpec = MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY);
        // The image is measured to exactly the tile width and height, whatever the parent specs
        // are.
        imageView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.EXACTLY), imageSpec);

        paddedWidth = paddedWidth - padding * 2;

        // Text on the image may be at most the tile width less padding on both sides, and takes
        // its natural height.
        int txtSpec = MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST);
        int txtSpec2 = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleView.measure(txtSpec, txtSpec2);

        if (sponsoredView != null && sponsoredView.getVisibility() != View.GONE) {
            sponsoredView.measure(txtSpec, txtSpec2);
        }

        authorView.measure(txtSpec, txtSpec2);

        // The description can use the height left after the padding, the image and, when shown,
        // the follow button.
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - tileHeight;

        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height -= followButton.getMeasuredHeight();
        }

        if (descriptionView != null) {
            // The description's width limit is the tile width plus twice the padding, so it can be
            // wider than the image.
            int widthSpec = MeasureSpec.makeMeasureSpec(tileWidth + padding * 2, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            descriptionView.measure(widthSpec, heightSpec);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        String authorDisplayName = item.getAuthorDisplayName();
        // An author line is shown only for a non-empty display name, formatted into the
        // by_author_full string.
        authorView.setText((authorDisplayName == null || authorDisplayName.isEmpty() ?
                "" :
                String.format(getResources().getString(R.string.by_author_full), authorDisplayName)));
        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            // The follow button is configured only when it is visible, and it follows a new
            // Section built from this item.
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.setFollowingButtonCentered(true);
            followButton.setFrom("pagebox");
        }
        if (sponsoredView != null) {
            if (item.getSponsored()) {
                // Render sponsored attribution
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    sponsoredView.setText(item.getReason().getText());
                } else {
                    sponsoredView.setText(getResources().getString(R.string.sponsored));
                }
                sponsoredView.setVisibility(VISIBLE);
            } else {
                sponsoredView.setVisibility(GONE);
            }
        }

    }
}
