/*
 * A ViewPager page transformer that passes each page's scroll position to views implementing
 * CarouselView.CarouselPage and leaves every other view alone.
 */
package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Tells each carousel page how far it is scrolled from the centre (0 centred, -1 one page to the
 * left, 1 one page to the right), so the page can animate its own content.
 */
public class CarouselPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (page instanceof CarouselView.CarouselPage) {
            ((CarouselView.CarouselPage) page).setPageOffset(position);
        }
    }
}
