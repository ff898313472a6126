/*
 * Fills a preview card with a feed item's title, source domain and thumbnail. The constructor
 * inflates the layout into this frame, and onFinishInflate looks up its children, so bindItem
 * works only once inflation is finished. The configured default magazine image is used when the
 * item has no image or no fitting URL.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardSettings;

import app.R;

import kj.ImageLoader;

/**
 * Simple View to show a thumbnail, title, and source domain from a FeedItem.
 */
public class SocialItemPreview extends FrameLayout {

    private FLMediaView mediaView;
    private FLTextView titleView;
    private FLTextView sourceView;

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.item_preview, this);
    }

    public void bindItem(FeedItem item) {
        // A null item leaves the current contents unchanged.
        if (item == null) {
            return;
        }
        titleView.setText(item.getTitle());
        sourceView.setText(item.getSourceDomain());
        String itemImageUrl;
        if (item.getAvailableImage() != null) {
            Image image = item.getAvailableImage();
            mediaView.setVisibility(View.VISIBLE);
            // The best fit uses this view's measured size, which is 0 by 0 until the first measure
            // pass.
            itemImageUrl = image.getBestFitUrl(getMeasuredWidth(), getMeasuredHeight());
            if (TextUtils.isEmpty(itemImageUrl)) {
                itemImageUrl = FlipboardSettings.getConfig().getDefaultMagazineImageURLString();
            }
        } else {
            itemImageUrl = FlipboardSettings.getConfig().getDefaultMagazineImageURLString();
        }

        ImageLoader.newRequestBuilder(getContext()).loadUrl(itemImageUrl).into(mediaView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mediaView = (FLMediaView) findViewById(R.id.thumbnail);
        titleView = (FLTextView) findViewById(R.id.title);
        sourceView = (FLTextView) findViewById(R.id.source);
    }
}
