/*
 * Wraps a layout resource as a section item. The constructor inflates the resource into this
 * frame, and the item methods report no item, no stickiness and no position handling.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public class InflatedItemView extends FrameLayout implements SectionItemView {

    public InflatedItemView(Context context, ViewGroup parent, int resId) {
        super(context);
        // Passing true makes the inflated views children of this frame; the parent argument is not
        // used.
        LayoutInflater.from(context).inflate(resId, this, true);
    }

    @Override
    public boolean setPosition(int position) {
        return false;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSticky() {
        return false;
    }
}
