/*
 * Rate-the-app card with yes, no and help actions, wired in onFinishInflate. Yes (rateApp) stores
 * "yes" in preferences and on the current user, and opens the configured rating URL with an
 * ACTION_VIEW intent. It then logs a usage event and an analytics event, and a second later swaps
 * the card to a rated state. No (denyRating) stores "no", logs a usage event, and animates the
 * buttons and question out while the follow-up title and help link slide in. Both usage events
 * carry the rate_me_shown_count preference as their item count. bind only keeps the feed item and
 * sets the background colour.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.feed.HelpshiftManager;
import app.R;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

public class RateMeItemView extends FrameLayout implements SectionItemView {
    /**
     * These child views are looked up in onFinishInflate and are null until inflation has
     * finished.
     */
    View rateYesButton;
    View rateNoButton;
    View questionView;
    TextView titleText;
    TextView subtitleText;
    private FeedItem item;
    private FLTextView linkText;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void denyRating() {
        // The answer is stored twice: in shared preferences, where apply writes asynchronously,
        // and on the current user just below.
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance().getCurrentUser().setRateMeReply("no");
        UsageEvent ev = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        ev.set(UsageEvent.CommonEventData.type, "rate_app");
        ev.set(UsageEvent.CommonEventData.target_id, "rate denied");
        // Defaults to 0 if the count was never stored.
        int shownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        ev.set(UsageEvent.CommonEventData.number_items, shownCount);
        ev.submit();

        titleText.setText(getResources().getString(R.string.rate_me_followup_text));

        // Turns off child clipping so that the sliding children are not cut off while they move.
        setClipChildren(false);
        // Each exit animation moves a view by its own height over 400 ms while fading it to alpha
        // 0. The two buttons move down and the question moves up.
        rateYesButton.animate().translationY(rateYesButton.getHeight()).alpha(0f).setDuration(400).start();
        rateNoButton.animate().translationY(rateNoButton.getHeight()).alpha(0f).setDuration(400).start();
        questionView.animate().translationY(-questionView.getHeight()).alpha(0f).setDuration(400).start();
        titleText.setVisibility(View.VISIBLE);
        linkText.setVisibility(View.VISIBLE);
        // The title starts one height below its resting place and the link one height above, both
        // transparent. They then animate back to offset 0 and full alpha over the same 400 ms.
        titleText.setTranslationY(titleText.getHeight());
        linkText.setTranslationY(-linkText.getHeight());
        titleText.setAlpha(0f);
        linkText.setAlpha(0f);
        titleText.animate().alpha(1f).translationY(0).setDuration(400).start();
        linkText.animate().alpha(1f).translationY(0).setDuration(400).start();

        // Invalidates the card once the 400 ms animations have had time to finish.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                RateMeItemView.this.invalidate();
            }
        }, 400);
    }

    @Override
    public boolean setPosition(int position) {
        return false;
    }

    public void rateApp() {
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance().getCurrentUser().setRateMeReply("yes");

        ConfigSetting setting = FlipboardSettings.getConfig();
        // Boxer mode uses the briefing rating URL from config; otherwise the main app rating URL
        // is used.
        Uri uri = Uri.parse(FlipboardManager.getInstance().isBoxer() ? setting.getAppRatingBriefingURL() : setting.getAppRatingURL());
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        UsageEvent ev = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        ev.set(UsageEvent.CommonEventData.type, "rate_app");
        ev.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        int shownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        ev.set(UsageEvent.CommonEventData.number_items, shownCount);
        ev.submit();

        Bundle bundle = new Bundle();
        // The same shown count goes to the analytics "willing_to_rate" event under "quantity".
        bundle.putInt("quantity", shownCount);
        FlipboardManager.getInstance().getAnalyticsClient().logEvent("willing_to_rate", bundle);

        // After 1000 ms the card shows the rated title and the follow-up text. The buttons and
        // question become INVISIBLE, so they keep their space in the layout.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                titleText.setText(getResources().getString(R.string.rate_me_rated_title));
                subtitleText.setText(getResources().getString(R.string.rate_me_followup_text));
                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
                rateYesButton.setVisibility(View.INVISIBLE);
                rateNoButton.setVisibility(View.INVISIBLE);
                questionView.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    public void openHelp() {
        // The cast requires this view to sit in an Activity context, or it throws
        // ClassCastException.
        HelpshiftManager.openChat((Activity) getContext(), "layout");
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        this.item = item;

        int backgroundColor = ContextCompat.getColor(getContext(), R.color.rate_me_background);
        setBackgroundColor(backgroundColor);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rateYesButton = findViewById(R.id.rate_me_yes_button);
        rateYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });
        rateNoButton = findViewById(R.id.rate_me_no_button);
        rateNoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                denyRating();
            }
        });
        // The help link's listener is attached by id here; the same view is stored in linkText
        // below.
        findViewById(R.id.rate_me_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        questionView = findViewById(R.id.rate_me_question);
        titleText = (TextView) findViewById(R.id.rate_me_title);
        subtitleText = (TextView) findViewById(R.id.rate_me_subtitle);
        linkText = (FLTextView) findViewById(R.id.rate_me_link);
        // ORs in the underline flag so the link keeps its other paint flags.
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
