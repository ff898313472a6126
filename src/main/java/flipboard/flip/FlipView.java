/*
 * A ViewPager subclass that lays pages out horizontally, turns them with FlipTransformer and, when
 * vertical, passes the pager touch copies with their axes swapped. Each touch also goes to
 * trackPull, which follows a drag back from the first page or on from the last. The pull state it
 * keeps (pullDirection, pullDistance) is read by dispatchDraw to slide the prompt view in, and by
 * pullProgress to report to the PullListener. One page-change listener, set up in the constructor,
 * tracks previousPage, marks the child on screen active while this view is active, and passes
 * state and selection to the Kotlin listener lists.
 */
package flipboard.flip;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardActivity;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import page.ActiveStateListener;
import views.ViewUtils;

/**
 * Shows the pages of a {@link PagerAdapter} one at a time and flips between them, horizontally
 * (tablets) or vertically (phones). Past the first and the last page a pull shows an optional
 * prompt view and reports its progress to a {@link PullListener}.
 */
public class FlipView extends ViewPager implements ActiveStateListener {
    public enum Orientation { HORIZONTAL, VERTICAL }

    /**
     * The constructor maps each ViewPager SCROLL_STATE_* value to one of these before calling
     * stateListeners.
     */
    public enum State { IDLE, DRAGGING, SETTLING }

    /** Reports a pull past the first or last page: progress 0..1 of the prompt's size. */
    public interface PullListener {
        void onPullProgress(float progress);

        void onPullRelease(float progress);
    }

    /**
     * Only changes how touches are read and how pages rotate; the pager underneath always lays
     * pages out side by side.
     */
    private Orientation orientation = Orientation.HORIZONTAL;
    private final List<Function1<State, Unit>> stateListeners = new ArrayList<>();
    private final List<Function2<Integer, Integer, Unit>> pageChangeListeners = new ArrayList<>();
    /**
     * A drag must move farther than this along the flip axis before trackPull decides whether it
     * is a pull.
     */
    private final int touchSlop;
    private View topOverscrollView;
    private PullListener topPullListener;
    private View bottomOverscrollView;
    private PullListener bottomPullListener;
    /**
     * Set by setActive; while false, updateActivePage does nothing.
     */
    private boolean active;
    /**
     * The child last marked active, kept so it can be deactivated when another page takes its
     * place.
     */
    private View activePage;
    /**
     * Becomes the second argument to the page-change listeners; setAdapter and setCurrentPageIndex
     * reset it to the current item.
     */
    private int previousPage;
    /** The pull in progress: -1 before the first page, 1 after the last, 0 none. */
    private int pullDirection;
    /**
     * NaN while no drag is tracked: before the first ACTION_DOWN, after a gesture ends, or once a
     * drag is ruled out as a pull.
     */
    private float pullStart = Float.NaN;
    /**
     * Pixels pulled, clamped to 0..view size along the flip axis.
     */
    private float pullDistance;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With the pager's edge glow off, past the ends only the prompt views that dispatchDraw
        // draws show.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The true argument asks the pager to draw its children in reverse order.
        setPageTransformer(true, new FlipTransformer());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Read before it is overwritten so the listeners get both the new index and the
                // old one.
                int previous = previousPage;
                previousPage = position;
                updateActivePage();
                // Iterating over a copy lets a listener add or remove listeners from inside its
                // callback without a ConcurrentModificationException.
                for (Function2<Integer, Integer, Unit> listener : new ArrayList<>(pageChangeListeners)) {
                    listener.invoke(position, previous);
                }
            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {
                State state = scrollState == SCROLL_STATE_DRAGGING ? State.DRAGGING
                        : scrollState == SCROLL_STATE_SETTLING ? State.SETTLING : State.IDLE;
                // Once the scroll stops, the current child lines up with the scroll position, so
                // currentPageView can find it.
                if (state == State.IDLE) {
                    updateActivePage();
                }
                if (state == State.DRAGGING) {
                    // Posted each time a drag starts, before the state listeners run.
                    flipboard.app.flipping.FlipEvents.post(flipboard.app.flipping.FlipEvents.Message.FLIP_STARTED);
                }
                for (Function1<State, Unit> listener : new ArrayList<>(stateListeners)) {
                    listener.invoke(state);
                }
            }
        });
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        // Layout runs onLayout again, which re-lays out the prompt views and updates the active
        // page.
        requestLayout();
    }

    public int getCurrentPageIndex() {
        return getCurrentItem();
    }

    public void setCurrentPageIndex(int index) {
        setCurrentItem(index, false);
        previousPage = getCurrentItem();
    }

    public int getCurrentIndex() {
        return getCurrentItem();
    }

    public void scrollToPage(int index, boolean animate) {
        setCurrentItem(index, animate);
    }

    public boolean flipToNext() {
        PagerAdapter adapter = getAdapter();
        // With an empty adapter, count - 1 is -1, so item 0 is not below it and the call returns
        // false.
        if (adapter == null || getCurrentItem() >= adapter.getCount() - 1) return false;
        setCurrentItem(getCurrentItem() + 1, true);
        return true;
    }

    public boolean flipToPrevious() {
        if (getCurrentItem() <= 0) return false;
        setCurrentItem(getCurrentItem() - 1, true);
        return true;
    }

    public void addStateListener(Function1<State, Unit> listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(Function1<State, Unit> listener) {
        stateListeners.remove(listener);
    }

    /** Called with the new page index and the one before it when a flip selects a page. */
    public void addOnPageChangeListener(Function2<Integer, Integer, Unit> listener) {
        // onPageSelected calls these with (new index, previous index). Java tells this overload
        // from ViewPager's by its argument type.
        pageChangeListeners.add(listener);
    }

    // Flip progress and page selection as the topic-space page follows them (QuaraVanView).
    private final java.util.Map<Object, OnPageChangeListener> flipListeners = new java.util.HashMap<>();
    /**
     * Read by dispatchTouchEvent on each event.
     */
    private boolean blockParentTouchesAfterFirstPage;
    /**
     * The last pager scroll state seen by the page-selected wrappers; all of them write to it, and
     * it starts idle.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    /** The listener gets the flip progress into the next page (0..1), the scroll offset in pixels and the page index. */
    public void addOnFlipProgressChangedListener(final kotlin.jvm.functions.Function3<Float, Integer, Integer, Unit> listener) {
        // Adapts the Kotlin function to ViewPager's listener and reorders the arguments to
        // (offset, pixels, position).
        OnPageChangeListener wrapper = new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.invoke(positionOffset, positionOffsetPixels, position);
            }
        };
        // Keyed by the function object, so the matching remove call must pass the same instance.
        flipListeners.put(listener, wrapper);
        addOnPageChangeListener(wrapper);
    }

    public void removeOnFlipProgressChangedListener(kotlin.jvm.functions.Function3<Float, Integer, Integer, Unit> listener) {
        // An unknown listener finds no wrapper and nothing is removed.
        OnPageChangeListener wrapper = flipListeners.remove(listener);
        if (wrapper != null) removeOnPageChangeListener(wrapper);
    }

    /** The listener gets the selected page and whether it was reached by a flip (a scroll) rather than a jump. */
    public void addOnPageSelectedListener(final Function2<Integer, Boolean, Unit> listener) {
        OnPageChangeListener wrapper = new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // True while the last state seen is dragging or settling; a jump made from idle,
                // such as setCurrentPageIndex, reports false.
                listener.invoke(position, scrollState != SCROLL_STATE_IDLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        };
        // Shares flipListeners with the progress wrappers, so either remove method can take out
        // either kind of wrapper.
        flipListeners.put(listener, wrapper);
        addOnPageChangeListener(wrapper);
    }

    public void removeOnPageSelectedListener(Function2<Integer, Boolean, Unit> listener) {
        OnPageChangeListener wrapper = flipListeners.remove(listener);
        if (wrapper != null) removeOnPageChangeListener(wrapper);
    }

    /** Past the first page, touches are kept from the parents so an enclosing pager does not take the flips. */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asked again on every event, ACTION_DOWN included, because a ViewGroup clears this flag
        // when a new gesture starts. On page 0, parents may still intercept.
        if (blockParentTouchesAfterFirstPage && getCurrentItem() > 0 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setTopOverscrollListener(View view, PullListener listener) {
        // A non-null view is what allows a pull before the first page; the listener may be null.
        topOverscrollView = view;
        topPullListener = listener;
    }

    public void setBottomOverscrollListener(View view, PullListener listener) {
        bottomOverscrollView = view;
        bottomPullListener = listener;
    }

    /** Emits this view on every global layout until disposed. */
    public Observable<FlipView> globalLayouts() {
        return Observable.create(emitter -> {
            ViewTreeObserver.OnGlobalLayoutListener listener = () -> emitter.onNext(FlipView.this);
            // Each subscription adds its own listener and removes it on dispose.
            getViewTreeObserver().addOnGlobalLayoutListener(listener);
            emitter.setCancellable(() -> getViewTreeObserver().removeOnGlobalLayoutListener(listener));
        });
    }

    public FlipboardActivity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until it reaches a FlipboardActivity. A chain that ends in
        // a context of another type makes the cast throw ClassCastException.
        while (context instanceof ContextWrapper && !(context instanceof FlipboardActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (FlipboardActivity) context;
    }

    /** Passes the state on to the page on screen only; the pages beside it stay inactive. */
    @Override
    public boolean setActive(boolean active) {
        this.active = active;
        // Deactivation clears activePage here, because updateActivePage returns at once while
        // inactive.
        if (activePage != null && !active) {
            ViewUtils.setActive(activePage, false);
            activePage = null;
        }
        // On activation this finds the child on screen and marks it active.
        updateActivePage();
        return true;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter may start on another item, so the next selection reports that item as the
        // previous one.
        previousPage = getCurrentItem();
    }

    private void updateActivePage() {
        if (!active) return;
        View page = currentPageView();
        // At most one page is active. When no child sits at the slot (mid-scroll or not yet
        // measured), the old page is deactivated and activePage becomes null.
        if (page == activePage) return;
        if (activePage != null) {
            ViewUtils.setActive(activePage, false);
        }
        activePage = page;
        if (page != null) {
            ViewUtils.setActive(page, true);
        }
    }

    /** The child laid out at the current page's slot (pages sit one page width apart). */
    private View currentPageView() {
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // A view not yet measured has no slot to match.
        if (pageWidth <= 0) return null;
        // ViewPager lays out page n at paddingLeft + n * page width. With a width of 1080, no
        // padding and page 2, scrollX is 2160 and the child whose left is 2160 is found; 1 px of
        // slack allows for rounding.
        int left = getPaddingLeft() + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (Math.abs(child.getLeft() - left) <= 1) return child;
        }
        return null;
    }

    private boolean isVertical() {
        return orientation == Orientation.VERTICAL;
    }

    /** Vertical flips reuse the horizontal pager by swapping the touch axes. */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return event;
        // Swaps the axes and rescales each to the other's size. For a 1000x2000 view, a touch at
        // (250, 1500) becomes (750, 500), so a vertical drag reads as a horizontal one.
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isVertical()) {
            // The pager works on a copy, so the event keeps its real coordinates for trackPull and
            // the caller; the copy is recycled afterwards.
            MotionEvent swapped = MotionEvent.obtain(event);
            boolean intercepted = super.onInterceptTouchEvent(swapXY(swapped));
            swapped.recycle();
            // The || stops at the first true, so trackPull misses events that the pager
            // intercepts.
            return intercepted || trackPull(event);
        }
        return super.onInterceptTouchEvent(event) || trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs first and for every event, so the pull is tracked even when the pager handles the
        // touch.
        boolean pulling = trackPull(event);
        if (isVertical()) {
            MotionEvent swapped = MotionEvent.obtain(event);
            boolean handled = super.onTouchEvent(swapXY(swapped));
            swapped.recycle();
            return handled || pulling;
        }
        return super.onTouchEvent(event) || pulling;
    }

    /** Follows a drag back from the first page or on from the last; true while one is pulled. */
    private boolean trackPull(MotionEvent event) {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) return false;
        // Raw coordinates along the flip axis; vertical mode reads Y here, not the swapped X.
        float position = isVertical() ? event.getY() : event.getX();
        float size = isVertical() ? getHeight() : getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts a new candidate pull. Returning false leaves the intercept
                // decision to the pager.
                pullStart = position;
                pullDirection = 0;
                pullDistance = 0;
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (Float.isNaN(pullStart)) return false;
                float delta = position - pullStart;
                // The direction is fixed once, when the drag first passes the slop. With slop 16
                // on page 0 and a top prompt, a move from 100 to 120 (delta 20) sets -1.
                if (pullDirection == 0 && Math.abs(delta) > touchSlop) {
                    if (delta > 0 && getCurrentItem() == 0 && topOverscrollView != null) {
                        pullDirection = -1;
                    } else if (delta < 0 && getCurrentItem() == adapter.getCount() - 1 && bottomOverscrollView != null) {
                        pullDirection = 1;
                    } else {
                        // A drag in the wrong direction, or one from a middle page, is dropped
                        // until the next ACTION_DOWN.
                        pullStart = Float.NaN;
                        return false;
                    }
                }
                if (pullDirection == 0) return false;
                // Multiplying by -pullDirection makes the pull positive in either direction;
                // moving back past the start clamps to 0.
                pullDistance = Math.max(0f, Math.min(size, -pullDirection * delta));
                PullListener listener = pullDirection < 0 ? topPullListener : bottomPullListener;
                if (listener != null) listener.onPullProgress(pullProgress());
                // Redraws so dispatchDraw moves the prompt.
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasPulling = pullDirection != 0;
                // Only ACTION_UP reports a release; ACTION_CANCEL ends the pull silently.
                if (wasPulling && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    PullListener listener = pullDirection < 0 ? topPullListener : bottomPullListener;
                    if (listener != null) listener.onPullRelease(pullProgress());
                }
                pullStart = Float.NaN;
                pullDirection = 0;
                pullDistance = 0;
                invalidate();
                // True when this event ended a pull, so the caller still counts it as consumed.
                return wasPulling;
            }
            default:
                // Other actions, such as a second pointer, count as handled only while a pull is
                // on.
                return pullDirection != 0;
        }
    }

    /** The pull as a share of the prompt's size (a third of the view). */
    private float pullProgress() {
        float size = isVertical() ? getHeight() : getWidth();
        // With a width of 900, a 150 px pull gives 150 / 300 = 0.5; 300 px or more gives 1, and a
        // view with no size gives 0.
        return size <= 0 ? 0f : Math.min(1f, pullDistance / (size / 3f));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // dispatchDraw draws the prompts straight onto the canvas, so they are measured and laid
        // out here at this view's full size and origin.
        layoutOverscrollView(topOverscrollView, r - l, b - t);
        layoutOverscrollView(bottomOverscrollView, r - l, b - t);
        // Layout may have moved the children, so the child at the current slot is looked up again.
        updateActivePage();
    }

    private static void layoutOverscrollView(View view, int width, int height) {
        if (view == null) return;
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // The prompt is drawn after the pages, so it appears on top of them.
        super.dispatchDraw(canvas);
        View prompt = pullDirection < 0 ? topOverscrollView : pullDirection > 0 ? bottomOverscrollView : null;
        if (prompt == null || pullDistance <= 0) return;
        int width = getWidth();
        int height = getHeight();
        canvas.save();
        // The pager's own scroll moves the canvas; the prompt sits on the visible area.
        canvas.translate(getScrollX(), getScrollY());
        if (isVertical()) {
            canvas.translate(0, pullDirection < 0 ? pullDistance - height : height - pullDistance);
        } else {
            // A top pull starts the prompt one full width before the left edge and slides it in by
            // the pull. With width 1080 and a 300 px pull, it moves -780, showing its right 300
            // px; a bottom pull moves it +780.
            canvas.translate(pullDirection < 0 ? pullDistance - width : width - pullDistance, 0);
        }
        prompt.draw(canvas);
        canvas.restore();
    }

    /** Keeps every page in place and turns it about the middle, like a page of a book. */
    private class FlipTransformer implements PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            // Set on each call and scaled by density, so the perspective of the rotation is the
            // same on every screen.
            float distance = 8000 * getResources().getDisplayMetrics().density;
            page.setCameraDistance(distance);
            // Pages one page or more away are hidden.
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
                return;
            }
            // A page is hidden once it has turned 90 degrees or more (abs(position) >= 0.5). At
            // position 0.3 it is turned 54 degrees and visible; at -0.7 it is hidden, so only one
            // face shows at a time.
            boolean front = Math.abs(position) < 0.5f;
            page.setAlpha(front ? 1f : 0f);
            if (isVertical()) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(0f);
                page.setRotationY(0f);
                // The vertical mode turns pages about the X axis, so they flip top to bottom.
                page.setRotationX(position * 180f);
            } else {
                // Cancels the pager's own side-by-side offset, so every page stays over the same
                // spot and only turns.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(0f);
                page.setRotationX(0f);
                page.setRotationY(position * -180f);
            }
        }
    }
}
