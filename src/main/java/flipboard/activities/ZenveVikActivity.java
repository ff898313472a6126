/*
 * Switches the compose screen between two layouts. In the resting layout the footer picker is
 * shown and the text is larger. showEditingState enters the editing layout and saves the
 * container's Y position, which resetComposeLayout later restores. A picked image is uploaded and
 * its bitmap previewed, and the returned URL is kept in photoUrls for sendPost. The URL route
 * hands off to ZenveVikUrlPickerActivity and closes this screen once that one succeeds. The
 * magazine can resolve asynchronously in onCreate, so posting and the URL picker do nothing until
 * it is set.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.util.AndroidUtilsKt;
import app.util.ColorHelper;

import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.section.FeedItemUtils;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserManager;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;

import app.feed.CrashReportingKt;
import kj.ImageLoader;
import app.feed.SocialHelper;

import app.R;

import picker.ImagePicker;

import rx.ResultSubscriber;
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.jakewharton.rxbinding4.widget.RxTextView;
import io.reactivex.rxjava3.functions.Consumer;
import com.jakewharton.rxbinding4.view.RxView;
import io.reactivex.rxjava3.functions.Action;
import kotlin.Pair;

/**
 * Screen for writing a flip into one magazine, either as text with an optional uploaded photo or,
 * through ZenveVikUrlPickerActivity, as a web page. The target magazine comes from the
 * "remoteId" intent extra, and the screen finishes if it cannot be resolved.
 */
public class ZenveVikActivity extends FlipboardActivity {
    private LinearLayout composeContainer;
    private FLMediaView mediaView;
    private FLEditText composeText;
    private FLTextView authorName;
    private FLTextView postButton;
    /**
     * Pixel height of one text line, read in onCreate and used to size the edit bar as lines are
     * added.
     */
    private static int lineHeight;
    /**
     * Single slot, left null when the current user has no account for the service.
     */
    private String[] avatarUrls = new String[1];
    /**
     * Slot 0 holds the URL of the last uploaded photo. It keeps its initial value until an upload
     * succeeds, and it is what submitPost sends.
     */
    String[] photoUrls = new String[]{""};
    private View editBar;
    private Magazine magazine;
    RelativeLayout pickerLayout;
    LinearLayout magazinePickerLayout;
    View contentView;
    /**
     * Container Y saved by showEditingState before it moves the container to the top;
     * resetComposeLayout writes it back.
     */
    private float savedComposeY;

    /**
     * Both launchers are registered as field initializers, which run during construction, before
     * the activity starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<ImagePicker.PickedImage> imagePickerLauncher =
            registerForActivityResult(new ImagePicker(), this::onImagePicked);
    private final ActivityResultLauncher<Intent> urlPickerLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onUrlPicked);

    /**
     * Runs after each attempt to resolve the magazine. With none found, it shows an error, records
     * an exception and closes the screen.
     */
    private void finishIfNoMagazine() {
        if (magazine == null) {
            getToolbarHelper().showError(getResources().getString(R.string.error_msg));
            CrashReportingKt.recordException(new IllegalStateException("Magazine null in flip compose"), null);
            finish();
        }
    }

    private void disableSendButton() {
        postButton.setTextColor(AndroidUtilsKt.getThemeData(this, R.attr.themeColorCell));
        postButton.setBackground(null);
        postButton.setEnabled(false);
    }

    /**
     * Re-enables posting. Called when text appears and also whenever the editing layout opens,
     * even while the text is empty.
     */
    private void enableSendButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.button_pill_blue_selector);
        postButton.setTextColor(ContextCompat.getColor(this, R.color.text_primary_inverse));
    }

    private void submitPost(Magazine target, String description) {
        // Shares photoUrls[0] as the item, with the typed text as its description.
        SocialHelper.shareToMagazine(this, target, photoUrls[0], description);
    }

    private void uploadImage(ImagePicker.PickedImage image) {
        // Shows a progress dialog, then uploads the picked image. The result is observed on the
        // main thread: success fills the preview, failure is logged, and both paths dismiss the
        // dialog.
        createProgressBuilder()
                .show();
        FlipboardManager.getInstance().getFlapClient()
                .loadAndUploadImage(this, image.getUri(), 1024)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showImagePreview)
                .doOnError(this::onImageLoadError)
                .subscribe(new ResultSubscriber<>());
        // Switches to the editing layout at once, without waiting for the upload to finish.
        showEditingState();
    }

    private void resetComposeLayout() {
        // Undoes showEditingState: restores resize input mode, hides and clears the preview, puts
        // the container back at savedComposeY and brings back the larger text style.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mediaView.setVisibility(View.GONE);
        mediaView.setDrawable(null);
        composeContainer.setY(savedComposeY);
        composeText.setHint(R.string.compose_hint_2);
        composeText.setTextSize(25);
        composeText.setHintTextColor(AndroidUtilsKt.getThemeData(this, R.attr.themeColorCell));
        composeText.setTextColor(AndroidUtilsKt.getThemeData(this, R.attr.themeColorBackgroundDark));
        authorName.setTextColor(AndroidUtilsKt.getThemeData(this, R.attr.themeColorBackgroundDark));
        editBar.setVisibility(View.VISIBLE);
        // The picker footer returns only while the text field is unfocused; with focus, the footer
        // swap in animateFooter decides what shows.
        if (!composeText.hasFocus()) {
            pickerLayout.setVisibility(View.VISIBLE);
        }
        magazinePickerLayout.setVisibility(View.GONE);
        // With no text the post button is disabled again; existing text leaves the button's state
        // as it was.
        if (composeText.getText().length() == 0) {
            disableSendButton();
        }
    }

    private void showImagePreview(Pair<String, Bitmap> image) {
        String url = image.getFirst();
        Bitmap preview = image.getSecond();
        // The uploaded URL is stored before the preview appears, so any post sent after this
        // includes the photo.
        photoUrls[0] = url;
        mediaView.setVisibility(View.VISIBLE);
        mediaView.setBitmap(preview);
        dismissProgressDialog();
    }

    private void onImageLoadError(Throwable t) {
        LOG.error(t);
        dismissProgressDialog();
    }

    private void onImagePicked(ImagePicker.PickedImage image) {
        // A null result means nothing was picked, so no upload starts.
        if (image != null) {
            uploadImage(image);
        }
    }

    private void onUrlPicked(ActivityResult result) {
        // Only a successful URL post passes RESULT_OK up and closes this screen too; a cancel
        // returns here.
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void setComposeTopOffset() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Places the container 10% of the screen height down; for example, 200 px on a 2000 px
        // tall display.
        float composeTop = (float) (0.1 * metrics.heightPixels);
        LinearLayout container = findViewById(R.id.flip_compose_container);
        container.setY(composeTop);
    }

    private void showEditingState() {
        // While editing, the window pans under the keyboard instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Must be entered from the resting layout: saving here while the container is already at 0
        // would make resetComposeLayout restore 0.
        savedComposeY = composeContainer.getY();
        mediaView.setVisibility(View.VISIBLE);
        composeContainer.setY(0);
        composeText.setHint(R.string.compose_hint_3);
        composeText.setTextSize(15);
        composeText.setHintTextColor(ContextCompat.getColor(this, R.color.black_20));
        composeText.setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
        authorName.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
        editBar.setVisibility(View.GONE);
        pickerLayout.setVisibility(View.GONE);
        magazinePickerLayout.setVisibility(View.GONE);
        enableSendButton();
    }

    /**
     * Swaps the two footers when the text field's focus changes: gaining focus shows
     * magazinePickerLayout and losing it shows pickerLayout. Each fades in over 300 ms after a 100
     * ms delay. Nothing changes while a media preview is visible.
     */
    public void animateFooter(boolean isFocused) {
        if (mediaView.getVisibility() == View.VISIBLE) {
            return;
        }
        ViewGroup out = isFocused ? pickerLayout : magazinePickerLayout;
        ViewGroup in = isFocused ? magazinePickerLayout : pickerLayout;
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
        in.setAlpha(0f);
        ViewCompat.animate(in)
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // After the fade, tall screens get pickerLayout back whatever the focus.
                        // For example, a 1920 px root at density 3 is 640 dp, which passes the 600
                        // dp check.
                        final float dpHeight = contentView.getHeight() / getResources().getDisplayMetrics().density;
                        if (dpHeight >= 600) {
                            pickerLayout.setVisibility(View.VISIBLE);
                            magazinePickerLayout.setVisibility(View.GONE);
                        }
                    }
                })
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    @Override
    public String getScreenName() {
        return "flip_compose";
    }

    public void onComposeTextChanged() {
        if (composeText.getText().length() > 0) {
            enableSendButton();
        } else {
            disableSendButton();
        }
        // The edit bar grows with the text only for two to four lines. For example, three lines at
        // a 50 px line height give 150 px; one line, or five or more, leave its height unchanged.
        int height = composeText.getLineCount() * lineHeight;
        int lines = composeText.getLineCount();
        if (lines > 1 && lines < 5) {
            editBar.getLayoutParams().height = height;
            editBar.requestLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.an_activity_flip_compose);
        postButton = (FLTextView) findViewById(R.id.post_button);
        postButton.setOnClickListener(v -> sendPost());
        ImageView avatarView = (ImageView) findViewById(R.id.flip_compose_author_icon);
        authorName = (FLTextView) findViewById(R.id.flip_compose_author_name);
        composeText = (FLEditText) findViewById(R.id.flip_compose_text);
        composeContainer = (LinearLayout) findViewById(R.id.flip_compose_container);
        editBar = findViewById(R.id.edit_bar);
        mediaView = (FLMediaView) findViewById(R.id.flip_compose_media);
        pickerLayout = (RelativeLayout) findViewById(R.id.flip_compose_footer);
        FLMediaView currentPinnedGalleryButton = (FLMediaView) findViewById(R.id.picker_gallery_icon);
        FLMediaView currentPinnedPhotoButton = (FLMediaView) findViewById(R.id.picker_photo_icon);
        magazinePickerLayout = (LinearLayout) findViewById(R.id.flip_compose_url_footer);
        FLMediaView currentClipboardPhotoButton = (FLMediaView) findViewById(R.id.flip_compose_url_photo_icon);
        FLMediaView currentClipboardGalleryButton = (FLMediaView) findViewById(R.id.flip_compose_url_gallery_icon);
        TriangleView triangleView = (TriangleView) findViewById(R.id.flip_compose_triangle_view);
        contentView = findViewById(R.id.flip_compose_root);
        // The photo and gallery entries both open the same image flow, and both clipboard entries
        // open the URL picker.
        findViewById(R.id.flip_compose_photo_layout).setOnClickListener(v -> dismissAndPickImage());
        findViewById(R.id.flip_compose_gallery_layout).setOnClickListener(v -> dismissAndPickImage());
        findViewById(R.id.flip_compose_clipboard_photo_layout).setOnClickListener(v -> openUrlPicker());
        findViewById(R.id.flip_compose_clipboard_gallery_layout).setOnClickListener(v -> openUrlPicker());
        // Every text change and focus change of the compose field is routed through RxBinding into
        // onComposeTextChanged and animateFooter.
        RxTextView.afterTextChangeEvents(composeText).subscribe(new Consumer<TextViewAfterTextChangeEvent>() {
            @Override
            public void accept(TextViewAfterTextChangeEvent textViewAfterTextChangeEvent) {
                onComposeTextChanged();
            }
        });
        RxView.focusChanges(composeText).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean hasFocus) {
                animateFooter(hasFocus);
            }
        });
        // Avatar and name come from the account for the "flipboard" service. Without that account,
        // the placeholder avatar and the layout's name text remain.
        UserManager manager = FlipboardManager.getInstance().getCurrentUser();
        Account account = manager.findAccountByService("flipboard");
        if (account != null) {
            avatarUrls[0] = account.getAvatarUrl();
        }
        if (avatarView != null) {
            ImageLoader.newRequestBuilder(this)
                    .circleCrop()
                    .load(avatarUrls[0])
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(avatarView);
        }
        if (account != null && account.getName() != null) {
            authorName.setText(account.getName());
        }
        // Read once the views are bound, before any text change needs it.
        lineHeight = composeText.getLineHeight();
        setComposeTopOffset();
        mediaView.setForeground(FeedItemUtils.createGradientPlaceholder(ContextCompat.getColor(this, R.color.gray_eb), 8, 48));
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pinnedIconTintColor = AndroidUtilsKt.getThemeData(this, R.attr.themeColorUI);
        // All four picker icons share the theme's UI color tint.
        currentClipboardGalleryButton.setBackground(ColorHelper.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo_gallery, null), pinnedIconTintColor));
        currentClipboardPhotoButton.setBackground(ColorHelper.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo_camera, null), pinnedIconTintColor));
        currentPinnedPhotoButton.setBackground(ColorHelper.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo_camera, null), pinnedIconTintColor));
        currentPinnedGalleryButton.setBackground(ColorHelper.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo_gallery, null), pinnedIconTintColor));
        triangleView.setFillColor(ContextCompat.getColor(this, R.color.brand_red));
        // A remoteId that is not a known magazine section is looked up directly, and the screen
        // closes at once if that lookup fails.
        final String remoteId = getIntent().getStringExtra("remoteId");
        Section section = manager.findSection(remoteId);
        if (section == null || !section.isMagazine()) {
            magazine = manager.findMagazineByRemoteId(remoteId);
            finishIfNoMagazine();
        } else {
            // For a magazine section, the list is fetched through the flap client. doFinally runs
            // finishIfNoMagazine after completion or error, so the screen closes if no entry
            // matched.
            FlipboardManager.getInstance().getFlapClient()
                    .fetchMagazines()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() {
                            finishIfNoMagazine();
                        }
                    }).subscribe(new ResultSubscriber<List<Magazine>>() {
                        @Override
                        public void onNext(List<Magazine> magazines) {
                            // Ids are compared with the "auth/" prefix on both sides
                            String boardId = remoteId;
                            if (!boardId.startsWith("auth/")) {
                                boardId = "auth/" + boardId;
                            }

                            for (Magazine board : magazines) {
                                String magazineId = board.remoteid;
                                if (!magazineId.startsWith("auth/")) {
                                    magazineId = "auth/" + magazineId;
                                }
                                if (magazineId.equals(boardId)) {
                                    magazine = board;
                                    break;
                                }
                            }
                        }
                    });
        }
    }

    void sendPost() {
        // The magazine may still be loading, so a tap before it resolves does nothing.
        if (magazine == null) return;
        String description = composeText.getText().toString();
        submitPost(magazine, description);
        // Logs a flip usage event, marked public or private by the magazine's visibility, with the
        // user's magazine count as number_items.
        UsageEvent creation = UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getCurrentUser().allMagazines().size())
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose");
        creation.submit(true);
    }

    public void openUrlPicker() {
        // Also waits for the magazine. Its remote id is passed on so the picker resolves the same
        // target.
        if (magazine == null) return;
        Intent intent = new Intent(this, ZenveVikUrlPickerActivity.class);
        intent.putExtra("remoteId", magazine.remoteid);
        urlPickerLauncher.launch(intent);
    }

    public void dismissAndPickImage() {
        // Hides the keyboard and enters the editing layout. About 100 ms later, on this thread's
        // looper, it asks ImagePicker for a request and launches it if one is returned. The layout
        // is reset right after the post, before that delayed launch runs. A picked image later
        // re-enters editing through uploadImage.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(composeText.getWindowToken(), 0);
        showEditingState();
        composeText.clearFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImagePicker.PickedImage image = ImagePicker.createPickRequest(ZenveVikActivity.this);
                if (image != null) {
                    pickerLayout.setVisibility(View.VISIBLE);
                    imagePickerLauncher.launch(image);
                }
            }
        }, 100);
        resetComposeLayout();
    }

    @Override
    public void onBackPressed() {
        // A Y of 0 or a hidden picker footer means the editing layout is showing, so the layout is
        // reset before the default back handling runs.
        if (composeContainer.getY() == 0 || pickerLayout.getVisibility() == View.GONE) {
            resetComposeLayout();
        }
        super.onBackPressed();
    }
}
