/*
 * Shows one feed item as a numbered entry: a numeral, a title, and an excerpt that includes the
 * author. The caller sets the numeral with setNumber before bind fills the text. onMeasure places
 * the numeral to the left of the text on tablets and above it on phones, and shrinks the space
 * left for the title and excerpt to match. onLayout then uses that choice to position the three
 * text views.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.FeedItemUtils;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.R;

public class PostItemEnumeratedView extends ViewGroup implements SectionItemView {

    private FLStaticTextView titleView;
    private FLStaticTextView subtitleView;
    private FLStaticTextView numberView;

    private final int spacing;
    private FeedItem item;
    private int number;
    private NumberPosition numberPosition;

    public PostItemEnumeratedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // spacing separates the numeral, title and excerpt; on phones it is also applied as
        // padding on every side.
        spacing = getResources().getDimensionPixelSize(R.dimen.reg_padding);

        if (FlipboardManager.getInstance().isPhone()) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    public boolean isInteractive(int i) {
        return false;
    }

    @Override
    public void bind(Section unusedSection, Section section, FeedItem i) {
        item = i;
        // The view keeps the item as its tag as well as in the item field.
        setTag(i);
        String displayTitle = FeedItemUtils.getDisplayTitle(i);
        titleView.setText(displayTitle);
        subtitleView.setText(FeedItemUtils.getExcerptWithAuthor(i));
        // The numeral shows the value passed to setNumber, or 0 when it was never called, so
        // setNumber must come before bind.
        numberView.setText(String.valueOf(number));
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
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = (FLStaticTextView) findViewById(R.id.tile_title);
        subtitleView = (FLStaticTextView)  findViewById(R.id.tile_excerpt);
        numberView = (FLStaticTextView) findViewById(R.id.numeral_text);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft() ;
        int y = getPaddingTop();

        int height = numberView.getMeasuredHeight();
        int x2 = paddingLeft + numberView.getMeasuredWidth();
        int y2 = y + height;
        numberView.layout(paddingLeft, y, x2, y2);

        int x = paddingLeft;

        // numberPosition is set in onMeasure, so layout relies on a prior measure pass. Left: the
        // text column starts after the numeral plus spacing, at the same top. Top: the text starts
        // at the left padding, just below the numeral.
        if (numberPosition == NumberPosition.numberLeft)  {
            x = x2 + spacing;
        } else {
            y = y2;
        }

        height = titleView.getMeasuredHeight();
        titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + height);
        // The spacing between the title and the excerpt matches the spacing subtracted in
        // onMeasure.
        y += height + spacing;

        height = subtitleView.getMeasuredHeight();
        subtitleView.layout(x, y, x + subtitleView.getMeasuredWidth(), y + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(screenWidth, maxHeight);
        // Despite its name, usedHeight holds the height still available, and it shrinks as each
        // child is measured.
        int usedHeight = maxHeight - getPaddingBottom() - getPaddingTop();
        int usedWidth = screenWidth - getPaddingLeft() - getPaddingRight();

        //numeral
        numberView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));


        if (FlipboardManager.getInstance().isTablet()) {
            numberPosition = NumberPosition.numberLeft;
            // For example, a 600 px wide view with no padding, a 40 px numeral and 16 px spacing
            // leaves the title and excerpt at most 544 px.
            usedWidth -= (numberView.getMeasuredWidth() + spacing);
        } else {
            numberPosition = NumberPosition.numberTop;
            usedHeight -= numberView.getMeasuredHeight();
        }

        //title
        titleView.measure(MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.AT_MOST));

        // The excerpt gets the remaining height after the title and one spacing, as an AT_MOST
        // limit.
        usedHeight -= (titleView.getMeasuredHeight() + spacing);

        //excerpt
        subtitleView.measure(MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.AT_MOST));

    }

    enum NumberPosition {
        numberLeft,
        numberTop
    }

    /**
     * Sets the numeral shown by the next bind; it has no effect on text that was already bound.
     */
    public void setNumber(int i) {
        this.number = i;
    }
}
