/*
 * Renders a feed item that holds several sub-items as an album: a grid of image views placed by a
 * page template, plus header text and controls, or, for gallery items, a custom image layout with
 * an optional footer. bind fills the text views and decides between gallery and normal mode, and
 * it must run before the first measure because onMeasure reads item, isGallery and footerHeight.
 * onMeasure builds the image group once, then sizes each image from its template area's fractions,
 * and onLayout places them through layoutAreas. Every step branches on FlipboardManager's isTablet
 * flag, which decides which header controls exist.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kj.ImageLoader;
import app.util.MathUtils;
import app.util.StringFormatter;
import app.util.UrlDecoder;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.Attributable;
import flipboard.gui.section.CarouselActivatable;
import flipboard.gui.section.FeedActionsListenerAlt;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.LayoutTemplates;
import flipboard.gui.section.SectionNavigation;
import flipboard.gui.section.SheetConfig;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.service.AdManager2;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.R;

public class AlbumItemView extends ViewGroup implements SectionItemView, CarouselActivatable {
    Section section;
    FeedItem item;

    /**
     * Only bind assigns this, and only to true, when the first sub-item carries gallery
     * customizations; it switches both measure and layout to the gallery path.
     */
    private boolean isGallery = false;

    /**
     * Created on the first onMeasure and then reused; its template's areas are read by index in
     * step with mediaViews.
     */
    private Group group;
    /**
     * Holds one view per group item, in the same order as the template areas, so index i here
     * pairs with area i in both onMeasure and layoutAreas.
     */
    private ArrayList<FLMediaView> mediaViews;

    private View bodyView;
    private FLStaticTextView sourceText;
    private TextView countText;
    private View actionButton;
    private View openButton;
    private FLStaticTextView titleText;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    private OnClickListener itemClickListener;
    private View footerView;
    /**
     * Stays zero unless bind finds gallery hints with a description; onMeasure subtracts it from
     * the image height and adds it back in the tall test.
     */
    private int footerHeight = 0;

    private final int margin = getResources().getDimensionPixelSize(R.dimen.album_item_margin);
    private final int gutter = getResources().getDimensionPixelSize(R.dimen.album_item_gutter);

    /**
     * Resolved while the view is constructed by casting the context, so this view can only be
     * inflated inside a FlipboardActivity; any other context fails with a ClassCastException.
     */
    private final FeedActionsViewModel feedActionsViewModel = ((FlipboardActivity)getContext()).getViewModel(FeedActionsViewModel.class);

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the flip action flow for this item, passing a navigation source tagged "layout" and a
     * target that carries the item, this view and the item's topic name.
     */
    private void showActions(FlipboardActivity flipboardActivity, Section section, FeedItem item, View view) {
        feedActionsViewModel.handleFlipAction(new SectionNavigation(flipboardActivity, section, "layout"),
                new FeedActionsListenerAlt.FeedItemTarget(item, this, item.getTopicName()));
    }

    /**
     * Places each already-measured media view at its area's fractional origin scaled to the given
     * box, shifted by the gutter when the area does not touch the left or top edge, then offset by
     * top. Example: width 1000, area x 0.5, gutter 8 gives x = 508, while an area at x 0 stays at
     * 0. isTall adds footerHeight so it selects the same area set as onMeasure's tall test.
     */
    private void layoutAreas(int top, int width, int height) {
        boolean isTall = width < height + footerHeight;
        int childCount = mediaViews.size();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View mediaView = mediaViews.get(childIndex);
            // Assumes the template has at least as many areas as there are media views, since both
            // are indexed by childIndex.
            SectionPageTemplate.Area area = group.getTemplate().getAreas(isTall).get(childIndex);
            int x = (int) (area.getX(isTall) * width);

            if (area.getX(isTall) > 0) {
                x += gutter;
            }

            int y = (int) (area.getY(isTall) * height);
            if (area.getY(isTall) > 0) {
                y += gutter;
            }
            y += top;
            mediaView.layout(x, y, x + mediaView.getMeasuredWidth(), y + mediaView.getMeasuredHeight());
        }
    }

    /**
     * Inflates the footer once and reuses it on later binds, then fills the title, description and
     * click-out button from the hints. Setting a null listener still marks the footer clickable on
     * Android, so taps on it are consumed instead of reaching the album's own listener.
     */
    private void setGalleryFooter(final CustomizationsRenderHints hints) {
        if (footerView == null) {
            footerView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_footer, AlbumItemView.this, false);
            footerView.setOnClickListener(null);
            addView(footerView);
        }
        FLTextView title = (FLTextView) footerView.findViewById(R.id.gallery_footer_title);
        FLTextView description = (FLTextView) footerView.findViewById(R.id.gallery_footer_description);
        Button clickOut = (Button) footerView.findViewById(R.id.gallery_footer_button);
        String descriptionText = hints.getGalleryDescription();
        // An empty or null description hides the view rather than showing blank space; the title
        // below follows the same rule.
        if (TextUtils.isEmpty(descriptionText)) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(descriptionText);
        }
        String titleText = hints.getGalleryTitle();
        if (TextUtils.isEmpty(titleText)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }
        String clickOutText = hints.getGalleryClickOutButtonText();
        final String clickOutURL = hints.getGalleryClickOutButtonURL();
        // The button is hidden only when there is no URL and, in addition, either no button text
        // or no ad. Example: URL empty, text "Shop", ad present gives a visible button; URL empty,
        // text "Shop", no ad gives a hidden one.
        if (TextUtils.isEmpty(clickOutURL) && (TextUtils.isEmpty(clickOutText) || item.getFlintAd() == null)) {
            clickOut.setVisibility(View.GONE);
        } else {
            clickOut.setText(clickOutText);
            clickOut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An attached ad takes priority and receives both the ad click and the click
                    // log. Without one, the URL goes to the app's own handler, and an ACTION_VIEW
                    // intent is started only when that handler reports it did not handle the URL.
                    Ad ad = item.getFlintAd();
                    if (ad != null) {
                        AdManager2.handleAdClick((FlipboardActivity) getContext(), section, ad, clickOutURL);
                        AdManager2.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
                    } else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutURL), "advertisement", null)) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutURL)));
                    }
                }
            });
        }
    }

    /**
     * Always accepts the position; this view keeps no per-position state.
     */
    @Override
    public boolean setPosition(int index) {
        return true;
    }

    @Override
    public void bind(Section section, Section login, FeedItem item) {
        if (login == null || item == null) {
            return;
        }
        this.section = login;
        this.item = item;
        if (item.getItems().size() > 0 && item.getItems().get(0).getGalleryCustomizations() != null) {
            titleText.setVisibility(GONE);
            actionButton.setVisibility(GONE);
            openButton.setVisibility(GONE);
            countText.setVisibility(GONE);
            sourceText.setVisibility(GONE);
            actionBar.setVisibility(GONE);
            bodyView.setVisibility(GONE);
            isGallery = true;
            CustomizationsRenderHints hints = item.getItems().get(0).getItemRenderHints();
            if (hints != null && hints.getGalleryDescription() != null) {
                footerHeight = getResources().getDimensionPixelSize(R.dimen.gallery_footer_height);
                setGalleryFooter(hints);
            }
        } else {
            openButton.setTag(item);
            ((Attributable) bodyView).bind(login, item);
        }
        titleText.setText(item.getTitle());
        setTag(item);

        // Only a status primary item with no detail section link triggers this. Each sub-item that
        // has no referrers then gets the primary item as its single referrer, while existing
        // referrer lists are left untouched.
        if (item.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem.isStatus()) {
                for (ItemFromServer sub : item.getItems()) {
                    if (sub != null && sub.getReferredByItems() == null) {
                        sub.setReferredByItems(Collections.singletonList(primaryItem));
                    }
                }
            }
        }
        // Takes the larger of the server's total and the loaded list size. Example: total 0 with 3
        // loaded items shows 3; total 40 with 3 loaded shows 40. With zero of both, the count view
        // is hidden.
        int totalItems = Math.max(item.getTotalCount(), item.getItems().size());
        if (totalItems > 0) {
            countText.setText(StringFormatter.format(getContext().getString(R.string.album_item_count_format), totalItems));
        } else {
            countText.setVisibility(GONE);
        }

        final FlipboardActivity flipboardActivity = (FlipboardActivity) getContext();

        // The tablet source label prefers the original item's host display name and falls back to
        // the display host of its source URL. The label is made visible only when one of them is
        // found, and the open button is wired to showActions. Phones bind the action bar instead.
        if (FlipboardManager.getInstance().isTablet()) {
            String displayText = null;
            ItemFromServer original = item.getPrimaryItem().findOriginal();
            if (original.getHostDisplayName() != null) {
                displayText = original.getHostDisplayName();
            } else if (original.getSourceURL() != null) {
                displayText = UrlDecoder.getDisplayHost(original.getSourceURL());
            } else if (original.getSourceURL() != null) {
                displayText = UrlDecoder.getDisplayHost(original.getSourceURL());
            }
            if (displayText != null) {
                sourceText.setVisibility(View.VISIBLE);
                sourceText.setText(displayText);
            }
            openButton.setOnClickListener(view -> showActions(flipboardActivity, login, item, view));
        } else {
            actionBar.bind(login, item, this);
        }

        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        // The topic tag appears only when the item has a topic link with a non-empty title;
        // setSelected below runs either way.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(login, item, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        topicTagView.setSelected(true);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Always reports the view as sticky.
     */
    @Override
    public boolean isSticky() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        // Registering for the context menu requires the context to be an Activity. Child lookups
        // here must happen before bind or onMeasure, since both use these fields without null
        // checks.
        super.onFinishInflate();
        ((Activity)getContext()).registerForContextMenu(this);
        setPadding(0, 0, 0, 0);

        bodyView = findViewById(R.id.album_body);
        sourceText = (FLStaticTextView) findViewById(R.id.album_source);
        countText = (TextView) findViewById(R.id.album_count);
        actionButton = findViewById(R.id.album_action_button);
        openButton = findViewById(R.id.album_open_button);
        titleText = (FLStaticTextView) findViewById(R.id.album_title);
        actionBar = (ItemActionBar) findViewById(R.id.album_action_bar);
        topicTagView = (TopicTagView) findViewById(R.id.album_topic_tag);

        // Phones drop the tablet header controls and rely on the action bar. Tablets do the
        // reverse and wire the action button to the share flow for the currently bound item and
        // section.
        if (!FlipboardManager.getInstance().isTablet()) {
            actionButton.setVisibility(GONE);
            openButton.setVisibility(GONE);
            countText.setVisibility(GONE);
            sourceText.setVisibility(GONE);
            bodyView.setVisibility(GONE);
        } else {
            actionBar.setVisibility(GONE);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedActionsViewModel.handleShareAction(new SectionNavigation((FlipboardActivity)getContext(), section, "layout"), new SheetConfig.ItemSheetConfig(item));
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lays out in one of three arrangements: a tablet header with images below it, a phone
        // gallery with the footer at the bottom, or a phone stack built upward from the action
        // bar.
        int w = right - left;
        int h = bottom - top;

        int top2 = margin;
        if (FlipboardManager.getInstance().isTablet()) {
            int x = margin;
            int y = titleText.getMeasuredHeight() + top2;
            titleText.layout(x, top2, x + titleText.getMeasuredWidth(), y);
            int sourceTextTop = y;
            int sourceTextBottom = sourceTextTop + sourceText.getMeasuredHeight();
            if (sourceText.getVisibility() != View.GONE) {
                sourceText.layout(x, sourceTextTop, x + sourceText.getMeasuredWidth(), sourceTextBottom);
            }

            y = top2;

            int right2 = w - margin;
            int buttonRowHeight = margin + MathUtils.max(actionButton.getMeasuredHeight(), openButton.getMeasuredHeight(), countText.getMeasuredHeight());
            // Buttons are placed right to left (action, then open, then count), each centred
            // vertically in a row whose height includes one margin. Example: margin 16 and tallest
            // control 48 give a row height of 64, so a 48-pixel view spans 8 to 56, plus the top
            // margin y.
            for (View v : new View[]{actionButton, openButton, countText}) {
                int left2 = right2 - v.getMeasuredWidth();
                int buttonTop = (buttonRowHeight / 2) - (v.getMeasuredHeight() / 2);
                int buttonBottom = (buttonRowHeight / 2) + (v.getMeasuredHeight() / 2);
                v.layout(left2, buttonTop + y, right2, buttonBottom + y);
                right2 = left2 - margin;
            }

            // The body starts below whichever is taller, the button row or the title and source
            // block, so it overlaps neither.
            int topGroupBottom = Math.max(buttonRowHeight, sourceTextBottom);

            int x2 = margin;
            int y2 = topGroupBottom + bodyView.getMeasuredHeight();
            bodyView.layout(x2, topGroupBottom, x2 + bodyView.getMeasuredWidth(), y2);

            top2 = y2 + margin;
            // The images get whatever height remains below the body and its margin.
            h = h - top2;

            layoutAreas(top2, w, h);
        } else if (isGallery) {
            if (footerView != null) {
                // The footer is pinned to the bottom edge, and the images fill the height above
                // it.
                int footerTop = h - footerView.getMeasuredHeight();
                layoutAreas(0, w, footerTop);
                footerView.layout(0, footerTop, footerView.getMeasuredWidth(), footerTop + footerView.getMeasuredHeight());
            } else {
                layoutAreas(0, w, h);
            }
        } else {
            // Phone layout stacks upward from the bottom: action bar, then body, then title, with
            // the images filling the space above the title less one margin.
            int bottom2 = h - actionBar.getMeasuredHeight();
            actionBar.layout(0, bottom2, actionBar.getMeasuredWidth(), bottom2 + actionBar.getMeasuredHeight());

            bottom2 -= bodyView.getMeasuredHeight();
            bodyView.layout(0, bottom2, w, bottom2 + bodyView.getMeasuredHeight());

            int y = bottom2 - titleText.getMeasuredHeight();
            titleText.layout(margin, y, margin + titleText.getMeasuredWidth(), y + titleText.getMeasuredHeight());
            layoutAreas(0, w, y - margin);

            // Topic tags sit two margins above the title.
            y = y - (margin * 2);
            topicTagView.layout(margin,
                    y - topicTagView.getMeasuredHeight(),
                    margin + topicTagView.getMeasuredWidth(),
                    y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full offered size as its own whatever the spec mode, then works out how much
        // of it remains for images before sizing them.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        int excactlyWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int atMostWidthSpec   = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int atMostHeightSpec  = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        if (FlipboardManager.getInstance().isTablet()) {
            actionButton.measure(atMostWidthSpec, atMostHeightSpec);
            openButton.measure(atMostWidthSpec, atMostHeightSpec);
            countText.measure(atMostWidthSpec, atMostWidthSpec);
        }
        topicTagView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
        );

        // Subtracts the three header controls and four margins. On phones those controls are not
        // measured in this pass, so their widths are normally zero and the title gets w minus four
        // margins.
        int maxTextWidth = w - margin - actionButton.getMeasuredWidth() - margin - openButton.getMeasuredWidth() - margin - countText.getMeasuredWidth() - margin;
        final int titleLen = item.getTitle() != null ? item.getTitle().length() : 0;

        if (!FlipboardManager.getInstance().isTablet()) {
            // On phones, titles of 80 or more characters use the long-title text size.
            if (titleLen >= 80) {
                titleText.setTextSize(0, getContext().getResources().getDimensionPixelSize(R.dimen.album_title_text_size_long));
            } else {
                titleText.setTextSize(0, getContext().getResources().getDimensionPixelSize(R.dimen.album_title_text_size_short));
            }
        }
        titleText.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.AT_MOST),
                atMostHeightSpec);
        if (FlipboardManager.getInstance().isTablet()) {
            sourceText.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.AT_MOST),
                    atMostHeightSpec);
        }

        // The source text is measured only on tablets, so on phones its height here is normally
        // zero.
        int textHeight = titleText.getMeasuredHeight() + sourceText.getMeasuredHeight();
        int buttonRowHeight = MathUtils.max(actionButton.getMeasuredHeight(), openButton.getMeasuredHeight(), countText.getMeasuredHeight());
        // Reduces h to the image area. For example, on a tablet with h 1000, text 120, button row
        // 48, body 200 and margin 16, the result is 1000 - 120 - 200 - 32 = 648.
        if (isGallery) {
            if (footerView != null) {
                h -= footerHeight;
            }
        } else {
            if (FlipboardManager.getInstance().isTablet()) {
                // tablet
                bodyView.measure(MeasureSpec.makeMeasureSpec(w - margin * 2, MeasureSpec.EXACTLY), atMostHeightSpec);
                h = h - Math.max(textHeight, buttonRowHeight) - bodyView.getMeasuredHeight() - margin * 2;
            } else {
                // phone
                actionBar.measure(excactlyWidthSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
                h = h - textHeight - actionBar.getMeasuredHeight() - margin;
            }
        }

        // The tall area set is chosen when the width is less than the image height plus the
        // footer, matching the test in layoutAreas.
        final boolean tall = (w < h + footerHeight);

        // Create group with item images
        if (group == null) {

            if (isGallery) {
                // Each sub-item whose first gallery customization has a four-number frame
                // contributes one area, with the numbers passed in order. Sub-items without such a
                // frame add no area.
                List<SectionPageTemplate.Area> areas = new ArrayList<>();
                for (int imageCount = 0; imageCount < item.getItems().size() ; imageCount++) {
                    FeedItem tmpItem = item.getItems().get(imageCount);
                    if (tmpItem.getGalleryCustomizations() != null && !tmpItem.getGalleryCustomizations().isEmpty()) {
                        List<Float> frame = tmpItem.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            areas.add(new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false));
                        }
                    }
                }
                SectionPageTemplate customTemplate = new SectionPageTemplate(
                        "StoryBoard",
                        "Custom StoryBoard Layout",
                        Collections.singletonList("Custom"),
                        0,
                        0,
                        w,
                        h,
                        0,
                        areas,
                        null,
                        true, true, false, false);
                group = new Group(section, customTemplate, item.getItems(), null, tall, w, h, true);
            } else {
                // Scores every stock template and skips single-area ones when there is more than
                // one sub-item. Because the comparison is strict, a tie keeps the earlier
                // template.
                int bestScore = Integer.MIN_VALUE;
                for (SectionPageTemplate template : LayoutTemplates.allTemplates) {
                    if (template.getAreas().size() <= 1 && item.getItems().size() > 1) {
                        continue;
                    }
                    Group childGroup = new Group(section, template, item.getItems(), null, tall, w, h, false);
                    if (childGroup.getScore() > bestScore) {
                        group = childGroup;
                        bestScore = group.getScore();
                    }
                }
            }

            // Creates one media view per group item and starts its image load. The click listener
            // is attached only if setOnClickListener ran before this first measure.
            mediaViews = new ArrayList<>(group.getItems().size());
            int itemIndex = 0;
            int itemCount = group.getItems().size();
            while (itemIndex < itemCount) {
                FLMediaView mediaView = (FLMediaView) View.inflate(getContext(), R.layout.album_media_item, null);
                mediaViews.add(mediaView);
               
                if (itemClickListener != null) {
                    mediaView.setTag(group.getItems().get(itemIndex));
                    mediaView.setOnClickListener(itemClickListener);
                }
                FeedItem item = group.getItems().get(itemIndex);
                ImageLoader.newRequestBuilder(getContext()).load(item.getAvailableImage()).into(mediaView);
                mediaView.setTag(item);
                addView(mediaView);

                itemIndex++;
            }

            // Keep the topic tags drawn above the image views.
            bringChildToFront(topicTagView);
        }

        int childCount = mediaViews.size();
        int childIndex = 0;
        while (childIndex < childCount) {
            View mediaView = mediaViews.get(childIndex);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(tall).get(childIndex);
            // Area fractions are scaled to pixels. An area ending exactly at the bottom takes all
            // remaining height so rounding leaves no gap. Otherwise the height is clamped to what
            // remains and loses one gutter when not at the top. Example: h 600, y 0.25, height
            // 0.5, gutter 8 gives min(450, 300) - 8 = 292.
            int viewH = (int) (h * area.getHeight(tall));

            if (Float.compare(area.getY(tall) + area.getHeight(tall), 1) == 0) {
                viewH = h - (int) (h * area.getY(tall));
            } else {
                viewH = Math.min(h - (int) (h * area.getY(tall)), viewH);
                if (area.getY(tall) > 0) {
                    viewH -= gutter;
                }
            }
            // Width follows the same rule as height, using the area's x and width and the right
            // edge.
            int viewW = (int) (w * area.getWidth(tall));
            if (Float.compare(area.getX(tall) + area.getWidth(tall), 1) == 0) {
                viewW = w - (int) (w * area.getX(tall));
            } else {
                viewW = Math.min(w - (int) (w * area.getX(tall)), viewW);
                if (area.getX(tall) > 0) {
                    viewW -= gutter;
                }
            }
            mediaView.measure(
                    MeasureSpec.makeMeasureSpec(viewW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewH, MeasureSpec.EXACTLY));

            childIndex++;
        }
        // The footer is measured at full width and exactly footerHeight, the same amount onMeasure
        // subtracted from the image height.
        if (footerView != null) {
            footerView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        // Forwards the carousel page's active state to every image view.
        for (FLMediaView v : mediaViews) {
            v.setActive(active);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // Kept so that media views created later in onMeasure can carry the same listener, each
        // with its own item as its tag.
        itemClickListener = onClickListener;
    }
}
