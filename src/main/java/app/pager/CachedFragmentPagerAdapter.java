/*
 * Extends the fragment pager adapter to remember the fragment at each position and which one is
 * primary. instantiateItem stores each fragment under its position. destroyItem drops that entry
 * and clears the primary reference when it matches. setPrimaryItem records the current page.
 * Subclasses supply the pages through PagerDataSource.
 */
package app.pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class CachedFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter implements PagerDataSource {
    private final SparseArray<T> fragmentCache = new SparseArray();

    private T primaryItem;

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public long getItemId(int position) {
        // The id names the fragment's tag, so each position needs its own.
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The comparison is by identity, so only the exact destroyed object clears the primary
        // reference.
        if (primaryItem == object)
            primaryItem = null;
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, (T)f);
        return f;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryItem = (T) object;
    }

}
