/*
 * Lays out magazine tiles in a fixed three-column grid. setMagazines replaces all children with up
 * to maxMagazines tiles; each tile loads its cover and opens its magazine on tap. onMeasure gives
 * every tile the same size and stores the spacing, which onLayout then uses to place the tiles row
 * by row. setMaxRows only limits how many tiles the next setMagazines call adds.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.service.FlipboardSettings;

import java.util.List;

import app.R;

import app.feed.AdLauncher;
import kj.ImageLoader;

import app.util.DimensionUtils;

public class StaticMagazineGrid extends MarginViewGroup {

    /**
     * The default of 12 makes four full rows of three.
     */
    private int maxMagazines = 12;
    private int spacing;

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void addMagazineView(final Magazine magazine, View.OnClickListener onClickListener) {
        final MagazineGridItemView magazineView = new MagazineGridItemView(getContext());
        addView(magazineView);

        FLMediaView mediaView = magazineView.findViewById(R.id.item_background_image);
        String imageUrl;
        Image image = magazine.image;
        // A magazine without an image falls back to the configured default magazine image.
        if (image == null) {
            imageUrl = FlipboardSettings.getConfig().getDefaultMagazineImageURLString();
        } else {
            imageUrl = image.getBestFitUrl(mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
        }

        ImageLoader.newRequestBuilder(getContext()).loadUrl(imageUrl).into(mediaView);

        FLTextView titleView = magazineView.findViewById(R.id.title_textview);
        titleView.setText(magazine.title);

        magazineView.setTag(magazine);
        magazineView.setOnClickListener(onClickListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int cols = 3;
        int currentRow = 0;
        int currentCol = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();

            // Tiles fill left to right and then wrap: with the example sizes below, index 4 lands
            // in row 1, column 1, at x = paddingLeft + 97 + 4.
            currentRow = i / cols;
            currentCol = i % cols;

            int paddingX = paddingLeft + (currentCol * (width + spacing));
            int paddingY = paddingTop + (currentRow * (height + spacing));
            childView.layout(paddingX, paddingY, paddingX + width, paddingY + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int cols = 3;
        int childCount = getChildCount();

        // Spacing is stored here and read by onLayout, so layout relies on an earlier measure
        // pass.
        spacing = DimensionUtils.dpToPx(getContext(), 2);

        // With a width of 300 px and 4 px spacing, columns are (300 - 8) / 3 = 97 px and rows
        // (int)(97 / 0.8) = 121 px, so each tile's width is 0.8 of its height.
        int colWidth = ((widthSize - (spacing * (cols - 1))) / cols);
        int colHeight = (int) (colWidth / 0.8f);

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            childView.measure(MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(colHeight, MeasureSpec.EXACTLY));
        }

        // Ceiling division: 7 tiles give (7 + 2) / 3 = 3 rows, and with the sizes above a height
        // of 3 × 121 + 2 × 4 = 371 px.
        int rows = (childCount + cols - 1) / cols;
        int setHeight = rows * colHeight + (spacing * (rows - 1));
        setMeasuredDimension(widthSize, setHeight);
    }

    public void setMagazines(List<Magazine> magazines) {
        removeAllViews();

        int size = magazines.size();
        int magazinesToShow = Math.min(maxMagazines, size);
        for (int i = 0; i < magazinesToShow; i++) {
            final Magazine magazine = magazines.get(i);
            addMagazineView(magazine, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdLauncher.openMagazine(getContext(), magazine, "social_card");
                }
            });
        }
    }

    public void setMaxRows(int maxRows) {
        // Takes effect on the next setMagazines call; the tiles already shown stay.
        this.maxMagazines = maxRows * 3;
    }
}
