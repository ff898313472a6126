/*
 * Adds nothing to FLTextView: both constructors pass straight through, and the two-argument one is
 * the one layout inflation calls.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/** The text view that the settings and explorer list layouts name; it is the app's FLTextView. */
public class FLTextView2 extends FLTextView {

    public FLTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FLTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
