/*
 * Draws thin divider lines between the item views of a section page, using the page template's
 * area geometry to tell inner edges from outer ones. setContent stores the template, items and
 * views and requests a redraw. onDraw pairs each item view with the template area at the same
 * index for the current orientation.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util.AndroidUtilsKt;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.item.SectionItemView;

import java.util.List;

import app.R;

/**
 * Draw dividers between section items.
 */
public class SectionPageDividerView extends View {
    private Paint paint;
    private SectionPageTemplate pageTemplate;
    private List<SectionItemView> itemViews;
    private boolean vertical;
    private List<FeedItem> feedItems;
    private boolean compact;

    public SectionPageDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds to the given number of decimal places; with 3 digits, 0.99996 becomes 1.0.
     */
    private float roundTo(float v, int digits) {
        float multiplier = (int) Math.pow(10, digits);
        return Math.round(v * multiplier) / multiplier;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(AndroidUtilsKt.getThemeData(getContext(), R.color.e));
        paint.setStyle(Paint.Style.STROKE);
        // A zero stroke width draws one-pixel hairlines whatever the canvas scale.
        paint.setStrokeWidth(0.0f);
    }

    public void setContent(SectionPageTemplate pageTemplate, List<FeedItem> feedItems, List<SectionItemView> itemViews, boolean compact) {
        this.pageTemplate = pageTemplate;
        this.feedItems = feedItems;
        this.itemViews = itemViews;
        this.compact = compact;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (itemViews != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.L);

            for (int i = 0; i < itemViews.size(); i++) {
                // Areas are read in the same order as itemViews, so the template needs at least as
                // many areas as there are views.
                SectionPageTemplate.Area area = pageTemplate.getAreas(vertical).get(i);
                View itemView = itemViews.get(i).getView();

                // no dividers on phones for multi-item pages led by an image or video
                if (feedItems != null && feedItems.size() > 1) {
                    FeedItem firstItem = feedItems.get(0);
                    // The check looks only at the first item, so when it holds, no divider is
                    // drawn for any item on the page; compact mode suppresses them on phones too.
                    if (FlipboardManager.getInstance().isPhone() && (compact || firstItem.isImage() || firstItem.isVideo())) {
                        continue;
                    }
                }
                float top = area.getY(vertical);
                float left = area.getX(vertical);
                // Area positions are fractions of the page, so an edge at 1.0 is the page border;
                // rounding keeps a sum such as 0.5 + 0.49999 counted as the border rather than an
                // inner edge.
                float right = roundTo(left + area.getWidth(vertical), 3);
                float bottom = roundTo(top + area.getHeight(vertical), 3);
                // Only an area ending before the page's right edge gets a vertical line along its
                // right side.
                if (right < 1.0f) {
                    canvas.drawLine(itemView.getRight(), itemView.getTop(), itemView.getRight(), itemView.getBottom(), paint);
                }
                if (bottom < 1.0f) {
                    // inset the line by the margin at the outer edges
                    int l = itemView.getLeft() + (left > 0.0f ? 0 : margin);
                    int r = itemView.getRight() - (right < 1.0f ? 0 : margin);
                    canvas.drawLine(l, itemView.getBottom(), r, itemView.getBottom(), paint);
                }
            }
        }
    }

    protected void setSubViewsOrientation(boolean vertical) {
        this.vertical = vertical;
    }

}
