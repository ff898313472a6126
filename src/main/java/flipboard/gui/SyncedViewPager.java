/*
 * Mirrors page changes and touch input onto a paired pager. Each override first repeats the same
 * call on the partner, then runs its own behaviour. The partner's syncing flag is set during that
 * call so the partner does not send it back. The pairing is one-way: each pager needs setViewPager
 * with the other, plus setSyncEnabled(true), to mirror in both directions.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 这个类的主要目的是对ViewPager的onInterceptTouchEvent、onTouchEvent、setCurrentItem等方法增加关联的ViewPager
 * 具体使用是在外部调用setViewPager将两个ViewPager关联，当其中一个ViewPager滑动是，另外一个ViewPager对应index也会滑动到相应的Page
 */
public class SyncedViewPager extends ViewPager {

    /**
     * True only while this pager runs a call forwarded by its partner; it blocks forwarding back,
     * which would otherwise bounce between the two without end.
     */
    private boolean syncing;

    private SyncedViewPager syncedPager;

    private boolean syncEnabled;

    //Constructors

    public SyncedViewPager(final Context context) {
        super(context);

    }

    public SyncedViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }


    /*
     * PRIVATE
     */

    private void setSyncing(final boolean syncing) {
        this.syncing = syncing;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // setViewPager must be called before sync is enabled, since this line uses the partner.
        if (!syncing && syncEnabled) {
            syncedPager.setSyncing(true);
            syncedPager.setCurrentItem(item, smoothScroll);
            syncedPager.setSyncing(false);
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!syncing && syncEnabled) {
            syncedPager.setSyncing(true);
            // The partner only sees the same event; its return value is ignored, and this pager's
            // own result decides interception.
            syncedPager.onInterceptTouchEvent(ev);
            syncedPager.setSyncing(false);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!syncing && syncEnabled) {
            syncedPager.setSyncing(true);
            syncedPager.onTouchEvent(ev);
            syncedPager.setSyncing(false);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        if (!syncing && syncEnabled) {
            syncedPager.setSyncing(true);
            syncedPager.setCurrentItem(item);
            syncedPager.setSyncing(false);
        }
        super.setCurrentItem(item);
    }

    public void setViewPager(SyncedViewPager pager) {
        this.syncedPager = pager;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

}
