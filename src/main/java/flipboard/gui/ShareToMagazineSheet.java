/*
 * Bottom sheet content for flipping a feed item into one of the user's magazines. The constructor
 * inflates the layout, fills the mention field and embeds a FlipUIPresenter list; a pick in that
 * list, or a matching MagazineRequest on UserManager.bus, leads to shareToMagazine. That method
 * first uploads the item's image when it is not at an http or https URL. It then either creates
 * the magazine through galleNex, for a dummy magazine, or goes straight to postToMagazine, which
 * builds the usage event and hands off to postMention for the network post. imageUrl and
 * needsUpload are shared state that the upload step rewrites before it retries.
 */
package flipboard.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.GalleNexNavigator;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import com.flipboard.data.models.MentionLink;
import flipboard.service.AdManager2;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.service.UserHolder;
import flipboard.service.UserManager;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.JsonMapper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.R;

import rx.ResultSubscriber;
import rx.ViewDetachTransformer;

import app.feed.ShareHelper;
import app.feed.StringPair;

import app.util.MathUtils;

import io.reactivex.rxjava3.functions.Function;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * displays a Bottom Sheet to select which magazine to share to.
 */
public class ShareToMagazineSheet {
    /**
     * Package-private so that StoragePermissionGate and UploadResultMapper can reach the activity
     * through the sheet.
     */
    final FlipboardActivity activity;
    private final FeedItem feedItem;
    /**
     * Set by either setExpandCallback or setMentionClickListener; it may stay null, so each use
     * checks it first.
     */
    private MentionClickListener mentionClickListener;
    private final View rootView;
    private FLMentionEditText mentionEditText;
    /**
     * Called once the share has been started, or when the user cancels an upload blocked by the
     * storage permission.
     */
    private ShareCompleteListener completionListener;
    /**
     * True while the image still has to be uploaded; cleared when the upload returns, so the retry
     * posts directly.
     */
    private boolean needsUpload;
    /**
     * Starts as the item's source URL and is replaced by the server's URL after an upload.
     */
    private String imageUrl;
    private final Section section;
    /**
     * Holds the constructor's fromWhere argument and is passed on to usage logging.
     */
    private final String sourceUrl;
    private boolean makePublic;
    /**
     * Null when the seven-argument constructor is used.
     */
    private final UsageEvent.Filter usageFilter;

    public interface ShareCompleteListener {
        void onShared();
    }

    public interface MentionClickListener {
        void onMentionClick();
    }

    /**
     * Convenience form that passes a null usage filter.
     */
    public ShareToMagazineSheet(FlipboardActivity flipboardActivity, final Section section, final FeedItem feedItem, String mentionText, String sourceProvider, ShareCompleteListener completionListener, boolean makePublic) {
        this(flipboardActivity, section, feedItem, mentionText, sourceProvider, completionListener, makePublic, null);
    }

    public ShareToMagazineSheet(final FlipboardActivity flipboardActivity, final Section section, final FeedItem feedItem, String mentionText, String fromWhere, ShareCompleteListener completionListener, boolean makePublic, UsageEvent.Filter usageFilter) {
        LayoutInflater layoutInflater = LayoutInflater.from(flipboardActivity);
        // Inflated against the activity's bottom sheet for its layout params but not attached;
        // callers fetch it through getView.
        rootView = layoutInflater.inflate(R.layout.share_bottom_sheet, flipboardActivity.bottomSheet, false);
        LinearLayout magazineListLayout = (LinearLayout) rootView.findViewById(R.id.mention_composer_bottomsheet_magazines);

        mentionEditText = (FLMentionEditText) rootView.findViewById(R.id.mention_composer_bottomsheet_mention_edit_text);

        this.activity = flipboardActivity;
        this.section = section;
        this.feedItem = feedItem;
        this.sourceUrl = fromWhere;
        this.makePublic = makePublic;
        this.usageFilter = usageFilter;

        mentionEditText.initialize(activity, "flipboard", null);
        mentionEditText.setText(mentionText);

        this.completionListener = completionListener;

        imageUrl = feedItem.getSourceURL();
        // Only image items whose URL is not http or https get uploaded, so a local file path gives
        // true while an https link gives false.
        needsUpload = feedItem.isImage() && !URLUtil.isNetworkUrl(imageUrl);
        String currentSectionRemoteId = section != null ? section.getRemoteId() : null;
        // Choosing a magazine in the presenter's list starts the share.
        FlipUIPresenter flipUIPresenter = new FlipUIPresenter(flipboardActivity, currentSectionRemoteId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                shareToMagazine(magazine);
                return null;
            }
        });

        magazineListLayout.addView(flipUIPresenter.getContentView());

        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mentionClickListener != null) {
                    mentionClickListener.onMentionClick();
                }
            }
        });

        // Focus, as well as a tap, notifies the listener, so reaching the field by keyboard also
        // triggers it.
        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mentionClickListener != null && hasFocus) {
                    mentionClickListener.onMentionClick();
                }
            }
        });

        // Bound to the root view's detach, so the subscription ends with the sheet. A
        // MagazineRequest shares to the current user's magazine with the same remote id; an id
        // with no match does nothing.
        UserManager.bus
                .compose(ViewDetachTransformer.bindToView(rootView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber<UserHolder>() {
                    @Override
                    public void onResult(UserHolder userHolder) {
                        super.onResult(userHolder);
                        if (userHolder instanceof MagazineRequest) {
                            String magazineRemoteId = ((MagazineRequest) userHolder).getMagazineRemoteId();
                            for (Magazine magazine : FlipboardManager.getInstance().getCurrentUser().allMagazines()) {
                                // Stops at the first match, so one request shares at most once.
                                if (magazine.remoteid.equals(magazineRemoteId)) {
                                    shareToMagazine(magazine);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Posts the text, image URL and mentions to the magazine's single target, with the request
     * running on an IO thread. Inside map, a response with success false becomes an exception, so
     * it reaches onError like a network failure and skips the side effects. Static, so everything
     * it needs is passed in.
     */
    private static void postMention(final String text, final Magazine magazine, String imageUrl, String sectionRemoteId, List<MentionLink> mentions, final UsageEvent usageEvent, final FeedItem feedItem) {
        FlipboardManager.getInstance().getFlapClient().getClient().composePost(text, magazine.service, imageUrl, sectionRemoteId, Collections.singletonList(magazine.magazineTarget), mentions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> result) {
                        if (result.success) {
                            // These side effects run before the switch back to the main thread:
                            // the magazine's section is refreshed only if the user has it, the
                            // local flip count goes up and the usage event is submitted as
                            // successful.
                            final Section section = FlipboardManager.getInstance().getCurrentUser().findSection(magazine.remoteid);
                            if (section != null) {
                                FeedUpdater.updateSection(section, false, false);
                            }
                            FlipboardManager.getInstance().getCurrentUser().updateLocalFlipCount(true);
                            usageEvent.submit(true);
                            return result;
                        }
                        throw new RuntimeException("Flap returned false");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber<FlapObjectResult<String>>() {
                    @Override
                    public void onResult(FlapObjectResult<String> result) {
                        // A flip is reported only for an item that carries an ad with metric
                        // values.
                        Ad flintAd = feedItem.getFlintAd();
                        if (flintAd != null) {
                            AdMetricValues adMetricValues = flintAd.getMetricValues();
                            if (adMetricValues != null) {
                                AdManager2.logAdMetricDefault(adMetricValues.getFlip(), flintAd, true, false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        final Context context = FlipboardManager.getInstance().getContext();
                        String errorMessage;
                        // Offline gives the post-failed message, otherwise the did-not-respond
                        // message; the manager's context is used, as this static method has no
                        // activity.
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            errorMessage = context.getString(R.string.msg_flipboard_service_post_failed);
                        } else {
                            errorMessage = context.getString(R.string.flipboard_service_did_not_respond);
                        }
                        new DialogHelper(context).showErrorMessage(errorMessage);
                    }
                });
    }


    /**
     * Creates the magazine on the server from the dummy magazine's title, visibility and link,
     * then posts the item to the magazine that the server returns. Both callbacks switch to the UI
     * thread through runOnUiThread before they show messages or post.
     */
    private void galleNex(final Magazine magazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        final FlapClient.ResultCallback<Map<String, Object>> callback = new FlapClient.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // A response without a magazine map, or one that does not map to a Magazine, ends
                // here: nothing is posted and no error is shown.
                final Map<String, Object> magazineResult = MathUtils.getMap(result, "magazine");
                if (magazineResult == null) {
                    // Problem with server response.
                    return;
                }
                // Builds a Magazine by sending the map through JSON and back. This local shadows
                // the parameter, so the post goes to the magazine the server created, not to the
                // dummy.
                final Magazine magazine = JsonMapper.fromJson(JsonMapper.toJson(magazineResult), Magazine.class);
                if (magazine == null) {
                    // Problem with server response.
                    return;
                }

                ShareHelper.logMagazineUsage(magazine, sourceUrl);

                // The new magazine is added to the current user before the post.
                flipboardManager.getCurrentUser().addMagazine(magazine);
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postToMagazine(magazine, makePublic);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage;
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            errorMessage = activity.getString(R.string.msg_flipboard_service_post_failed);
                        } else {
                            errorMessage = activity.getString(R.string.flipboard_service_did_not_respond);
                        }
                        activity.getToolbarHelper().showErrorMessage(errorMessage);
                    }
                });
            }
        };

        // The link map is sent as its toString form, or as null when it is absent.
        Map linkObject = magazine.link;
        String linkUrl = linkObject != null ? linkObject.toString() : null;
        flipboardManager.getFlapClient().galleNex(flipboardManager.getCurrentUser(),
                magazine.title, null, magazine.magazineVisibility, null, linkUrl, callback);
    }

    /**
     * Chains the permission request, URL reservation and upload. A denied permission makes
     * StoragePermissionGate throw a SecurityException, which shareToMagazine turns into a settings
     * dialog. A granted one reserves a URL and reads the file at mediaUrl, and the resulting pair
     * is uploaded.
     */
    private Observable<FlapObjectResult<String>> uploadLocalImage(String mediaUrl) {
        return activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE")
                .flatMap(new StoragePermissionGate(this, mediaUrl))
                .flatMap(new Function<StringPair, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(StringPair stringPair) {
                        return FlipboardManager.getInstance().getFlapClient().uploadImage(stringPair);
                    }
                });
    }

    /**
     * Uses the mention field's stripped text and its mention links; the usage event records
     * whether any text was typed and how many mentions there are, so an empty field gives false
     * and 0. The success message shows as soon as postMention is called, not when the server
     * answers; a failed post shows its own error dialog later.
     */
    void postToMagazine(Magazine magazine, boolean makePublic) {
        List<MentionLink> mentions = mentionEditText.getMentions();
        String mentionText = mentionEditText.getStrippedText();
        String currentSectionRemoteId = section == null ? null : section.getRemoteId();

        UsageEvent usageEvent = GalleNexNavigator.INSTANCE
                .buildFlipUsageEventFromModel(magazine, makePublic, section, feedItem, sourceUrl, usageFilter, mentionText.length() > 0, mentions.size());
        postMention(mentionText, magazine, imageUrl, currentSectionRemoteId, mentions, usageEvent, feedItem);
        String flippedMagazineFormat = activity.getString(R.string.flipped_magazine_format);
        DialogHelper.showSuccess(activity, String.format(flippedMagazineFormat, magazine.title));
    }

    /**
     * Runs in two passes when an upload is needed: the first uploads, and on success calls itself
     * again with needsUpload false so that the second pass does the share. The upload ends if the
     * root view detaches, and it runs with the activity's progress UI.
     */
    void shareToMagazine(final Magazine magazine) {
        if (needsUpload) {
            uploadLocalImage(imageUrl)
                    .compose(ViewDetachTransformer.bindToView(rootView))
                    .compose(activity.createProgressBuilder().<FlapObjectResult<String>>progressTransformer())
                    .subscribe(new ResultSubscriber<FlapObjectResult<String>>() {

                        @Override
                        public void onResult(FlapObjectResult<String> result) {
                            // Storing the uploaded URL and clearing the flag before recursing
                            // keeps the second pass from uploading again.
                            imageUrl = result.result;
                            needsUpload = false;
                            shareToMagazine(magazine);
                        }

                        // Cancelling dismisses the dialog and still calls the completion listener.
                        private void onCancelUpload(DialogInterface d, int which) {
                            d.dismiss();
                            completionListener.onShared();
                        }

                        private void onOpenSettings(DialogInterface d, int which) {
                            d.dismiss();
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
                            i.setData(packageUri);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The settings screen opens only if some activity resolves the intent.
                            PackageManager packageManager = activity.getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                            if (!list.isEmpty()) {
                                activity.startActivity(i);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A SecurityException here comes from a denied storage permission.
                            if (e instanceof SecurityException) {
                                new MaterialAlertDialogBuilder(activity)
                                        .setTitle(R.string.share_permissions_and_upload_title)
                                        .setMessage(R.string.share_permissions_and_upload_message)
                                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> onCancelUpload(dialogInterface, i))
                                        .setPositiveButton(R.string.pref_title_notification_settings, (dialogInterface, i) -> onOpenSettings(dialogInterface, i))
                                        .show();
                            } else {
                                DialogHelper.showError(activity,
                                        activity.getResources().getString(R.string.flipboard_service_did_not_respond));
                            }
                        }
                    });
        } else {
            // A dummy magazine is first created through galleNex, which posts once the server
            // returns the new magazine.
            if (magazine.isDummyMagazine) {
                galleNex(magazine);
            } else {
                postToMagazine(magazine, makePublic);
            }

            // Completion is posted right after the work starts, so it fires before the post or the
            // magazine creation finishes and does not depend on their success.
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completionListener.onShared();
                }
            });
        }
    }

    /** The sheet's view (as getRootView). */
    public View getView() {
        return rootView;
    }

    /** Called when the mention field is tapped or focused, so the sheet can be expanded for typing. */
    public void setExpandCallback(MentionClickListener listener) {
        this.mentionClickListener = listener;
    }

    /**
     * Returns the same view as getView.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Writes the same field as setExpandCallback, so the later call replaces the earlier listener.
     */
    public void setMentionClickListener(MentionClickListener onMentionClick) {
        this.mentionClickListener = onMentionClick;
    }
}
