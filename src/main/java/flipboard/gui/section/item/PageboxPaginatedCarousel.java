/*
 * Shows a pagebox as a horizontal carousel of magazine tiles kept in sync with a full-bleed image
 * pager behind it. setPagebox loads the items into both the carousel and the pager, sets the
 * subhead, prefetches the first images, and stores the hints, usage type and count that trackTap
 * reports. bind supplies the section used for tap tracking and a top offset for non-cover-story
 * feeds, so both bind and setPagebox must run before a tile is tapped. As the carousel changes
 * page, onPageSelected prefetches the next batch of images, a few pages before the user reaches
 * the end of those already loaded.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import flipboard.gui.CarouselPageTransformer;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MediaPagerAdapter;
import flipboard.gui.SyncedViewPager;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.AdManager2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

import kj.ImageLoader;

import app.R;

public class PageboxPaginatedCarousel extends MarginViewGroup implements PageboxItem, ViewPager.OnPageChangeListener, CarouselView.CarouselAdapter<FeedItem> {
    /**
     * Number of items whose images are prefetched in each batch.
     */
    private static int pageSize = 5;
    private FeedItem item;
    private Section section;

    private View indicatorView;
    private SyncedViewPager pager;
    private CarouselView carousel;
    private FLTextView subheadView;
    /**
     * Extra space above the subhead, in pixels; it is zero for cover-story feeds or when no
     * section is bound.
     */
    private int topOffset;

    private final List<FeedItem> items = new ArrayList();
    private SidebarGroup.RenderHints renderHints;
    String usageType;
    private int itemCount;

    public PageboxPaginatedCarousel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Prefetches images for up to pageSize items starting at start, and records the last
     * prefetched index in loadedEnd. For example, with 12 items, a call with 0 covers 0 to 4, and
     * a call with 4 covers 4 to 8. With no items, loadedEnd becomes -1 and nothing is loaded.
     */
    private void preloadImages(int start) {
        loadedEnd = Math.min(start + pageSize - 1, items.size() - 1);
        for(int i = start; i <= loadedEnd; i++) {
            FeedItem item = items.get(i);
            String url;
            // Before the first measure the width is zero, so the screen size picks the image URL
            // instead of the view size.
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                url = item.getBestUrl(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
            }
            if (url != null) {
                ImageLoader.newRequestBuilder(getContext()).load(url)
                        .prefetch();
            }
        }
    }

    @Override
    public boolean isInteractive(int index) {
        return false;
    }

    @Override
    public void bind(Section unusedSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // The top offset is read from a dimension resource only when a section is bound and it is
        // not the cover-stories feed.
        if (section != null && !section.isCoverStoriesFeed()) {
            topOffset = getContext().getResources().getDimensionPixelSize(R.dimen.margin_pagebox_carousel);
        } else {
            topOffset = 0;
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
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subheadView = (FLTextView) findViewById(R.id.subhead);
        indicatorView = findViewById(R.id.carousel_indicator);
        pager = (SyncedViewPager) findViewById(R.id.pagebox_paginated_pager);
        carousel = (CarouselView) findViewById(R.id.pagebox_paginated_carousel);
        // The carousel builds its pages through createItemView and reports page changes to
        // onPageSelected.
        carousel.setViewAdapter(this);
        carousel.setOnPageChangeListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = r - l  - getPaddingRight();
        int y = getPaddingTop();

        y += topOffset;

        // The pager and indicator are placed at y 0, ignoring top padding and the offset, so they
        // sit behind the subhead and carousel and fill the view from its top.
        layoutTopAligned(pager, 0, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        layoutTopAligned(indicatorView, 0, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        // layoutTopAligned returns the vertical space the subhead takes, and adding it to y puts
        // the carousel directly below the subhead.
        y += layoutTopAligned(subheadView, y, paddingLeft, paddingRight, Gravity.START);
        layoutTopAligned(carousel, y, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The subhead is measured first because the carousel height is worked out from its
        // measured height.
        measureChildWithMargins(subheadView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        int contentWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // For example, a 1000 px height with 20 px top and bottom padding, a 60 px subhead and a
        // 30 px top offset leaves the carousel exactly 870 px.
        int contentHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - subheadView.getMeasuredHeight() - topOffset, MeasureSpec.EXACTLY);

        // The pager and indicator get the full parent specs, not the padded content size, which
        // matches their placement at the view's edges.
        pager.measure(widthMeasureSpec, heightMeasureSpec);
        indicatorView.measure(widthMeasureSpec, heightMeasureSpec);
        carousel.measure(contentWidthSpec, contentHeightSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Index of the last item whose image has been prefetched; it is set by preloadImages.
     */
    private int loadedEnd;

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Nothing to do.
    }

    @Override
    public void onPageSelected(int i) {
        // Within two pages of the last prefetched item, the next batch is requested. For example,
        // with loadedEnd 4, selecting page 2 prefetches items 4 to 8. The new batch starts at
        // loadedEnd, so that item is requested again.
        if (i + 2 >= loadedEnd) {
            preloadImages(loadedEnd);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Nothing to do.
    }

    @Override
    public void setPagebox(SidebarGroup pageboxCanvas) {
        items.clear();
        // The items are copied into this list, which is handed to both the carousel and the pager
        // adapter, so both use the same contents.
        items.addAll(pageboxCanvas.items);
        carousel.setItems(items);
        carousel.setSyncedViewPager(pager);

        pager.setPageTransformer(false, new CarouselPageTransformer());
        // The background pager shows each item's available image, and it is paged together with
        // the carousel through setSyncedViewPager.
        pager.setAdapter(new MediaPagerAdapter<FeedItem>(items) {
            @Override
            public Image getImage(FeedItem item) {
                return item.getAvailableImage();
            }
        });

        if (!items.isEmpty()) {
            FeedItem headItem = items.get(0);
            // The subhead comes from the first item when it has one, and falls back to the pagebox
            // title; with no items it is left as it was.
            if (headItem.getSubhead() != null) {
                subheadView.setText(headItem.getSubhead());
            } else {
                subheadView.setText(pageboxCanvas.title);
            }
        }

        preloadImages(0);
        renderHints = pageboxCanvas.getPageboxHints();
        usageType = pageboxCanvas.usageType;
        // The item count, usage type and hints are kept only for the fields reported by trackTap.
        itemCount = pageboxCanvas.items.size();

    }

    @Override
    public int getItemViewType(FeedItem feedItem, int i) {
        // Only one view type is used, so any recycled view passed to createItemView is cast as a
        // PaginatedMagazineTile.
        return 0;
    }

    @Override
    public View createItemView(final FeedItem item, int i, View view, ViewGroup viewGroup) {
        PaginatedMagazineTile tileView;
        // A recycled tile is reused as it is, and setItem together with the new listeners replace
        // everything set for its previous item.
        if (view != null) {
            tileView = (PaginatedMagazineTile) view;
        } else {
            tileView = (PaginatedMagazineTile) View.inflate(viewGroup.getContext(), R.layout.pagebox_tile_paginated_magazine_item, null);
        }
        tileView.setItem(item);
        tileView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ad click is logged only for items with a click value, before the tap is
                // tracked and the item's section is opened.
                if (item.getClickValue() != null) {
                    AdManager2.logAdClick(item.getClickValue(), null, item.getFlintAd(), false);
                }
                trackTap(item.getRemoteid(), UsageEvent.EventAction.enter);
                SectionLauncher.forFeedLink(ConversionHelper.feedItemToFeedSectionLink(item)).open(PageboxPaginatedCarousel.this.getContext(), SidebarGroup.getPageboxNavFrom(usageType));
            }
        });
        tileView.followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follow button's listener here only records the tap, tagged with the
                // subscribe action.
                trackTap(ConversionHelper.feedItemToFeedSectionLink(item).remoteid, UsageEvent.EventAction.subscribe);
            }
        });
        return tileView;
    }

    /**
     * Sends a pagebox_tap usage event built from the bound section and the hints stored by
     * setPagebox; it reads section.getRemoteId() and renderHints without null checks.
     */
    void trackTap(String entityId, UsageEvent.EventAction method) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, entityId)
                .set(UsageEvent.CommonEventData.method, method)
                .submit();
    }
}
