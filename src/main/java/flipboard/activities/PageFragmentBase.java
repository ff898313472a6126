package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.feed.Logger;

import views.ViewUtils;

/**
 * <p>
 * Fragment that reports page visibility when it is resumed, paused or its visibility hint changes.
 * </p>
 */
public abstract class PageFragmentBase extends BaseFragment {

    private static final Logger log = Logger.getLogger("pages");

    private final String className = getClass().getSimpleName();

    /**
     * Starts true, so a fragment that never gets a hint counts as visible on resume.
     */
    private boolean userVisible = true;

    /**
     * <p>Called when the page becomes visible to the user.</p>
     *
     * @param isResuming true when called from onResume, false when the visibility hint changed
     */
    public void setResumedVisible(boolean isResuming) {
        log.debug("> %s , isResuming: %s", className, isResuming);
        final View view = getView();
        if (view != null) {
            ViewUtils.setActive(view, true);
        }
    }

    /**
     * <p>Called when the page stops being visible to the user.</p>
     *
     * @param isPausing true when called from onPause, false when the visibility hint changed
     */
    public void setPausedVisible(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", className, isPausing);
        final View view = getView();
        if (view != null) {
            ViewUtils.setActive(view, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final Fragment parentFragment = getParentFragment();
        // Visibility is reported only when this fragment and its parent, if any, are both marked
        // visible, which keeps pages in a hidden parent from reporting.
        if (this.userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setPausedVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Fragment parentFragment = getParentFragment();
        // Uses the same rule as onPause, so resume and pause reports stay paired.
        if (this.userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setResumedVisible(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean userVisible) {
        super.setUserVisibleHint(userVisible);
        // Before resume, a hint change is only stored; onResume reports it later.
        if (isResumed()) {
            if (userVisible) {
                setResumedVisible(false);
            } else {
                setPausedVisible(false);
            }
        }
        // Stored after the callbacks, so they run while the old value is still set.
        this.userVisible = userVisible;
    }
}
