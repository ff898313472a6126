/*
 * Linear layout manager that can size its RecyclerView to content when a dimension is not exact,
 * by measuring items one at a time. onMeasure sums item sizes along the scrolling axis and takes
 * the cross-axis size from the first item. It stops once the available space is filled, then adds
 * padding and caps the result at the parent's size. Item sizes go into the shared measuredSize
 * array, which seedMeasuredSize fills with a starting guess and setOrientation clears. A cached
 * reflected field sets a flag on each measured child's layout params, and the first failure turns
 * reflection off for all instances.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class FixedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Cached reflection field. See {@link #setIgnoreFlag}.
     */
    private static Field ignoreFlagField;
    private static boolean reflectionAvailable = true;

    /**
     * Last measured item width and height; reused as the size of positions that are not measured.
     */
    private final int[] measuredSize = new int[2];
    private final Rect childRect = new Rect();
    private int overScrollState = View.OVER_SCROLL_ALWAYS;
    private boolean skipMeasure;
    private final RecyclerView recyclerView = null;

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * The null check is needed because LinearLayoutManager's constructor calls setOrientation
     * before this class's field initialisers have run.
     */
    @Override
    public void setOrientation(int orientation) {
        // Reset the cached child size when the orientation changes.
        if (measuredSize != null && getOrientation() != orientation) {
            measuredSize[0] = 0;
            measuredSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    /**
     * Seeds the cached child size from the reported size if nothing has been measured yet.
     */
    private void seedMeasuredSize(int reportedWidth, int reportedHeight, boolean isVertical) {
        // Applies only before any measurement: the cross-axis size comes from the parent and the
        // scrolling-axis size is guessed at 100 px. E.g. vertical in a 1080-wide spec starts at
        // 1080 x 100.
        if (measuredSize[0] == 0 && measuredSize[1] == 0) {
            if (isVertical) {
                measuredSize[0] = reportedWidth;
                measuredSize[1] = 100;
            } else {
                measuredSize[0] = 100;
                measuredSize[1] = reportedHeight;
            }
        }
    }

    private static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private void skipChild(int adapterPosition) {
    }

    /**
     * Sets the boolean field through the cached Field. A lookup or access failure disables every
     * later attempt, since reflectionAvailable is static and is never set back to true.
     */
    private static void setIgnoreFlag(RecyclerView.LayoutParams layoutParams) {
        if (!reflectionAvailable) {
            return;
        }
        try {
            if (ignoreFlagField == null) {
                ignoreFlagField = RecyclerView.LayoutParams.class.getDeclaredField("");
                ignoreFlagField.setAccessible(true);
            }
            ignoreFlagField.set(layoutParams, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            disableReflection();
        }
    }

    private static void disableReflection() {
        reflectionAvailable = false;
    }

    /*
     * Measures the child at the given position and stores its decorated size,
     * including margins, in measuredDimension.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
        // Padding, margins and item decorations count as used space before getChildMeasureSpec
        // builds the child specs, so the child gets what is left. The result adds the margins back
        // to the decorated size. If the position no longer exists, measuredDimension keeps its
        // previous values.
        final View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch(IndexOutOfBoundsException e) {
            // guard against data being changed out from under us
            return;
        }
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        int widthUsed = getPaddingLeft() + getPaddingRight();
        int heightUsed = getPaddingTop() + getPaddingBottom();

        widthUsed += lp.leftMargin + lp.rightMargin;
        heightUsed += lp.topMargin + lp.bottomMargin;

        setIgnoreFlag(lp);

        // Fills in the decoration insets so that the decoration getters below return this child's
        // values.
        super.calculateItemDecorationsForChild(view, childRect);
        widthUsed += getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        heightUsed += getTopDecorationHeight(view) + getBottomDecorationHeight(view);

        int childWidthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthSpec, widthUsed, lp.width, canScrollHorizontally());
        int childHeightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightSpec, heightUsed, lp.height, canScrollVertically());

        view.measure(childWidthSpec, childHeightSpec);

        measuredDimension[0] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        measuredDimension[1] = getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;

        setIgnoreFlag(lp);

        // Returns the view to the recycler so the real layout pass can reuse it.
        recycler.recycleView(view);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        // These are true for both EXACTLY and AT_MOST, so they mean the spec size acts as a limit.
        final boolean wrapContentWidth = (widthMode != View.MeasureSpec.UNSPECIFIED);
        final boolean wrapContentHeight = (heightMode != View.MeasureSpec.UNSPECIFIED);

        final boolean fixedWidth = (widthMode == View.MeasureSpec.EXACTLY);
        final boolean fixedHeight = (heightMode == View.MeasureSpec.EXACTLY);

        final int unspecifiedMeasureSpec = unspecifiedMeasureSpec();

        if (fixedWidth && fixedHeight) {
            // No work to do, delegate to super
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = getOrientation() == LinearLayoutManager.VERTICAL;

        // Seeding gives positions that are not measured a size to add.
        seedMeasuredSize(widthSize, heightSize, vertical);

        // Clears the recycler's scrap and cached views before items are measured through it.
        recycler.clear();

        int paddingWidth = 0;
        int paddingHeight = 0;

        // Loops over adapter items but measures only those the state also reports; the rest reuse
        // the last measured size.
        final int size = state.getItemCount();
        final int adapterItemCount = getItemCount();
        for (int i = 0; i < adapterItemCount; i++) {
            if (vertical) {
                if (!skipMeasure) {
                    if (i < size) {
                        measureChild(recycler, i, widthSize, unspecifiedMeasureSpec, measuredSize);
                    } else {
                        skipChild(i);
                    }
                }
                // Vertically, item heights add up while the width comes from the first item only.
                // E.g. three 200 px items in a 500 px AT_MOST height stop after the third, at 600.
                paddingHeight += measuredSize[1];

                if (i == 0) {
                    paddingWidth = measuredSize[0];
                }
                if (wrapContentHeight && paddingHeight >= heightSize) {
                    break;
                }
            } else { //horizontal
                if (!skipMeasure) {
                    if (i < size) {
                        measureChild(recycler, i, unspecifiedMeasureSpec, heightSize, measuredSize);
                    } else {
                        skipChild(i);
                    }
                }
                paddingWidth += measuredSize[0];

                if (i == 0) {
                    paddingHeight = measuredSize[1];
                }
                if (wrapContentWidth && paddingWidth >= widthSize) {
                    break;
                }
            }
        }

        int width;
        // A width that is not exact adds padding, and when limited is capped at the spec size;
        // e.g. 600 plus 16 padding capped at 500 gives 500.
        if (!fixedWidth) {
            width = paddingWidth + (getPaddingLeft() + getPaddingRight());
            if (wrapContentWidth) {
                width = Math.min(width, widthSize);
            }
        } else {
            width = widthSize;
        }

        int height;
        if (!fixedHeight) {
            height = paddingHeight + (getPaddingTop() + getPaddingBottom());
            if (wrapContentHeight) {
                height = Math.min(height, heightSize);
            }
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);

        if (recyclerView != null && overScrollState == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            boolean fitsContent = (vertical && (!wrapContentHeight || height < heightSize))
                || (!vertical && (!wrapContentWidth || width < widthSize));
            recyclerView.setOverScrollMode(fitsContent ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }

}
