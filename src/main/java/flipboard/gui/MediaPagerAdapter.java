/*
 * Pager adapter that copies a list of items and shows one FLMediaView per page, loading into it
 * the image that the subclass returns from getImage. instantiateItem creates the view, records it
 * by position in a SparseArray and adds it to the container. destroyItem removes it from both. The
 * page key is the view itself, which is why isViewFromObject compares by identity.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import kj.ImageLoader;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

import app.R;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    /**
     * Holds its own copy, so later changes to the caller's list do not affect the pages.
     */
    private final List<T> items = new ArrayList<>();
    /**
     * Holds only the pages currently instantiated, keyed by position.
     */
    private SparseArray<View> views = new SparseArray<>();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    public abstract Image getImage(T data);

    private T getItem(int position) {
        return items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        // Tells the pager that the count may have changed after the list was replaced.
        notifyDataSetChanged();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The entry is dropped along with the view, so the array never keeps destroyed pages.
        views.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as the key object, so identity comparison is enough.
        return view == object;
    }

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        T item = getItem(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        // The background shows behind the image until the load finishes.
        mediaView.setBackgroundResource(R.color.media_background);
        ImageLoader.newRequestBuilder(container.getContext())
                .loadImage(getImage(item))
                .show(mediaView);
        views.put(position, mediaView);
        container.addView(mediaView);
        return mediaView;
    }
}
