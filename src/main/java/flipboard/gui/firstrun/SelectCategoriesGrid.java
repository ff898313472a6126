/*
 * Lays out first-run category cards in a fixed grid and binds how each card looks when selected.
 * The constructor picks the row and column counts from screen size and orientation, and builds the
 * shared gray filter. addCategory inflates a card, tags it with its section, adds it and calls
 * bindCategory; bindCategory is public and static, so it can restyle any card given only a context
 * and its views. onMeasure gives every child the same exact cell size. onLayout then places
 * children row by row and centers the whole grid in the view.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

import app.R;

import app.util.AndroidUtilsKt;

import kj.ImageLoader;

/**
 * Grid of category cards the user picks topics of interest from.
 * Uses a fixed number of columns and rows, chosen from the screen size and orientation.
 */

public class SelectCategoriesGrid extends ViewGroup {
    /**
     * Fixed at construction from the configuration; onMeasure divides the available size by these
     * counts to get each cell.
     */
    private int rowCount;
    private int columnCount;
    /**
     * Gap in pixels between cells, read from the divider dimension in onMeasure, so it is zero
     * until the first measure.
     */
    private int spacing;
    /**
     * True on small screens, where each added card's selected marker is hidden.
     */
    private boolean compact;
    /**
     * Static, so all grids share one filter; each constructor replaces it with an equal one.
     */
    private static ColorMatrixColorFilter grayFilter;

    public SelectCategoriesGrid(Context context, AttributeSet attributes) {
        super(context, attributes);

        // grayscale
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        // darken
        ColorMatrix cm2 = new ColorMatrix();
        // Scales only alpha, to 0.4, and keeps RGB unchanged, so after the grayscale step
        // unselected images are gray and faded.
        cm2.setScale(1f, 1f, 1f, 0.4f);
        // postConcat applies cm2 after the saturation matrix.
        cm.postConcat(cm2);

        grayFilter = new ColorMatrixColorFilter(cm);

        compact = false;

        // Below 600dp smallest width the grid is 3 columns by 6 rows in any orientation; otherwise
        // landscape gets 6 columns by 3 rows and portrait 4 columns by 5 rows.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rowCount = 6;
            columnCount = 3;
            compact = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            rowCount = 3;
            columnCount = 6;
        } else {
            // portrait
            rowCount = 5;
            columnCount = 4;
        }
    }

    /**
     * Sets a card's marker, title color, background filter, shadow and image from its selected
     * state. When the section has no selectedImageName, only the marker and title change, and the
     * background and shadow keep whatever they had.
     */
    public static void bindCategory(Context context, View view, FLStaticTextView title, FirstRunSection section, boolean selected) {
        final ImageView selectedView = (ImageView) view.findViewById(R.id.select_categories_selected);
        if (selected) {
            selectedView.setImageResource(R.drawable.radio_on);
            title.setTextColor(ContextCompat.getColor(context, R.color.menu_orange));
        } else {
            selectedView.setImageDrawable(null);
            title.setTextColor(AndroidUtilsKt.getThemeData(context, R.attr.sectionLinkColor));
        }

        final ImageView backgroundView = (ImageView) view.findViewById(R.id.select_categories_background);
        String imageFileName = section.selectedImageName;
        if (imageFileName != null) {
            // Example: "sports-active.png" becomes "sports_active.png". replaceAll keeps the
            // length, so trimming with the original name's length still removes exactly the
            // extension, giving "sports_active".
            imageFileName = imageFileName.replaceAll("-", "_");
            // Drops the four-character file extension.
            imageFileName = imageFileName.substring(0, section.selectedImageName.length() - 4);
        }
        // Null only when selectedImageName was null, so such cards skip the filter, the shadow and
        // the image load.
        if (imageFileName != null) {
            final View shadow = view.findViewById(R.id.shadow_background);
            if (selected) {
                backgroundView.setColorFilter(null);
                shadow.setBackgroundResource(R.drawable.selected_category_background);
            } else {
                // Unselected cards show their image through the shared gray, faded filter;
                // selected cards clear it.
                backgroundView.setColorFilter(grayFilter);
                shadow.setBackgroundResource(R.drawable.selected_category_background_alt);
            }
            // The trimmed base name is requested as a .webp asset, with the gray_disabled color
            // shown until it loads.
            String url = "https://cdn.example/android_assets/" + imageFileName + ".webp";
            ImageLoader.newRequestBuilder(context)
                    .placeholder(R.color.gray_disabled)
                    .loadUrl(url)
                    .into(backgroundView);
        }
    }

    /**
     * The section becomes the view's tag, so the shared click listener can read it back with
     * getTag().
     */
    public void addCategory(FirstRunSection section, boolean selected, OnClickListener listener) {
        final View view = View.inflate(getContext(), R.layout.grid_item_select_categories, null);
        view.setTag(section);
        view.setOnClickListener(listener);

        // Derives the selected image name from the mask name by replacing "mask" with "active",
        // e.g. "sports-mask.png" becomes "sports-active.png". The result is stored on the section,
        // so later binds of that section reuse it.
        if (section.selectedImageName == null && section.maskImageName != null) {
            section.selectedImageName = section.maskImageName.replace("mask", "active");
        }

        FLStaticTextView tv = ((FLStaticTextView) view.findViewById(R.id.selected_category_title));
        tv.setText(section.title);

        addView(view);

        // bindCategory still sets the marker image here, but on compact grids the marker stays
        // invisible.
        if (compact) {
            final ImageView selectedView = (ImageView) view.findViewById(R.id.select_categories_selected);
            selectedView.setVisibility(View.GONE);
        }

        bindCategory(getContext(), view, tv, section, selected);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        // Splits the space left after all cells and gaps evenly on both sides. Example: 1080 px
        // wide, 3 cells of 358 and 2 px spacing gives (1080 - 1074 - 4) / 2 = 1. It uses the first
        // child's size because onMeasure gives every child the same cell.
        int paddingLeft = (r - l - (columnCount * getChildAt(0).getMeasuredWidth()) - ((columnCount - 1) * spacing)) / 2;
        int paddingTop = (b - t - (rowCount * getChildAt(0).getMeasuredHeight()) - ((rowCount - 1) * spacing)) / 2;

        for (int i = 0; i < count; i++) {
            // Children fill left to right, then wrap; with 3 columns, child 4 goes to column 1,
            // row 1.
            int col = i % columnCount;
            int row = i / columnCount;
            int left = paddingLeft + col * (getChildAt(i).getMeasuredWidth() + spacing);
            int top = paddingTop + row * (getChildAt(i).getMeasuredHeight() + spacing);
            int right = left + getChildAt(i).getMeasuredWidth();
            int bottom = top + getChildAt(i).getMeasuredHeight();

            getChildAt(i).layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets this view's own size from the specs; this method only sizes the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // onLayout reads this value, so it depends on measure having run first, which is the
        // framework's normal order.
        spacing = getResources().getDimensionPixelSize(R.dimen.divider_size);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int count = getChildCount();
        // Each cell gets an equal share of the space left after the gaps. Example: 1080 px, 3
        // columns, spacing 2 gives (1080 - 4) / 3 = 358, and integer division drops the remainder.
        int widthMinusSpacing = widthSize - spacing * (columnCount - 1);
        int cellWidth = widthMinusSpacing / columnCount;
        int cellHeight = (heightSize - spacing * (rowCount - 1)) / rowCount;

        // EXACTLY forces every card to the cell size, whatever its own layout params say.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }
    }
}
