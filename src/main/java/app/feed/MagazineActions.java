/*
 * Thin wrappers over the FlapClient for magazine operations, each using the FlipboardManager
 * singleton to get the current user, plus a helper that downscales an image file. Results of the
 * network calls reach the caller through FlapClient.ResultCallback, except in deleteMagazine,
 * which handles both outcomes itself.
 */
package app.feed;

import android.app.Activity;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.MagazineSectionActions;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserFetchRequest;
import flipboard.service.UserManager;

import java.io.IOException;
import java.util.Map;

public class MagazineActions {
	public static final Logger log = FlipboardActivity.LOG;

	public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
		final FlipboardManager flipboardManager = FlipboardManager.getInstance();
		flipboardManager.getFlapClient().destroyMagazine(flipboardManager.getCurrentUser(), magazineTarget,
				new FlapClient.ResultCallback<Map<String, Object>>() {
					@Override
					public void onSuccess(Map<String, Object> data) {
						// On success the magazine is removed from the local user first, then a
						// UserFetchRequest is posted so listeners reload the user with the change
						// in place.
						log.debug("magazine deleted %s", data);

						flipboardManager.getCurrentUser().removeMagazine(magazineTarget);
						UserManager.bus.post(new UserFetchRequest(FlipboardManager.getInstance().getCurrentUser()));
					}

					@Override
					public void onError(String message) {
						// The error dialog needs the UI thread, so it is posted through
						// runOnUiThread rather than shown from the callback's thread.
						flipboardManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MagazineSectionActions.showGenericError(activity);
							}
						});
						log.debug("deleting magazine failed %s", message);
					}
				});
	}

	public static void addItemToMagazine(Section section, FeedItem itemToAdd, FlapClient.ResultCallback<Map<String, Object>> callback) {
		FlipboardManager flipboardManager = FlipboardManager.getInstance();
		// Reads the magazine target from the section's metadata; the item is then sent to
		// promoteCover for that target.
		String magazineTarget = section.getMeta().getMagazineTarget();

		flipboardManager.getFlapClient().promoteCover(flipboardManager.getCurrentUser(), magazineTarget, itemToAdd, callback);
	}

	public static void removeItemFromMagazine(Section section, FeedItem itemToRemove, FlapClient.ResultCallback<Map<String,
			Object>> callback) {
		FlipboardManager flipboardManager = FlipboardManager.getInstance();

		String magazineTarget = ShareHelper.getMagazineTarget3(section, itemToRemove);

		// Removal needs a resolved target and either ownership of the section or authorship of the
		// item; otherwise it logs and returns without calling callback, so the caller gets neither
		// success nor error.
		if (magazineTarget == null || (!section.isOwnedBy(flipboardManager.getCurrentUser()) && !itemToRemove.isAuthor(flipboardManager.getCurrentUser()))) {
			Logger.MAIN.error("can't remove item %s from magazine %s", itemToRemove.getTitle(), magazineTarget);
			return;
		}

		flipboardManager.getFlapClient().removeItemFromMagazine(flipboardManager.getCurrentUser(), magazineTarget, itemToRemove, callback);
	}

	public static void followMagazine(Magazine magazine, FlapClient.ResultCallback<Map<String, Object>> callback) {
		FlipboardManager flipboardManager = FlipboardManager.getInstance();
		// Uses the same promoteCover call as addItemToMagazine but with a null item, so only the
		// magazine target is sent.
		flipboardManager.getFlapClient().promoteCover(flipboardManager.getCurrentUser(), magazine.magazineTarget, null, callback);
	}

	public static String loadContent(Activity activity, String path) {
		FlipboardManager flipboardManager = FlipboardManager.getInstance();
		// high-memory devices get a larger downscale limit
		int maxDownscaledResolution = (flipboardManager.getMemoryConfig().isHighMemory())
				? 2097152 : 589824;
		String content = null;
		try {
			content = ShareHelper.downscaleImage(activity, path,
					maxDownscaledResolution);

		} catch (IOException e) {
			// An IOException is logged and the method returns null, so callers must handle a null
			// result.
			Logger.MAIN.warnThrowable(e);
		}
		return content;
	}
}
