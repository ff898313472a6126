/*
 * Shows a pagebox as a vertical list: a header, then one inflated row per feed item, on a shared
 * background. setPagebox styles the header from the pagebox render hints and builds the rows, and
 * bind must run first because the rows compare each item against the bound section. onMeasure
 * fills the available height with rows in order, and collapses to zero size the first row that
 * would overflow. onLayout stacks the header and rows, and stops at the first zero-height row, so
 * rows that do not fit are never placed.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

import kj.ImageLoader;
import app.util.ColorHelper;

import app.R;

public class PageboxList extends ViewGroup implements PageboxItem {
    private FeedItem item;
    private Section section;

    private View backgroundView;
    private View headerView;
    /**
     * Rows in the order setPagebox added them; measure and layout walk this list, not the child
     * list, so the background and header are positioned separately.
     */
    private List<View> itemViews = new ArrayList<>(10);
    private FLStaticTextView titleView;
    private ImageView imageView;
    private View dividerView;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isInteractive(int i) {
        return false;
    }

    @Override
    public void bind(Section unusedSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups run once after inflation; every other method uses the fields without null
        // checks, so the layout must contain all five ids.
        backgroundView = findViewById(R.id.tile_background);
        headerView = findViewById(R.id.pagebox_header);
        titleView = (FLStaticTextView) findViewById(R.id.tile_title);
        imageView = (ImageView) findViewById(R.id.tile_image);
        dividerView = findViewById(R.id.divider);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int y = getPaddingTop();

        // The background and header both start at the top padding, so the header is drawn over the
        // background rather than below it.
        backgroundView.layout(paddingLeft, y, paddingLeft + backgroundView.getMeasuredWidth(), y + backgroundView.getMeasuredHeight());

        headerView.layout(paddingLeft, y, paddingLeft + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
        y += headerView.getMeasuredHeight();

        for (View itemView : itemViews) {
            // onMeasure gives the first overflowing row a height of zero, so this stops at the
            // first row that did not fit.
            if (itemView.getMeasuredHeight() <= 0) {
                break;
            }
            itemView.layout(paddingLeft, y, paddingLeft + itemView.getMeasuredWidth(), y + itemView.getMeasuredHeight());
            y += itemView.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the full size offered by the parent specs, whatever its children need.
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(screenWidth, maxHeight);
        int availableHeight = maxHeight - getPaddingBottom() - getPaddingTop();

        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The background gets the parent specs unchanged, and its measured width then sets the
        // content width for the header and rows.
        backgroundView.measure(widthMeasureSpec, heightMeasureSpec);
        int backgroundWidth = backgroundView.getMeasuredWidth();
        int contentWidth = backgroundWidth - getPaddingLeft() - getPaddingRight();
        int contentMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);

        // With an UNSPECIFIED height, the header and each row report their natural height; only
        // the width is fixed.
        headerView.measure(contentMeasureSpec, unspecifiedMeasureSpec);
        int usedHeight = headerView.getMeasuredHeight();

        boolean wasTooBig = false;
        // The loop ends right after the first overflow, so rows past that one are not measured in
        // this pass. For example, with 500 px available, a 100 px header and 150 px rows, the
        // running totals are 250 and 400, then 550 on the third row; that row is shrunk to 0x0 and
        // only two rows are shown.
        for (int i = 0; i < itemViews.size() && !wasTooBig; i++) {
            View itemView = itemViews.get(i);
            itemView.measure(contentMeasureSpec, unspecifiedMeasureSpec);
            usedHeight += itemView.getMeasuredHeight();

            wasTooBig = usedHeight > availableHeight;
            if (wasTooBig) {
                // An exact 0x0 measure marks the row as not shown, which onLayout treats as the
                // end of the list.
                itemView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        SidebarGroup.RenderHints hints = pagebox.getPageboxHints();

        String backgroundColor = hints.backgroundColor;
        if (backgroundColor != null) {
            backgroundView.setBackgroundColor(ColorHelper.parseColor(backgroundColor));
        }

        // A logo image takes the place of the text title; without one, the title text and optional
        // color are used, and the image view's visibility is left unchanged.
        String imageUrl = hints.logoImage != null ? hints.logoImage.getImage() : null;
        if (imageUrl != null) {
            ImageLoader.newRequestBuilder(getContext()).load(imageUrl)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(pagebox.title);

            String titleColor = hints.titleColor;
            if (titleColor != null) {
                titleView.setTextColor(ColorHelper.parseColor(titleColor));
            }
        }

        String dividerColor = hints.dividerColor;
        if (dividerColor != null) {
            dividerView.setBackgroundColor(ColorHelper.parseColor(dividerColor));
        }

        for (FeedItem itemFromCanvas : pagebox.items) {
            // Each item is tagged with the "pageboxList" sidebar type before its row is built.
            itemFromCanvas.setSidebarType("pageboxList");

            View itemView = View.inflate(getContext(), R.layout.pagebox_list_item, null);

            FLMediaView imageView = (FLMediaView) itemView.findViewById(R.id.image);
            String url = itemFromCanvas.getImageUrl();
            if (url != null) {
                // A row image is loaded and shown only when the item has a URL and the hints ask
                // for images.
                if (hints.showImages) {
                    ImageLoader.newRequestBuilder(getContext()).load(url)
                            .display(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            FLStaticTextView titleView = (FLStaticTextView) itemView.findViewById(R.id.tile_title);
            titleView.setText(itemFromCanvas.getTitle());

            String textColor = hints.textColor;
            if (textColor != null) {
                titleView.setTextColor(ColorHelper.parseColor(textColor));
            }

            // The row for the section already being shown gets a bold title and has its click
            // listener cleared.
            if (itemFromCanvas.getRemoteid() != null && itemFromCanvas.getRemoteid().equals(section.getRemoteId())) {
                titleView.setTypeface(FlipboardManager.getInstance().getBoldTypeface());
                itemView.setOnClickListener(null);
            }

            View itemDividerView = itemView.findViewById(R.id.divider);
            String itemDividerColor = hints.dividerColor;
            if (itemDividerColor != null) {
                itemDividerView.setBackgroundColor(ColorHelper.parseColor(itemDividerColor));
            }

            // The row keeps its feed item as its tag, so code holding only the view can recover
            // the item.
            itemView.setTag(itemFromCanvas);
            addView(itemView);
            itemViews.add(itemView);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
