/*
 * onCreateDialog lets the parent build the AlertDialog first, then makes the text field from the
 * stored settings and sets it, in a padded FrameLayout, as the dialog's view. An OnShowListener
 * does the button work, because AlertDialog makes its buttons only when it is shown. Setters
 * called after creation no longer reach the field.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FLEditText;
import text.TextMatcher;

/**
 * An alert dialog with one text field. The field is set up from the values given before it is
 * shown (input type, length, lines, text, hint) and checked by the validators. The positive button
 * does not close the dialog by itself: its callback decides (for example only once the text is
 * valid).
 */
public class DialogConfig extends AlertDialogFragment {

    /** The text field; valid when every validator accepts its text. */
    public static class InputField extends FLEditText {
        public InputField(Context context) {
            // Passes a null AttributeSet, so the field takes no XML attributes.
            super(context, null);
        }

        public boolean isValid() {
            return validate();
        }
    }

    private final List<TextMatcher> validators = new ArrayList<>();
    /**
     * Zero means unset: inputType 0 leaves plain text, and 0 for the length or line counts sets no
     * limit.
     */
    private int inputType = 0;
    private int maxLength = 0;
    private int minLines = 0;
    private int maxLines = 0;
    private boolean singleLine = false;
    private boolean fillWidth = true;
    private CharSequence text;
    private CharSequence hint;
    private InputField editText;

    public void setInputType(int inputType) { this.inputType = inputType; }

    public void setInputFlags(int inputFlags) { setInputType(inputFlags); }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setMaxInputLength(int maxLength) { setMaxLength(maxLength); }

    public void setMinLines(int minLines) { this.minLines = minLines; }

    public void setMaxLines(int maxLines) { this.maxLines = maxLines; }

    public void setSingleLine(boolean singleLine) { this.singleLine = singleLine; }

    public void setEditViewFillWidth(boolean fillWidth) { this.fillWidth = fillWidth; }

    public void setText(CharSequence text) { this.text = text; }

    public void setInputHint(CharSequence hint) { this.hint = hint; }

    /** The checks the text must pass; read when the field is made. */
    public List<TextMatcher> getValidators() { return validators; }

    /**
     * Returns the same list as getValidators; these are TextMatchers, not Android InputFilters,
     * and the length limit comes from maxLength instead.
     */
    public List<TextMatcher> getFilters() { return validators; }

    /** The text field, null until the dialog is created. */
    public InputField getEditText() { return editText; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        editText = new InputField(requireActivity());
        // TYPE_CLASS_TEXT is always ORed in, so callers pass only variation or flag bits;
        // TYPE_TEXT_FLAG_CAP_SENTENCES, for example, gives a text field with sentence capitals.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        if (singleLine) {
            editText.setSingleLine(true);
        }
        if (minLines > 0) {
            editText.setMinLines(minLines);
        }
        if (maxLines > 0) {
            editText.setMaxLines(maxLines);
        }
        if (maxLength > 0) {
            // setFilters replaces any filters already on the field, so the length limit is its
            // only InputFilter.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        editText.setHint(hint);
        editText.setText(text);
        // Puts the cursor after the prefilled text so that typing appends to it.
        if (text != null) {
            editText.setSelection(editText.length());
        }
        for (TextMatcher validator : validators) {
            editText.addMatcher(validator);
        }
        // This is 20 dp in pixels: at density 2.0 it gives 40 px on the sides, 20 px on top and no
        // bottom padding.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(requireActivity());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText, new FrameLayout.LayoutParams(
                fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(container);
        // The buttons exist only once the dialog is shown, so the positive listener is replaced
        // here and not earlier in onCreateDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // The callbacks are read at show time and kept by the listener, so setCallbacks
                // must run before the dialog shows for the positive button and onShow to reach
                // them.
                final DialogCallbacks callbacks = getDialogCallbacks();
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // getButton gives null when no positive text was set, because the parent adds that
                // button only when it has text.
                if (positive != null) {
                    // Replaces the closing click: the callback dismisses the dialog when it is done.
                    positive.setOnClickListener(v -> {
                        if (callbacks != null) {
                            callbacks.onPositiveClick(DialogConfig.this);
                        }
                    });
                }
                if (callbacks != null) {
                    callbacks.onShow(DialogConfig.this);
                }
            }
        });
        return dialog;
    }
}
