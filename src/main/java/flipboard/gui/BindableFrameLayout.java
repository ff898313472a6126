/*
 * Base card view whose constructors all inflate the same bindable card layout into itself and
 * cache its title, subtitle, media, button and icon views. Clicks on the media view and the button
 * go to this view's own onClick, which the subclass provides. Callers pass a value to bind, which
 * stores it in data and then calls onDataBound so the subclass can refresh the cached views from
 * it.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.R;

/**
 * A base { FrameLayout } that will manage a content card UI binding
 */
public abstract class BindableFrameLayout<E> extends FrameLayout implements View.OnClickListener {
    protected FLTextView titleView;
    protected FLTextView subtitleView;
    protected FLMediaView mediaView;
    protected FLButton actionButton;
    protected ImageView iconView;
    protected E data;

    public BindableFrameLayout(Context context) {
        this(context, null);
    }

    public BindableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BindableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor chains to this one, so the view fields are filled in before any bind
        // call.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bindable_card, this);

        // The casts require these ids to be views of these types in the layout; any other type
        // throws a ClassCastException.
        titleView = (FLTextView) findViewById(R.id.card_title);
        subtitleView = (FLTextView) findViewById(R.id.card_subtitle);
        mediaView = (FLMediaView) findViewById(R.id.card_media);
        actionButton = (FLButton) findViewById(R.id.card_button);
        iconView = (ImageView) findViewById(R.id.card_icon);

        // Only the media view and the button forward clicks; title, subtitle and icon do not.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /**
     * Called by bind() after the new data is set
     */
    protected abstract void onDataBound();

    public void bind(E data) {
        // data is assigned first so that onDataBound reads the new value.
        this.data = data;
        onDataBound();
    }
}
