/*
 * Builds and lays out a feed card's attribution row: a header reason, the author avatar and name
 * or a row of referrer avatars, a service icon, an optional original-source line, the caption, the
 * magazine attribution, and like, comment and share buttons. bind first clears what the previous
 * item left, then fills the views from the item's primary item and collects the new buttons in
 * childViews. updateAttribution and setInverted adjust colors and hide actions afterwards.
 * onMeasure and onLayout stack the pieces by hand, so both must agree on which views count as
 * visible. onFinishInflate must look up the layout views before bind runs.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.R;

import app.util.AndroidUtilsKt;

import kj.ImageLoader;
import app.feed.SocialHelper;
import app.feed.TextSpanUtils;

/**
 * Attribution row of a social card: author, service, caption and action buttons.
 */
@Deprecated
public class AttributionServiceInfo extends SocialAttributionView {
    /**
     * The bound item's primary item, which supplies the text, avatar, service and actions, while
     * feedItem keeps the item passed to bind. It stays null until bind, and updateAttribution
     * returns early while it is null.
     */
    private FeedItem metadataItem;
    private ImageView secondaryIcon;
    private FLStaticTextView authorNameText;
    /**
     * Secondary icon and author name, laid out together as one row; set only on the path that
     * shows the source line.
     */
    private List<View> nameViews;
    private FLTextView metadataText;
    /**
     * The item shown in the source line. It is null when no source line is shown, and that null is
     * one of the conditions for showing the caption.
     */
    private FeedItem originalItem;
    private FLTextView captionText;
    private FLTextView headerText;
    /**
     * Avatar row for items with at least two qualifying status referrers; it takes the single
     * avatar's place and is removed on the next bind.
     */
    private AuthorAvatarRowView referrersView;
    private final FeedActionsViewModel actionsViewModel;

    /**
     * Set by updateAttribution for items where isFlipboardItem() is true; bind reads it for
     * same-author sections.
     */
    private boolean actionsHidden;
    /**
     * Read during bind and in click handlers, so it must be set before bind to affect the views
     * built there.
     */
    boolean detailMode;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a FlipboardActivity, because it is cast to fetch the shared
        // FeedActionsViewModel.
        this.actionsViewModel = ((FlipboardActivity) getContext()).getViewModel(FeedActionsViewModel.class);
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        childViews = new ArrayList<>();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the whole row opens comments for the primary item, except in detail
                // mode, where it does nothing.
                if (detailMode) {
                    return;
                }
                FeedItem displayedItem = metadataItem;
                actionsViewModel.handleCommentAction(new SectionNavigation(activity, section, "layout_button"), new SectionInputRequest.ItemRequest(displayedItem));
            }
        });
    }

    /**
     * A referrer qualifies if it is a status with an author section link and an author image with
     * a valid URL. The loop returns true as soon as two qualify, so a list with zero or one
     * qualifying referrer gives false.
     */
    private static boolean hasManyStatusReferrers(FeedItem item) {
        if (item.hasReferredByItems()) {
            int referredByItems = item.getReferredByItems().size();
            int count = 0;
            for (int i = 0; i < referredByItems; i++) {
                FeedItem referencedItem = (FeedItem) item.getReferredByItems().get(i);
                if (referencedItem.isStatus() && referencedItem.getAuthorSectionLink() != null && referencedItem.getAuthorImage() != null && referencedItem.getAuthorImage().hasValidUrl()) {
                    count++;
                }
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void bind(Section sectionIn, FeedItem item) {
        // Binds the whole row; buttons and the referrer row are created here on each call, in place
        // of those of the item bound before.
        for (View v : childViews) {
            removeView(v);
        }
        childViews.clear();
        // The referrer row is not in childViews, so it has to be removed separately.
        if (referrersView != null) {
            removeView(referrersView);
            referrersView = null;
        }
        // The original-source line of the item bound before is dropped too.
        originalItem = null;
        // Both parts of the source line start hidden and come back only if a source with a display
        // name is found.
        authorNameText.setVisibility(View.GONE);
        secondaryIcon.setVisibility(View.GONE);
        feedItem = item;
        section = sectionIn;
        setTag(item);

        // displayedItem is the inherited field; it and metadataItem both point at the primary item
        // for the rest of bind and for later clicks.
        metadataItem = displayedItem = item.getPrimaryItem();

        // Inverted rows use white_when_active for link spans, otherwise the theme's emphasized
        // text color. The header, caption and, outside detail mode, the attribution all use this
        // color.
        final int textColor = inverted ? ContextCompat.getColor(getContext(), R.color.white_when_active) : AndroidUtilsKt.getThemeData(getContext(), R.attr.emphasizedTextColor);

        CharSequence headerValue = FeedItemUtils.getReasonText(item, section, "sectionLink", textColor);

        if (TextUtils.isEmpty(headerValue)) {
            headerText.setVisibility(View.GONE);
        } else {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(headerValue);
        }

        // Outside detail mode, an item without a service item shows only the header, because bind
        // returns before the avatar, title and buttons are set.
        if (!item.hasServiceItem() && !detailMode) {
            imageView.setVisibility(View.GONE);
            return;
        }

        // When findOriginal returns metadataItem itself, no source line is shown (see below).
        FeedItem canonical = metadataItem.findOriginal();

        ConfigService config = FlipboardManager.getInstance().getConfigService(metadataItem.socialServiceName());

        // With two or more qualifying referrers, their avatars replace the single avatar and bind
        // sets nothing else: no title, buttons, caption or attribution text.
        if (hasManyStatusReferrers(item)) {
            referrersView = new AuthorAvatarRowView(getContext());
            referrersView.setItems(item.getReferredByItems());
            addView(referrersView);
            imageView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);

            FeedSectionLink authorLink = item.getAuthorSectionLink();
            // When the feed item is its own primary item and has an author link, the link's title
            // and circle-cropped image are used and the service icon is hidden.
            if (item == metadataItem && authorLink != null) {
                // standalone author special case
                titleView.setText(authorLink.title);
                if (authorLink.image != null) {
                    imageView.setVisibility(View.VISIBLE);
                    ImageLoader.newRequestBuilder(activity).circleCrop().loadImage(authorLink.image).into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }
                mediaView.setVisibility(View.GONE);

            } else {
                boolean isFlipboardSource = (metadataItem.getService() != null && metadataItem.getService().equals("flipboard"));
                // The source line is skipped in detail mode, for originals, and for items whose
                // service is "flipboard"; originalItem then stays null.
                if (detailMode || canonical == metadataItem || isFlipboardSource) {
                    // already hiding the source line
                } else {
                    originalItem = canonical;
                    String displayName = canonical.getAuthorDisplayName();
                    if (!TextUtils.isEmpty(displayName)) {
                        authorNameText.setVisibility(View.VISIBLE);
                        secondaryIcon.setVisibility(View.VISIBLE);
                        authorNameText.setText(displayName);
                    } else {
                        authorNameText.setVisibility(View.GONE);
                        secondaryIcon.setVisibility(View.GONE);
                    }
                    // nameViews is built only here. onLayout lays it out only when both views are
                    // visible, and that state is reached only on this path.
                    nameViews = Arrays.asList(secondaryIcon, authorNameText);
                    config = FlipboardManager.getInstance().getConfigService(metadataItem.socialServiceName());
                }

                // With no author image URL the default profile drawable is shown; when there is a
                // URL, the same drawable is the placeholder while it loads.
                if (metadataItem.getAuthorImage() != null && metadataItem.getAuthorImage().getImage() != null) {
                    ImageLoader.newRequestBuilder(activity).circleCrop().loadUrl(metadataItem.getAuthorImage().getImage()).placeholder(R.drawable.auth_default_background_profile_picture).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.auth_default_background_profile_picture);
                }
                titleView.setText(metadataItem.getAuthorDisplayName());

                // The service icon appears only when the service is set, is neither of the two
                // names excluded here, and has a config with icon32URL.
                if (metadataItem.getService() != null && !metadataItem.getService().equals("googlereader") && !isFlipboardSource && config != null && config.icon32URL != null) {
                    ImageLoader.newRequestBuilder(getContext()).loadUrl(config.icon32URL).intoMediaView(mediaView);
                    mediaView.setVisibility(View.VISIBLE);
                } else {
                    mediaView.setVisibility(View.GONE);
                }
            }
            // Tapping the avatar opens the author's section when the link has a remote id;
            // otherwise any listener set by a previous bind is cleared.
            FeedSectionLink link = metadataItem.getAuthorSectionLink();
            if (link != null && link.remoteid != null) {
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SectionLauncher.forFeedLink(link).open(AttributionServiceInfo.this.getContext(), "layout");
                    }
                });
            } else {
                imageView.setOnClickListener(null);
            }

            // Signed-in users get a like button when the item allows likes. Buttons are inflated
            // anew on each bind and put both among the children and in childViews, so the next
            // bind can remove them and onLayout can lay them out in a row.
            if (!FlipboardManager.getInstance().getCurrentUser().isGuest() && metadataItem.getCanLike()) {
                likeButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                likeButton.setId(R.id.attribution_like_button);
                this.addView(likeButton);
                childViews.add(likeButton);
                likeButton.setTag(metadataItem);
                likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the like, then calls updateAttribution so the row is restyled.
                        SocialHelper.toggleLike(feedItem, activity, sectionIn, "layout");
                        updateAttribution();
                    }
                });

            }

            // A comment button appears only when replies are allowed and the row is not in detail
            // mode.
            if (metadataItem.getCanReply() && !detailMode) {
                commentButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                commentButton.setId(R.id.attribution_comment_button);
                this.addView(commentButton);
                childViews.add(commentButton);
                commentButton.setTag(item);
                commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionsViewModel.handleCommentAction(new SectionNavigation(activity, sectionIn, "layout_button"), new SectionInputRequest.ItemRequest(metadataItem, true));
                    }
                });
            }


            // Share uses the config looked up above; the share source is "social_card" in detail
            // mode and "layout" otherwise.
            if (metadataItem.canShare(config)) {
                shareButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                shareButton.setId(R.id.attribution_share_button);
                this.addView(shareButton);
                childViews.add(shareButton);
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.shareItem(activity, sectionIn, item, detailMode ? "social_card" : "layout");
                    }
                });
            }

            // Commentary is bound only when the item supports replies or likes.
            if (metadataItem.getCanReply() || metadataItem.getCanLike()) {
                bindCommentary(metadataItem.getCommentary());
            }

            String text = metadataItem.getPlainText();
            // The caption shows only if the item does not hide it, no source line was shown, and
            // the plain text is non-empty. In detail mode its line limit is effectively removed
            // and its section links become spans in textColor.
            if (!item.getHideCaptionInAttribution() && originalItem == null && text != null && text.length() > 0) {
                if (detailMode) {
                    captionText.setMaxLines(100000);

                    captionText.setText(TextSpanUtils.linkifyString(text, metadataItem.getSectionLinks(), section, item.getFlintAd(), "sectionLink", textColor, null));
                } else {
                    captionText.setText(text);
                }
                captionText.setVisibility(View.VISIBLE);
            } else {
                captionText.setVisibility(View.GONE);
            }
            // Detail mode draws the magazine attribution in gray_medium; otherwise it uses
            // textColor.
            int attributionTextColor = detailMode ? ContextCompat.getColor(getContext(), R.color.gray_medium) : textColor;
            CharSequence metadataValue = FeedItemUtils.getMagazineAttribution(metadataItem, section, "sectionLink", attributionTextColor, detailMode);

            if (TextUtils.isEmpty(metadataValue)) {
                metadataText.setVisibility(View.GONE);
            } else {
                metadataText.setVisibility(View.VISIBLE);
                metadataText.setText(metadataValue);
            }

            initialized = false;
            // Runs after the buttons exist, because for items where isFlipboardItem() is true it
            // hides every button in childViews and sets actionsHidden, which the check below
            // reads.
            updateAttribution();

            // In same-author sections with hidden actions, the avatar is dropped, and the title
            // too when there is no caption. Otherwise the title is hidden when the attribution
            // already starts with it, e.g. title "Science" and attribution "Science • Space".
            if (section.isSameAuthor() && !detailMode && actionsHidden) {
                imageView.setVisibility(View.GONE);
                if (captionText.getVisibility() == View.GONE) {
                    titleView.setVisibility(View.GONE);
                }
            } else if (metadataText.getText().toString().startsWith(titleView.getText().toString())) {
                titleView.setVisibility(View.GONE);
            }
            // When the item asks to hide its avatar, that overrides every earlier choice.
            if (item.getHideAvatar()) {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateAttribution() {
        // super runs first; the rules below apply only once an item is bound.
        super.updateAttribution();

        if (metadataItem == null) {
            return;
        }

        // remove all actions for flipboard-generated stories
        if (metadataItem.isFlipboardItem()) {
            for (View v : childViews) {
                v.setVisibility(View.GONE);
            }
            // bind reads this after calling updateAttribution to decide on the avatar and title in
            // same-author sections.
            actionsHidden = true;
        }

        Context context = getContext();
        // Inverted rows draw the caption in menu_orange; otherwise it uses the theme's section
        // link color.
        if (inverted) {
            captionText.setTextColor(AndroidUtilsKt.getColorCompat(context, R.color.menu_orange));
        } else {
            captionText.setTextColor(AndroidUtilsKt.getThemeData(context, R.attr.sectionLinkColor));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must provide these views, because bind, onMeasure and onLayout use them
        // without null checks.
        imageView = (ImageView) findViewById(R.id.social_item_image);
        titleView = (FLTextView) findViewById(R.id.social_text_share);
        mediaView = (FLMediaView) findViewById(R.id.attribution_icon);
        metadataText = (FLTextView) findViewById(R.id.social_text_metadata);
        captionText = (FLTextView) findViewById(R.id.social_text_caption);
        secondaryIcon = (ImageView) findViewById(R.id.secondary_img_author);
        authorNameText = (FLStaticTextView) findViewById(R.id.secondary_txt_author);
        headerText = (FLTextView) findViewById(R.id.attribution_header);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout works top-down: the header, then the avatar or referrer row at the same y, then
        // the text block to the right of the avatar, then the optional name row and the action
        // buttons.
        int y = margin;
        int imageTop = y;
        int imageBottom = imageTop + imageView.getMeasuredHeight();
        if (headerText.getVisibility() != GONE) {
            headerText.layout(margin, y, margin + headerText.getMeasuredWidth(), y + headerText.getMeasuredHeight());
            y += headerText.getMeasuredHeight() + margin;
        }
        if (imageView.getVisibility() != GONE) {
            imageView.layout(margin, y, imageBottom, y + imageView.getMeasuredWidth());
        }
        if (referrersView != null && referrersView.getVisibility() != View.GONE) {
            referrersView.layout(margin, y, margin + referrersView.getMeasuredWidth(), y + referrersView.getMeasuredHeight());
        }

        // check in advance if we are laying out the action bar
        boolean noActionBar = true;
        for (View child : childViews) {
            if (child.getVisibility() != View.GONE) {
                noActionBar = false;
                break;
            }
        }

        // When there are no visible buttons, the avatar shows, at most one of title and
        // attribution shows, and there is no caption or source line, the text moves down to center
        // on the avatar. Example: avatar 96, title 40, attribution 0 gives y += 48 - 20 - 0 = 28.
        if (noActionBar && imageView.getVisibility() != View.GONE && (titleView.getVisibility() == View.GONE || metadataText.getVisibility() == View.GONE) && captionText.getVisibility() == View.GONE && secondaryIcon.getVisibility() == View.GONE) {
            // center the text of the title block on the image if there's no action bar
            y += imageView.getMeasuredHeight() / 2 - titleView.getMeasuredHeight() / 2 - metadataText.getMeasuredHeight() / 2;
        }


        // Text starts one margin to the right of the avatar when it shows, otherwise at the left
        // margin.
        int x;
        if (imageView.getVisibility() != GONE) {
            x = imageBottom + margin;
        } else {
            x = margin;
        }
        int bottom = y + titleView.getMeasuredHeight();
        titleView.layout(x, y, x + titleView.getMeasuredWidth(), bottom);
        // The service icon sits one spacing to the right of the title's right edge and is centered
        // on the title vertically; e.g. a 40 px title and a 24 px icon give an 8 px offset.
        int start = spacing + titleView.getRight();
        int end = titleView.getRight();
        if (mediaView.getVisibility() != View.GONE) {
            end = start + mediaView.getMeasuredWidth();
        }
        int logoVMargin = (titleView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2;
        mediaView.layout(start, y + logoVMargin, end, y + logoVMargin + mediaView.getMeasuredHeight());
        y = bottom;
        if (metadataText.getVisibility() != GONE) {
            y = bottom + metadataText.getMeasuredHeight();
            metadataText.layout(x, bottom, x + metadataText.getMeasuredWidth(), y);
        }

        if (captionText.getVisibility() != GONE) {
            int captionLeft = x;
            // When both title and attribution show, the caption starts at the left margin, below
            // the avatar if the text block is shorter than it; otherwise it stays in the text
            // column. onMeasure sizes the caption's width by the same rule.
            if (titleView.getVisibility() != View.GONE && metadataText.getVisibility() != View.GONE) {
                captionLeft = margin;
                y = Math.max(imageView.getBottom() + spacing, y);
            }
            bottom = y + captionText.getMeasuredHeight();
            captionText.layout(captionLeft, y, captionLeft + captionText.getMeasuredWidth(), bottom);
            y = bottom;
        }

        // The name row goes under the caption, and layoutRow's return value is added to y.
        if (secondaryIcon.getVisibility() != GONE && authorNameText.getVisibility() != GONE) {
            y += layoutRow(x, y, nameViews);
        }
        y += spacing;
        // Action buttons go in one row after a gap of one spacing.
        layoutRow(x, y, childViews);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (imageView.getVisibility() != GONE) {
            SocialAttributionView.measureChild(imageView);
        }
        if (mediaView.getVisibility() != GONE) {
            SocialAttributionView.measureChild(mediaView);
        }

        // Width left for the title-column texts after the avatar, service icon, four margins and
        // two spacings. Example: 1080 - 96 - 24 - 4*16 - 2*8 = 880.
        int sharedWidth = width - imageView.getMeasuredWidth() - mediaView.getMeasuredWidth() - margin * 4 - 2 * spacing;
        final int maxTextHeight = height;

        int titlesHeight = 0;

        if (referrersView != null && referrersView.getVisibility() != GONE) {
            referrersView.measure(MeasureSpec.makeMeasureSpec(sharedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            titlesHeight += referrersView.getMeasuredHeight();
        }

        // AT_MOST keeps a short title narrow, and onLayout places the service icon right after the
        // title's measured right edge.
        if (titleView.getVisibility() != GONE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(sharedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxTextHeight, MeasureSpec.UNSPECIFIED));
            titlesHeight += titleView.getMeasuredHeight();
        }


        if (metadataText.getVisibility() != GONE) {
            metadataText.measure(MeasureSpec.makeMeasureSpec(sharedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxTextHeight, MeasureSpec.UNSPECIFIED));
            titlesHeight += metadataText.getMeasuredHeight();
        }

        // Matches onLayout: under a block with both title and attribution the caption gets the
        // full width minus margins and adds a spacing of height; otherwise it sits beside the
        // avatar and loses the avatar's width plus two more margins.
        if (captionText.getVisibility() != GONE) {
            int captionWidth = width - margin * 2;
            if (titleView.getVisibility() != View.GONE && metadataText.getVisibility() != View.GONE) {
                titlesHeight += spacing;
            } else {
                captionWidth -= imageView.getMeasuredWidth() + margin * 2;
            }
            captionText.measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxTextHeight, MeasureSpec.UNSPECIFIED));
            titlesHeight += captionText.getMeasuredHeight();
        }

        if (secondaryIcon.getVisibility() != GONE && authorNameText.getVisibility() != GONE) {
            secondaryIcon.measure(MeasureSpec.makeMeasureSpec(sharedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxTextHeight, MeasureSpec.UNSPECIFIED));
            authorNameText.measure(MeasureSpec.makeMeasureSpec(sharedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxTextHeight, MeasureSpec.UNSPECIFIED));
            titlesHeight += Math.max(authorNameText.getMeasuredHeight(), secondaryIcon.getMeasuredHeight());
        }

        // The description is as tall as the taller of the avatar and the text stack; the header
        // adds its own height plus a margin.
        int descriptionHeight = titlesHeight;
        if (imageView.getVisibility() != GONE) {
            descriptionHeight = Math.max(imageView.getMeasuredHeight(), titlesHeight);
        }
        if (headerText.getVisibility() != GONE) {
            headerText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            descriptionHeight += headerText.getMeasuredHeight() + margin;

        }
        // Buttons are measured at the fixed button_size height and their natural width.
        int actionHeight = getResources().getDimensionPixelSize(R.dimen.button_size);
        int actionWidth = 0;

        for (View v : childViews) {
            if (v.getVisibility() != GONE) {
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(actionHeight, MeasureSpec.EXACTLY));
                actionWidth = v.getMeasuredHeight();
            }
        }

        // The total is the action row height (the last visible button's height, or 0) plus the
        // description, plus a margin when title, attribution or avatar shows, plus one final
        // margin. It is set whatever the height spec's mode is.
        int contentHeight = actionWidth + descriptionHeight;

        if (titleView.getVisibility() == VISIBLE || metadataText.getVisibility() == VISIBLE || imageView.getVisibility() != GONE) {
            contentHeight += margin;
        }

        contentHeight += margin;

        setMeasuredDimension(width, contentHeight);
    }

    @Override
    public void setInverted(boolean i) {
        // Only an actual change restyles the spans and the referrer row; the background is set on
        // every call.
        if (i != inverted) {
            inverted = i;
            updateAttribution();
            captionText.updateSpanColors(inverted);
            metadataText.updateSpanColors(inverted);
            headerText.updateSpanColors(inverted);
            if (referrersView != null) {
                referrersView.setInverted(inverted);
            }
        }
        setBackgroundResource(inverted ? R.drawable.bg_ripple_transparent : R.drawable.bg_ripple_transparent_gray);
    }

}
