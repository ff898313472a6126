/*
 * Provides a search text field that shows a tappable clear icon at its end while it holds text,
 * and reports when the back key closes the keyboard. Construction reads the font and icon
 * attributes, then registers a text watcher so every edit calls updateClearIcon, which either
 * removes the end drawable or installs the idle clear icon. The field registers itself as its own
 * touch listener. A touch on the icon area swaps in the pressed icon on down and clears the text
 * on other actions. A listener set from outside is kept in a field and called afterwards.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import flipboard.service.FlipboardManager;

import app.R;

import app.util.DimensionUtils;

public class FLSearchEditText extends AppCompatEditText implements ImageFetcher, View.OnTouchListener {
    /**
     * Gap in pixels between the text and the clear icon; onTouch also uses it to widen the
     * vertical hit band.
     */
    private final int clearIconPadding = DimensionUtils.dpToPx(11.0f, getContext());
    private Drawable clearDrawable;
    private Drawable clearDrawableActive;
    /**
     * Read from the showClear attribute; when false, updateClearIcon leaves the end drawable
     * untouched.
     */
    private boolean showClearButton;
    private boolean useDarkIcons;
    private OnKeyboardCloseListener keyboardCloseListener;
    /**
     * Outside touch listener; setOnTouchListener stores it here instead of replacing the view's
     * own listener, and onTouch forwards each event to it.
     */
    private View.OnTouchListener touchListener;

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Loads both icon drawables on the first call, picking dark or light resources from
     * useDarkIcons, and sizes both as squares of the idle icon's intrinsic height. For example, an
     * icon 48 px tall gets bounds 0,0,48,48. Because the drawables are cached, the first call
     * fixes the icon colour. Only the end compound drawable is replaced; start, top and bottom are
     * kept.
     */
    private void setClearIcon(boolean pressed) {
        if (clearDrawable == null) {
            clearDrawable = ResourcesCompat.getDrawable(getResources(), useDarkIcons ? R.drawable.clearIconDark : R.drawable.clearIcon, null);
            int padding = clearDrawable.getIntrinsicHeight();
            clearDrawable.setBounds(0, 0, padding, padding);
            clearDrawableActive = ResourcesCompat.getDrawable(getResources(), useDarkIcons ? R.drawable.clearIconPressedDark : R.drawable.clearIconPressed, null);
            clearDrawableActive.setBounds(0, 0, padding, padding);
        }
        setCompoundDrawablePadding(clearIconPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], pressed ? clearDrawableActive : clearDrawable, drawables[3]);
    }

    /**
     * Order matters: attributes must be read before the first updateClearIcon call, because
     * showClearButton and useDarkIcons decide whether an icon appears and which one.
     */
    private void init(Context context, AttributeSet attrs) {
        DimensionUtils.setupPaint(context, getPaint());
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }
        });
        // Calls super directly, because this class's setOnTouchListener only stores an outside
        // listener and would not attach the view itself.
        super.setOnTouchListener(this);
        // Sets the icon state for any text the base constructor applied from XML before the
        // watcher existed.
        updateClearIcon();
        // When no IME action id is configured, gives the keyboard's action key the search label
        // with action id 3.
        if (getImeActionId() == 0) {
            setImeActionLabel(getResources().getString(R.string.searchActionLabel), 3);
        }
    }

    /**
     * The custom style attribute wins. Otherwise the name falls back to normal or to one derived
     * from the android textStyle attribute. The name is resolved to a typeface through
     * FlipboardManager, except in the layout editor, where that singleton is skipped.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fontStyleAttrs);
        String textStyle = a.getString(R.styleable.fontStyleAttrs_style);
        if (textStyle == null) {
            if (attrs != null) {
                textStyle = "normal";
                final String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (value != null && (value.equals("") || value.equals(""))) {
                    textStyle = "bold";
                }
            } else {
                textStyle = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypefaceByName(textStyle));
        }
        a.recycle();
        // Icon options come from a second styleable; both default to false when absent.
        TypedArray a2 = context.obtainStyledAttributes(attrs, R.styleable.searchEditTextAttrs);
        useDarkIcons = a2.getBoolean(R.styleable.searchEditTextAttrs_darkIcons, false);
        showClearButton = a2.getBoolean(R.styleable.searchEditTextAttrs_showClear, false);
        a2.recycle();
    }

    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * An empty text hides the icon and any other text shows the idle version, which also resets an
     * icon left in the pressed state.
     */
    void updateClearIcon() {
        if (showClearButton) {
            final String currentText = getText().toString();
            if (currentText.equals("")) {
                hideClearIcon();
            } else {
                setClearIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so one press notifies the listener once;
        // the event still goes to super so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyboardCloseListener != null) {
                keyboardCloseListener.onKeyboardClosed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable drawable = getCompoundDrawables()[2];
        // The touch must lie between the icon's left edge and the right padding, inside a band
        // centred vertically and clearIconPadding taller than the icon. E.g. height 120, icon 48
        // and padding 33 give a band from 19 to 100. Sizes come from clearDrawable because both
        // icons share its bounds.
        if (drawable != null && event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) &&
                event.getY() > ((getHeight() - clearDrawable.getIntrinsicHeight() - clearIconPadding) / 2) &&
                event.getY() < ((getHeight() + clearDrawable.getIntrinsicHeight() + clearIconPadding) / 2)) {
            // Down shows the pressed icon. Any other action inside the area, such as move or up,
            // clears the text, and the watcher then hides the icon.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setClearIcon(true);
            } else {
                setText("");
            }
        }
        // The result depends only on the outside listener, so without one the event is not
        // consumed here and the view's own touch handling still runs.
        return touchListener != null && touchListener.onTouch(v, event);
    }

    public void setKeyBoardCloseListener(OnKeyboardCloseListener listener) {
        keyboardCloseListener = listener;
    }

    /**
     * Overridden so outside callers cannot detach the view's own clear-icon listener.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    public interface OnKeyboardCloseListener {
        void onKeyboardClosed();
    }


}
