/*
 * Holds a fixed set of topic tag views, inflated once from item_topic_tag in the constructor and
 * laid out left to right. Callers fill them through getTopicTagViews and size a row with
 * getTotalAvailableWidthForTopicTagViews.
 */
package flipboard.gui.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.gui.TopicTagView;

/**
 * One row of the topic picker: up to maxTopicsPerRow topic tags side by side. The row's tag views
 * are made once; a row that shows fewer topics hides the rest.
 */
public class TopicRowView extends LinearLayout {
    private final List<TopicTagView> topicTagViews;

    public TopicRowView(Context context, int maxTopicsPerRow) {
        super(context);
        setOrientation(HORIZONTAL);
        List<TopicTagView> views = new ArrayList<>(maxTopicsPerRow);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < maxTopicsPerRow; i++) {
            // attachToRoot is false so that the view is added below with its own wrap_content
            // params. The cast requires the layout's root to be a TopicTagView.
            TopicTagView view = (TopicTagView) inflater.inflate(app.R.layout.item_topic_tag, this, false);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            views.add(view);
        }
        // Callers cannot change the list, though they can change the views in it; the count stays
        // at maxTopicsPerRow for the row's whole life.
        topicTagViews = Collections.unmodifiableList(views);
    }

    public List<TopicTagView> getTopicTagViews() {
        return topicTagViews;
    }

    /** The width the tags of one row share: the screen's width less this row's padding. */
    public int getTotalAvailableWidthForTopicTagViews() {
        // Uses the screen width rather than the row's measured width, so it works before layout: a
        // screen 1080px wide with 24px padding on each side gives 1032.
        return getResources().getDisplayMetrics().widthPixels - getPaddingLeft() - getPaddingRight();
    }
}
