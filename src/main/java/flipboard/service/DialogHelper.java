/*
 * Shows and dismisses dialog fragments on a FlipboardActivity, finding each dialog by its fragment
 * tag. Every show method, and dismissDialogAsync, posts its work to the UI thread through
 * FlipboardManager and does nothing unless the activity is resumed when that work runs. The
 * "authenticating" and "loading" tags let a repeat request be skipped while that dialog exists. An
 * error request replaces any dialog already tagged "error". dismissDialog has no thread handling
 * of its own, so it is called from code already on the UI thread.
 */
package flipboard.service;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

import app.R;

import dialogs.AlertDialogFragment;
import sheet.ConsentSheet;
import dialogs.DialogCallbacks;
import dialogs.ProgressDialogFragment;

/** Show/hide Dialogs on Activities. */
public class DialogHelper {

    /** Synchronously dismiss a Dialog with the given tag if it exists. */
    static void dismissDialog(FlipboardActivity activity, String tag) {
        // findFragmentByTag returns null when nothing carries the tag. The cast assumes any
        // fragment under the tag is a DialogFragment.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Dismiss a Dialog with the given tag on the main thread if it exists. */
    public static void dismissDialogAsync(FlipboardActivity activity, String tag) {
        if (activity == null) {
            return;
        }
        FlipboardManager.getInstance().runOnUiThread(() -> {
            // The resumed check sits inside the posted task because the activity may pause between
            // posting and running. A fragment transaction committed after the state is saved
            // raises IllegalStateException.
            if (activity.isResumed()) {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    private static boolean hasDialog(FlipboardActivity activity, String tag) {
        // A null or non-resumed activity counts as having no dialog. In that case the posted show
        // task repeats the resumed check before acting.
        return activity != null && activity.isResumed() && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** Show a progress dialog tagged "authenticating" unless one is already shown. */
    public static void showAuthenticatingDialog(FlipboardActivity activity) {
        // hasDialog runs on the calling thread, before anything is posted.
        if (activity == null || hasDialog(activity, "authenticating")) {
            return;
        }
        FlipboardManager.getInstance().runOnUiThread(() -> {
            if (activity.isResumed()) {
                ProgressDialogFragment dialog = new ProgressDialogFragment();
                dialog.setMessage(R.string.AUTHENTICATING);
                dialog.show(activity.getSupportFragmentManager(), "authenticating");
            }
        });
    }

    /** Show an error dialog with the given title and message, posted to the main thread. */
    public static void showErrorDialog(FlipboardActivity activity, String title, String message, boolean finishActivity) {
        if (activity == null) {
            return;
        }
        FlipboardManager.getInstance().runOnUiThread(() -> {
            if (activity.isResumed()) {
                // Already on the UI thread, so the synchronous dismiss is used. It removes a
                // previous error dialog so that only one is shown.
                dismissDialog(activity, "error");
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(R.string.OK);
                dialog.setCallbacks(new DialogCallbacks() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        // Finishes the activity the dialog is attached to at dismissal. If the
                        // dialog is detached, nothing is finished.
                        super.onDismiss(dialog);
                        if (finishActivity) {
                            Activity activity = dialog.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "error");
            }
        });
    }

    /** Show a non-cancelable progress dialog tagged "loading" unless one is already shown. */
    public static void showLoadingDialog(FlipboardActivity activity) {
        if (activity == null || hasDialog(activity, "loading")) {
            return;
        }
        FlipboardManager.getInstance().runOnUiThread(() -> {
            // Built before the resumed check, so if the activity is not resumed this fragment is
            // just discarded.
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            if (activity.isResumed()) {
                // Back presses and outside touches cannot close it. Only a dismiss with the
                // "loading" tag does.
                dialog.setCancelable(false);
                dialog.setMessage(R.string.LOADING);
                dialog.show(activity.getSupportFragmentManager(), "loading");
            }
        });
    }
}
