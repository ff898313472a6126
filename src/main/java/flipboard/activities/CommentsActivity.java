/*
 * Shows a feed item's comment thread and posts new comments or replies for the current user.
 * onCreate resolves the section and item from the launch extras, finishing if either cannot be
 * found, then picks the service config and wires up the composer. On phones it shows the thread in
 * a bottom sheet, and hiding that sheet finishes the activity. postComment first makes sure an
 * account exists for the config's service, then sends the reply on an IO thread and handles the
 * success, re-login, toxic-warning and unconfirmed-email outcomes on the main thread. A draft
 * survives recreation through CommentsView's static comment cache, which onSaveInstanceState
 * writes and onResume reads back.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comments.CommentInputHandler;
import app.comments.ReplyTarget;

import app.groupjoin.GroupJoinPrompt;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.ItemFromServer;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.AdManager2;
import flipboard.service.AppPromptManager;
import flipboard.service.FlipboardSettings;
import flipboard.service.DialogHelper;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserManager;
import flipboard.toolbox.usage.UsageEvent;

import tracking.UsageTracker;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import app.R;

import rx.ResultSubscriber;
import rx.ViewDetachTransformer;

import app.util.DimensionUtils;
import app.util.MathUtils;

import app.feed.AdLauncher;
import app.feed.ContributorUtils;
import app.feed.SignInFlow;
import app.feed.SocialHelper;
import app.feed.UserCommsManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.jakewharton.rxbinding4.widget.RxTextView;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Shows the comments on a feed item and lets the user post a comment.
 */
public final class CommentsActivity extends FlipboardActivity {

    FloatingActionButton sendButton;
    @SuppressWarnings("WeakerAccess")
    View replyContainer;
    @SuppressWarnings("WeakerAccess")
    FLMentionEditText editText;

    /**
     * Its id selects the account used to post; it is replaced in place when the login prompt
     * reports success.
     */
    ConfigService config;
    Section section;
    FeedItem item;
    /**
     * Supplies the reply permission, the service for mentions and the default share text.
     */
    FeedItem primaryItem;
    @SuppressWarnings("WeakerAccess")
    CommentsView commentsView;
    @SuppressWarnings("WeakerAccess")
    int minHeight;

    /**
     * Comes from the launch extra and is added to both the view event and the comment event when
     * non-null.
     */
    private UsageEvent.Filter filterType = null;
    /**
     * Created in onCreate after the item is resolved; postComment reads the reply mode, target
     * comment and target item from it.
     */
    private CommentInputHandler commentSender;

    /**
     * Evaluated once, when the activity object is constructed before onCreate, so a later change
     * to the user's flag does not reach this screen.
     */
    private final boolean isReadOnly = FlipboardManager.getInstance().getCurrentUser().getReadFlag();

    /**
     * Creates an Intent to launch this Activity.
     * @param context Application or application context
     * @param section Section this comment belongs to
     * @param item Item to comment on
     * @param fromUser Where the user navigated from, used for usage tracking
     * @param isModal Whether to focus the input and show the keyboard
     * @param filterType Filter used to view this comments
     * @return the intent for this Activity
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String fromUser, boolean isModal, UsageEvent.Filter filterType) {
        // Stores the item with FeedItemCache for this section before launch; the extras below use
        // the same keys onCreate reads. The "from_user" and "show_preview" extras are not set
        // here, so they fall back to null and false.
        FeedItemCache.putForSection(section, item);
        Intent commentActivity = new Intent(context, CommentsActivity.class);
        commentActivity.putExtra("sid", section.getRemoteId());
        commentActivity.putExtra("item_id_string", item.getIdString());
        commentActivity.putExtra("flipboard_nav_from", fromUser);
        commentActivity.putExtra("flipboard_filter", filterType);
        commentActivity.putExtra("show_keyboard", isModal);
        return commentActivity;
    }

    /**
     * Hides the keyboard and empties the composer. When default share text is enabled, it
     * pre-fills primaryItem's contributor names and puts the cursor at the end. It runs at startup
     * for replyable items and after each successful post.
     */
    private void resetComposer() {
        DimensionUtils.hideKeyboard(this);
        editText.clearMentions();
        Editable text = editText.getText();
        if (text != null) {
            text.clear();
        }
        if (FlipboardSettings.getConfig().getDefaultShareTextEnabled()) {
            String shareText = ContributorUtils.getContributorNames(primaryItem);
            editText.setText(shareText);
            editText.setSelection(shareText.length());
        }
    }

    /**
     * confirmedTopic goes straight to postReply; the toxic-warning paths call back with true to
     * resend the same text. Without an account for config.id nothing is sent, and the login flow
     * runs first.
     */
    public void postComment(boolean confirmedTopic) {
        Account account = flipboardManager.getCurrentUser().findAccountByService(config.id);
        if (account == null) {
            // With a pending sign-in for the flipboard service, the full login flow runs, and the
            // comment is retried with confirmedTopic false only if sign-up or login completed.
            if ("flipboard".equals(config.id) && SignInFlow.hasPendingSignIn()) {
                AccountLoginActivity.startLogin(
                        this,
                        "social_card_view",
                        null,
                        false,
                        false,
                        false,
                        false,
                        true,
                        2421,
                        loginResult -> {
                            if (loginResult.isSignUpOrLoginCompleted()) {
                                postComment(false);
                            }
                            return Unit.INSTANCE;
                        }
                );
            } else {
                // On success only config is swapped in, so the user has to press send again.
                SocialHelper.showLoginPrompt(this, config, (success, updatedConfig) -> {
                    if (success) {
                        config = updatedConfig;
                    }
                    return Unit.INSTANCE;
                });
            }
        } else {
            // Mentions and text are read once and captured by the callbacks, so the 1108 paths
            // restore and resend exactly what was sent.
            final List mentions = editText.getMentions();
            final String message = editText.getStrippedText();

            // The target defaults to the card's primary item unless the input handler holds a
            // specific item.
            ItemFromServer itemFromServer = commentSender.getFeedItem();
            if (itemFromServer == null) {
                itemFromServer = primaryItem;
            }

            final Commentary comment = commentSender.getComment();
            String replyTo = null;
            // Replies attach to the top comment of the thread: a comment with parentCommentId "c1"
            // and id "c2" gives replyTo "c1", and a top-level comment "c1" gives "c1". Any other
            // reply mode leaves replyTo null.
            if (commentSender.getReplyMode() == ReplyTarget.REPLY_TO_COMMENT && comment != null) {
                replyTo = comment.parentCommentId != null ? comment.parentCommentId : comment.id;
            }

            // The request runs on the IO scheduler, and both callbacks run on the main thread
            // because they touch views.
            FlipboardManager.getInstance().getFlapClient().getClient().postReply(
                    itemFromServer.getSocialActivityId(),
                    String.valueOf(message),
                    mentions,
                    replyTo,
                    confirmedTopic
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultSubscriber<FlapObjectResult<Map<String, Object>>>() {
                @Override
                public void onResult(FlapObjectResult<Map<String, Object>> result) {
                    if (result.success) {

                        // Logs the comment with the mention count in tap_count and, for section
                        // items, the section's remote id as the method.
                        final UsageEvent usageEvent = UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService(), -1);
                        if (item.isSection() && item.getSection() != null) {
                            usageEvent.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        usageEvent.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                        if (filterType != null) {
                            usageEvent.set(UsageEvent.CommonEventData.filter, filterType);
                        }
                        usageEvent.submit(true);

                        // Items carrying ad metrics also log their comment metric.
                        AdMetricValues metricValues = item.getAdMetricValues();
                        if (metricValues != null) {
                            AdManager2.logAdMetricDefault(metricValues.getComment(), item.getFlintAd(), true, false);
                        }

                        // Reloads the thread so the new comment shows, then clears the composer.
                        commentsView.refreshCommentary(true, getIntent().getStringExtra("from_user"));
                        resetComposer();
                    } else {
                        // A non-null result map is checked first, so an error code is only looked
                        // at when the map is null. A map whose action is "relogin" opens the
                        // service login screen, and any other map is ignored.
                        if (result.result != null) {
                            final Object action = result.result.get("action");
                            if ("relogin".equals(action)) {
                                final Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", config.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            }
                        } else if (result.errorcode == 1108) {
                            // For error code 1108, the sent text is put back in the composer, then
                            // a toxic-warning dialog is shown either locally or through
                            // UserCommsManager, depending on the config flag.
                            editText.setText(message);
                            if (FlipboardSettings.getConfig().getDisableUserCommsApi()) {
                                UsageEvent toxicWarning = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                toxicWarning.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                toxicWarning.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);

                                editText.setText(message);
                                // Undo resends the same text with confirmedTopic true. Accept
                                // marks the exit event as accepted and returns the cursor to the
                                // end of the text. The exit event is submitted on dismiss,
                                // whichever way the dialog closes.
                                AlertDialog dialog = new MaterialAlertDialogBuilder(CommentsActivity.this)
                                        .setTitle(R.string.social_comment_toxic_warning_title)
                                        .setMessage(Html.fromHtml(getString(R.string.social_comment_toxic_warning_message, FlipboardSettings.getConfig().getCommunityGuidelinesURLString())))
                                        .setNegativeButton(R.string.social_comment_toxic_warning_undo, (DialogInterface dialog1, int which1) -> retry(dialog1, which1))
                                        .setPositiveButton(R.string.social_comment_toxic_warning_accept, (DialogInterface dialog1, int which1) -> acceptWarning(toxicWarning, message, dialog1, which1))
                                        .setOnDismissListener(dialog1 -> submitEvent(toxicWarning, dialog1)).create();
                                dialog.show();
                                // The message view can only be found after show;
                                // LinkMovementMethod makes the guidelines link in the HTML message
                                // tappable.
                                View message = dialog.findViewById(android.R.id.message);
                                if (message instanceof TextView) {
                                    ((TextView) message).setMovementMethod(LinkMovementMethod.getInstance());

                                }
                                // Sent right after showing, it pairs with the exit event submitted
                                // on dismiss.
                                UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                enterEvent.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                enterEvent.submit();
                            } else {
                                UserCommsManager.INSTANCE.showToxicWarning(CommentsActivity.this, (title, which) -> {
                                    onToxicDialogResult(message, title, which);
                                    return Unit.INSTANCE;
                                });
                            }
                        } else if (result.errorcode == 1109) {
                            // For error code 1109, the email confirmation prompt is shown, and
                            // focus and keyboard are dropped so typing stops behind the dialog.
                            UserService userService = account.getUserService();
                            AppPromptManager.INSTANCE.showConfirmEmailDialog(CommentsActivity.this, section.getRemoteId(), section.getDisplayTitle(), userService.getEmail(), "comment", "social_card");
                            editText.clearFocus();
                            DimensionUtils.hideKeyboard(CommentsActivity.this);
                        }
                    }
                }

                // Maps the UserCommsManager choice: a null button does nothing, positive reopens
                // the editor at the end of the text, and negative resends with confirmedTopic
                // true.
                private Unit onToxicDialogResult(String message, String title, Integer which) {
                    if (which != null) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            editText.setSelection(message.length());
                            DimensionUtils.showKeyboard(CommentsActivity.this, editText, 0);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            postComment(true);
                        }
                    }
                    return Unit.INSTANCE;
                }

                @Override
                public void onError(Throwable throwable) {
                    String message;
                    String title;
                    if (FlipboardManager.getInstance().getNetworkManager().isOnline()) {
                        message = getString(R.string.sidebar_publish_error);
                        title = getString(R.string.generic_error_title);
                    } else {
                        message = getString(R.string.sidebar_publish_error_no_connection);
                        title = getString(R.string.generic_error_title);
                    }
                    DialogHelper.showErrorDialog(CommentsActivity.this, title, message, false);
                }

                private static void submitEvent(UsageEvent toxicWarning, DialogInterface dialog) {
                    toxicWarning.submit();
                }

                private void acceptWarning(UsageEvent toxicWarning, String message, DialogInterface dialog, int which) {
                    toxicWarning.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                    editText.setSelection(message.length());
                    DimensionUtils.showKeyboard(CommentsActivity.this, editText, 0);
                }

                private void retry(DialogInterface dialog1, int which1) {
                    postComment(true);
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return "social_card";
    }

    @Override
    public void finish() {
        // On phones the exit transition is replaced with none right after finishing, so the
        // activity closes without animation.
        super.finish();
        if (FlipboardManager.getInstance().isPhone()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android O on, the window resizes for the keyboard and starts with it hidden; the
        // show_keyboard extra later switches it to visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        setBottomSheetEnabled(false);
        setContentView(R.layout.comments_activity);
        ViewStub stub = findViewById(R.id.comments_activity_as_page_view);
        // Phones inflate the page-view layout here and show the comment list in a bottom sheet
        // further down; other devices inflate the comments view straight into the stub.
        stub.setLayoutResource(FlipboardManager.getInstance().isPhone() ? R.layout.item_comments_page_view_large : R.layout.comments_view);
        stub.inflate();

        if (FlipboardManager.getInstance().isTablet()) {
            setFinishOnTouchOutside(false);
        }
        replyContainer = findViewById(R.id.reply_container);
        editText = findViewById(R.id.comments_edit_text);
        // Read-only users cannot type, and the reply bar is hidden further down.
        editText.setEnabled(!isReadOnly);
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(v -> postComment(false));

        minHeight = getResources().getDimensionPixelSize(R.dimen.comment_reply_min_height);
        setRotationState(false, false);

        Intent intent = getIntent();

        String sid = intent.getStringExtra("sid");
        // An unknown section id gets a new Section added to the current user, so the item lookup
        // below has a section to search.
        if (sid != null) {
            section = flipboardManager.getCurrentUser().findSection(sid);
            if (section == null) {
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getCurrentUser().addSection(section);
            }
        }

        String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            editText.setHint(String.format(getString(R.string.reply_hint_fmt), fromUser));
        }

        // The keyboard's Done action posts like the send button; any other action is reported as
        // unhandled.
        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            final boolean processed = actionId == EditorInfo.IME_ACTION_DONE;
            if (processed) {
                postComment(false);
            }
            return processed;
        });

        String itemIdString = intent.getStringExtra("item_id_string");
        // Without an item id, or when the item cannot be resolved, there is nothing to show, so
        // the activity closes. Both returns come before commentSender and commentsView are
        // created.
        if (itemIdString == null) {
            finish();
            return;
        }

        if (section != null) {
            item = section.findItem(itemIdString);
            item = FeedItemValidator.unwrapActivityItem(item);
        }

        if (item == null || section == null) {
            finish();
            return;
        }

        primaryItem = item.getPrimaryItem();

        // Items with no social context that are not Google Reader items post through the flipboard
        // config; all others use their primary item's service.
        if (!item.hasSocialContext() && !item.isGoogleReaderItem()) {
            config = FlipboardManager.getInstance().getConfigService("flipboard");
        } else {
            config = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
        }

        // The reply bar and send button are hidden when the primary item disallows replies or the
        // user is read-only, and resetComposer runs only when replies are possible.
        if (!primaryItem.getCanReply() || isReadOnly) {
            replyContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            replyContainer.setVisibility(View.VISIBLE);
            resetComposer();
        }
        // It is created after resetComposer and is shared by the mention setup and the comments
        // view; postComment reads the reply target from it.
        commentSender = new CommentInputHandler(editText);
        editText.setupMentions(this, primaryItem.getService(), commentSender);
        boolean listOnly = intent.getBooleanExtra("show_preview", false);
        BottomSheetLayout bottomSheetLayout = FlipboardManager.getInstance().isPhone() ? findViewById(R.id.bottom_sheet) : null;
        // On phones the comments view is inflated unattached so the bottom sheet can host it;
        // otherwise the one already in the layout is used.
        commentsView = FlipboardManager.getInstance().isPhone() ? (CommentsView) getLayoutInflater().inflate(R.layout.comments_view, bottomSheetLayout, false) : findViewById(R.id.comments_view);
        commentsView.bind(section, item, fromUser, commentSender, listOnly);
        commentsView.setPreviewClickListener(v -> AdLauncher.open(CommentsActivity.this, item, "social_card"));
        if (bottomSheetLayout != null) {
            // The sheet peeks at two thirds of the display height, using integer division; for
            // example, a 1800 px display gives 1200 px.
            bottomSheetLayout.setPeekSheetTranslation(DimensionUtils.getDisplayHeight() * 2 / 3);
            bottomSheetLayout.setShouldDimContentView(true);
            // The button starts transparent, and the transformer below fades it in as the sheet
            // opens.
            sendButton.setAlpha(0);
            bottomSheetLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetLayout.showWithSheetView(commentsView, new com.flipboard.bottomsheet.BaseViewTransformer() {
                        @Override
                        public void transformView(float slideVerticalTranslation, float parentVerticalTranslation, float effectiveHeight, BottomSheetLayout parent, View layout) {
                            // There is nothing to move while the reply bar is hidden.
                            if (replyContainer.getVisibility() == View.GONE)
                                return;

                            // Slide the reply bar in and fade in the send button as the sheet opens
                            float percent = (slideVerticalTranslation / effectiveHeight);
                            // A slide of 250 over an effective height of 1000 gives 0.25, so a 120
                            // px reply bar sits 90 px down and the button is at alpha 0.25. A
                            // fully open sheet gives no offset and full opacity.
                            percent = MathUtils.clamp(percent, 0, 1);
                            replyContainer.setTranslationY(replyContainer.getHeight() - (replyContainer.getHeight() * percent));
                            sendButton.setAlpha(percent);
                        }
                    });

                }
            });
            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Hiding the sheet closes the activity, and the listener then removes itself
                    // so it cannot fire again.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheetLayout.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String fromNav = getIntent().getStringExtra("flipboard_nav_from");
        // Set after the early returns and reused by the comment event in postComment.
        filterType = (UsageEvent.Filter) getIntent().getSerializableExtra("flipboard_filter");
        UsageEvent usageEvent = UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null, -1);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, fromNav);
        if (filterType != null) {
            usageEvent.set(UsageEvent.CommonEventData.filter, filterType);
        }
        usageEvent.submit(true);

        // Focusing the composer is blocked for private profiles and, after that check, for
        // non-members of a community section. Each case shows its prompt and then drops focus and
        // keyboard.
        editText.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus) {
                UserManager userManager = FlipboardManager.getInstance().getCurrentUser();
                Account account = userManager.findAccountByService("flipboard");
                if (account != null) {
                    account.getUserService();
                }

                if (userManager.privateProfile) {
                    AppPromptManager.INSTANCE.showMakeProfilePublicDialog(
                            CommentsActivity.this,
                            "comment"
                    );
                    editText.clearFocus();
                    DimensionUtils.hideKeyboard(CommentsActivity.this);
                } else if (section.isCommunity() && !section.getMeta().isMember()) {
                    GroupJoinPrompt.INSTANCE.showJoinDialog(CommentsActivity.this, section, "social_card");
                    editText.clearFocus();
                    DimensionUtils.hideKeyboard(CommentsActivity.this);
                }
            }
        });

        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // The send button animates only when the text switches between empty and non-empty,
        // because distinctUntilChanged drops repeated states. The subscription is tied to the
        // activity's lifecycle. The current text is emitted on subscribe, so an empty composer
        // hides the button at start.
        RxTextView.textChanges(editText)
                .map(new Function<CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence charSequence) {
                        return TextUtils.isEmpty(charSequence);
                    }
                })
                .distinctUntilChanged()
                .compose(ViewDetachTransformer.bindActivity(this))
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean empty) {
                                   if (empty) {
                                       // Shrinks the button over 100 ms, then hides it and
                                       // restores full scale.
                                       ViewCompat.animate(sendButton)
                                               .scaleX(0)
                                               .scaleY(0)
                                               .setDuration(100)
                                               .setInterpolator(interpolator)
                                               .setListener(new androidx.core.view.ViewPropertyAnimatorListenerAdapter() {
                                                   @Override
                                                   public void onAnimationEnd(View view) {
                                                       sendButton.setVisibility(View.INVISIBLE);
                                                       sendButton.setScaleX(1f);
                                                       sendButton.setScaleY(1f);
                                                   }
                                               })
                                               .start();
                                   } else {
                                       // Cancels any running shrink so its end handler cannot hide
                                       // the button, regrows it from zero, and clears the listener
                                       // so the grow's end does not run the hide.
                                       ViewCompat.animate(sendButton).cancel();
                                       sendButton.setScaleX(0);
                                       sendButton.setScaleY(0);
                                       sendButton.setVisibility(View.VISIBLE);
                                       ViewCompat.animate(sendButton)
                                               .scaleX(1)
                                               .scaleY(1)
                                               .setDuration(100)
                                               .setInterpolator(interpolator)
                                               .setListener(null)
                                               .start();
                                   }
                               }
                           }

                );

        /*
         * if we are passed the show_keyboard extra, and the view is editable, focus the edit text and
         * show the keyboard.
         */
        if (intent.getBooleanExtra("show_keyboard", false) && !isReadOnly) {
            // The focus listener still applies here, so a private profile or a non-member gets the
            // prompt instead of the keyboard.
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores a draft saved for this same item, including both its text and the item it was
        // replying to.
        CommentsView.CommentHolder cachedComment = CommentsView.getCommentCache();
        if (cachedComment != null && cachedComment.getSocialCardItem().equals(item)) {
            editText.setText(cachedComment.getComment());
            commentSender.setReplyToThread(cachedComment.getItemReplyingTo());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-blank draft is cached, together with the item and reply target; a blank draft
        // clears the cache so no stale text comes back.
        String text = editText.getStrippedText();
        CommentsView.getCommentCache();
        if (!kotlin.text.StringsKt.isBlank(text)) {
            CommentsView.CommentHolder holder = new CommentsView.CommentHolder(item, text, commentSender.getFeedItem());
            CommentsView.setCommentCache(holder);
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    protected void applyOrientation() {
        // Phones keep the base orientation handling, while tablets follow the user's rotation.
        if (FlipboardManager.getInstance().isPhone()) {
            super.applyOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
