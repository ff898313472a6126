/*
 * An AppCompatButton subclass that adds no behaviour of its own; its three constructors forward to
 * the matching superclass ones, so it can be built in code or inflated.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The app's button, in the app's text style as FLTextView sets it up. */
public class FLButton extends AppCompatButton {

    public FLButton(Context context) {
        super(context);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
