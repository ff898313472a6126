/*
 * Shows a social action button as an icon plus an optional count. onFinishInflate finds the icon
 * and label views, so updateAppearance and setNumber only work after inflation. updateAppearance
 * picks the icon for the action type from the service config, then colors the icon and label by
 * the inverted and on flags.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;

import app.R;

import app.feed.ShareHelper;

/**
 * Icon and count label of a social action button (comment, like, share or flip).
 */
public class AttributionButtonWithText extends LinearLayout {
    private FLChameleonImageView icon;
    private FLStaticTextView label;

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public enum ActionType {
        comment,
        like,
        share,
        flip
    }

    /**
     * The flip icon does not depend on the service; the other three icons come from the service
     * config.
     */
    public void updateAppearance(ConfigService service, ActionType actionType, boolean inverted, boolean on) {
        switch (actionType) {
            case comment:
                icon.setImageResource(ShareHelper.getReplyIconRes(service));
                break;
            case like:
                icon.setImageResource(ShareHelper.getLikedIconRes(service));
                break;
            case share:
                icon.setImageResource(ShareHelper.getRepostIconRes(service));
                break;
            case flip:
                icon.setImageResource(ShareHelper.getDefaultIconRes());
                break;
        }
        ShareHelper.bindChameleonState(icon, on, inverted);
        // For the label, the inverted look overrides the on/off state, while the icon still gets
        // both flags through bindChameleonState.
        if (inverted) {
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            label.setTextColor(on ? ContextCompat.getColor(getContext(), R.color.white_when_active) : ContextCompat.getColor(getContext(), R.color.gray_dark));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (FLChameleonImageView) findViewById(R.id.social_item_icon);
        label = (FLStaticTextView) findViewById(R.id.social_text);
    }

    public void setNumber(int n) {
        // A count of zero or less hides the label instead of showing 0.
        if (n > 0) {
            label.setVisibility(View.VISIBLE);
            label.setText(String.valueOf(n));
        } else {
            label.setVisibility(View.GONE);
        }
    }
}
