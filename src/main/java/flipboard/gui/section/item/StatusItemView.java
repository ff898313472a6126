/*
 * Lays out a status post as text, an optional image and an action bar, sizing the text to the
 * space available. bind resolves the original item, runs its plain text (or first URL) through
 * link spans and binds the action bar. setPosition stores a top offset that onMeasure and onLayout
 * take off the usable height. onMeasure picks a large, medium or small text size by comparing the
 * available area with estimates of what the text needs, and caps the line count. It shows the
 * image only if the image and the action bar decoration fit in what is left. onLayout stacks image
 * and text and pins the action bar to the bottom.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.feed.Logger;
import app.feed.TextSpanUtils;
import app.R;
import app.util.AndroidUtilsKt;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class StatusItemView extends MarginViewGroup implements SectionItemView {
    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView imageView;
    /**
     * Space reserved above the content, in pixels, set through setPosition and read in every
     * measure and layout pass.
     */
    private int topOffset = 0;
    private FeedItem feedItem;
    private final FeedActionsViewModel actionsViewModel;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // The context must be a FlipboardActivity, or this cast throws.
        actionsViewModel = ((FlipboardActivity) getContext()).getViewModel(FeedActionsViewModel.class);
    }

    private void setTextSizes(int fontSizePixels) {
        textView.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, fontSizePixels);
    }

    @Override
    public boolean setPosition(int position) {
        // Returns true to report that the offset was taken; the next measure and layout pass apply
        // it.
        topOffset = position;
        return true;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        feedItem = item;
        // Items that are not statuses are logged and left unbound, but feedItem is still set, so
        // getItem and onMeasure see them.
        if (!item.isStatus()) {
            Logger.MAIN.warn("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }
        setTag(item);

        // Reposts show the original item's text and links, while the action bar below still binds
        // the outer item.
        FeedItem itemToBind = item.findOriginal();

        String contentText = itemToBind.getPlainText();
        // An empty text falls back to the first URL, so a link-only status shows that URL.
        if (TextUtils.isEmpty(contentText) && itemToBind.getUrls() != null && !itemToBind.getUrls().isEmpty()) {
            contentText = itemToBind.getUrls().get(0);
        }
        textView.setText(
                TextSpanUtils.linkifyString(contentText,
                        itemToBind.getSectionLinks(),
                        parentSection,
                        item.getFlintAd(),
                        "layout",
                        AndroidUtilsKt.getThemeData(getContext(), R.color.linkColor), FlipboardManager.getInstance().getBoldSerifTypeface()
                ));

        actionBar.bind(parentSection, item, this);
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }


    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        textView = findViewById(R.id.status_item_text);
        actionBar = findViewById(R.id.status_item_action_bar);
        imageView = findViewById(R.id.status_item_image);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int l = getPaddingLeft();
        final int r = right - left - getPaddingRight();
        final int b = bottom - top - getPaddingBottom();
        // Content starts below the top padding plus the reserved top offset.
        int nextTop = getPaddingTop() + topOffset;

        if (imageView.getVisibility() != GONE) {
            layoutTopAligned(imageView, nextTop, l, r, Gravity.START);
            nextTop += MarginViewGroup.getOuterHeight(imageView);
        } else {
            // without an image, center the text and action bar vertically
            nextTop += (b - nextTop - getOuterHeight(textView) - getOuterHeight(actionBar)) / 2;
        }
        layoutTopAligned(textView, nextTop, l, r, Gravity.START);

        // The action bar is always placed against the bottom padding edge and centred
        // horizontally, wherever the text ended.
        layoutBottomAligned(actionBar, b, l, r, Gravity.CENTER_HORIZONTAL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The usable height excludes the top offset as well as the padding.
        final int height = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The decoration is switched on at the start of every pass and turned off at the end only
        // when the image does not fit.
        actionBar.setShowCommentBoxDecoration(true);
        final int actionBarHeight = actionBar.getMeasuredHeight();
        // Clamped to 0 when the action bar takes all the height.
        int remainingHeight = Math.max(height - actionBarHeight, 0);

        float density = getResources().getDisplayMetrics().density;
        float widthDP = width / density;
        // Although named as dp, this is an area: height in dp times width in dp.
        float availableTextAreaDP = (remainingHeight / density) * widthDP;
        int bigTextThresholdArea = 0;
        int mediumTextThresholdArea = 0;

        // bind must have set feedItem before the first measure, since this dereferences it.
        String plainText = feedItem.findOriginal().getPlainText();
        if (plainText != null) {
            int bigTextPixels = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.status_text_size_large);
            int mediumTextPixels = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.status_text_size_medium);
            int bigTextSizeInDP = (int) (bigTextPixels / density);
            int mediumTextSizeInDP = (int) (mediumTextPixels / density);

            // char count is approximate; 0.8 avg char width / font size
            int approxCharsPerLine = (int) (widthDP / bigTextSizeInDP / 0.8f);
            int approxNumLines = (int) (Math.ceil(plainText.length() / (float) approxCharsPerLine));
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // For example, widthDP 360 with a 24 dp large size gives 360/24/0.8 = 18 chars per
            // line. A 100-char text then needs ceil(100/18) = 6 lines, for an area of 6*360*24 =
            // 51840 when scaledDensity equals density.
            bigTextThresholdArea = (int) (approxNumLines * widthDP * bigTextSizeInDP * metrics.scaledDensity / density);

            approxCharsPerLine = (int) (widthDP / mediumTextSizeInDP / 0.8f);
            approxNumLines = (int) (Math.ceil(plainText.length() / (float) approxCharsPerLine));
            mediumTextThresholdArea = (int) (approxNumLines * widthDP * mediumTextSizeInDP * metrics.scaledDensity / density);
        }
        // Large text also needs more than 160000 square dp, such as 400 by 400 dp. With null text
        // both thresholds are 0, so only this floor decides between large and medium.
        if (availableTextAreaDP >= bigTextThresholdArea && availableTextAreaDP > 400 * 400) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_size_large));
        } else if (availableTextAreaDP >= mediumTextThresholdArea) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_size_medium));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_size_small));
        }

        final Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
        final float lineHeight = fm.bottom - fm.top;
        // For example, 600 px remaining, a 50 px line, multiplier 1 and extra 0 allow 12 lines.
        final int maxLines = (int) Math.floor(remainingHeight / (lineHeight * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra()));
        textView.setMaxLines(maxLines);
        measureChildSimple(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));

        remainingHeight -= getOuterHeight(textView);

        // The image is made visible before measuring, so hiding it in an earlier pass does not
        // hide it for good.
        imageView.setVisibility(VISIBLE);
        measureChildSimple(imageView, widthMeasureSpec, heightMeasureSpec);
        // The image and the comment decoration are hidden together when their combined height
        // exceeds the space left under the text. onLayout then centres the text instead.
        if (getOuterHeight(imageView) + getOuterHeight(actionBar.getCommentBoxDecorationView()) > remainingHeight) {
            imageView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }
}
