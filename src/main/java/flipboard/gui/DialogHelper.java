/*
 * Builds a Toast whose content is an inflated icon-plus-text layout, and offers static helpers
 * that post messages to the UI thread. showError, showNotice and showSuccess hand the message to
 * the activity's toolbar helper, showAlert and showMessage forward to them, and showToast builds
 * and shows a fresh instance. Instance methods set the icon and text through setIcon and the
 * overridden setText, then call show, which also makes the container visible again after hide. A
 * null activity or context makes each static helper do nothing.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DimensionUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;

import app.R;

public class DialogHelper extends Toast {

    private final ViewGroup container;
    private final ImageView iconView;
    private final TextView messageView;

    public DialogHelper(Context context) {
        // Resolves to the String constructor, so the toast starts with no icon and no text.
        this(context, null);
    }

    /**
     * Creates and sets up the Toast for use within our activities.
     *
     * @param context The context of the calling object.
     * @param iconResId The icon to show, or 0 for none.
     * @param message The message you'd like to show the user.
     */
    private DialogHelper(Context context, int iconResId, String message) {
        super(context);

        // The layout is inflated into a FrameLayout so hide and show can toggle all content
        // through one view.
        container = new FrameLayout(context);
        View.inflate(context, R.layout.toast_view, container);
        setView(container);

        iconView = (ImageView) container.findViewById(R.id.toast_icon);
        messageView = (TextView) container.findViewById(R.id.toast_text);

        // findViewById gives null when the layout lacks an id, which is why setIcon and setText
        // check their views.
        setIcon(iconResId);
        setText(message);

        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    public DialogHelper(Context context, String message) {
        this(context, 0, message);
    }

    private void setIcon(int resId) {
        if (iconView != null) {
            // 0 means no icon: the view is set GONE so it takes no space beside the text.
            if (resId != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(resId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public static void showError(final FlipboardActivity activity, final String message) {
        if(activity != null) {
            // Posting through runOnUiThread lets callers on any thread use these helpers; the
            // toolbar helper is read when the runnable runs, not when it is posted.
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToolbarHelper().showErrorMessage(message);
                }
            });
        }
    }

    public static void showNotice(final FlipboardActivity activity, final String message) {
        if(activity != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToolbarHelper().showWithIcon(0, message);
                }
            });
        }
    }

    public static void showSuccess(final FlipboardActivity activity, final String message) {
        if(activity != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToolbarHelper().showSuccessMessage(message);
                }
            });
        }
    }

    /** An error the user must see (a page or link that failed), shown as showError shows it. */
    public static void showAlert(final FlipboardActivity activity, final String message) {
        showError(activity, message);
    }

    /** A notice without an icon, through the activity's toolbar helper, as showNotice. */
    public static void showMessage(final FlipboardActivity activity, final String message) {
        showNotice(activity, message);
    }

    /** The message in this toast, on the UI thread. */
    public static void showToast(final Context context, final String message) {
        if (context != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call creates a new toast, so repeated calls show separate toasts rather
                    // than updating one.
                    new DialogHelper(context, message).show();
                }
            });
        }
    }

    public void hide() {
        // Hides and clears the content only; a toast already on screen is not cancelled, and the
        // next show makes the container visible again.
        container.setVisibility(View.GONE);
        setIcon(0);
        setText(null);
    }

    public void showWithIcon(int resId, String message) {
        setIcon(resId);
        setText(message);
        show();
    }

    public void showErrorMessage(String message) {
        showWithIcon(R.drawable.toast_error_icon, message);
    }

    public void showSuccessMessage(String message) {
        showWithIcon(R.drawable.toast_success_icon, message);
    }

    public void showSuccess(String message) {
        showSuccessMessage(message);
    }

    public void showError(String message) {
        showErrorMessage(message);
    }

    public void showMessage(String message) {
        showWithIcon(0, message);
    }

    public void notification(String message) {
        showMessage(message);
    }

    /**
     * Toast's own setText works only on toasts made by makeText and throws for a custom view, so
     * both overloads write into messageView instead.
     */
    @Override
    public void setText(int resId) {
        if (messageView != null) {
            DimensionUtils.setTextFromResource(messageView, resId);
        }
    }

    @Override
    public void setText(CharSequence s) {
        if (messageView != null) {
            DimensionUtils.setTextValue(messageView, s);
        }
    }

    @Override
    public void show() {
        super.show();
        // Visibility is restored after super.show so content hidden by hide reappears when the
        // toast is reused.
        container.setVisibility(View.VISIBLE);
    }
}
