/*
 * Shows the verified badge at the end of the text for any non-null verifiedType, whatever its
 * value, and clears the badge for null.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import app.R;

import app.util.DimensionUtils;

/**
 * TextView that overrides the standard end drawable to show a verified user badge.
 */
public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerifiedType(final String verifiedType) {
        int verifiedDrawableResId = 0;
        if (verifiedType != null) {
            verifiedDrawableResId = R.drawable.verified_user;
        }
        setCompoundDrawablesWithIntrinsicBounds(0, 0, verifiedDrawableResId, 0);
        // With no badge the resource id is 0, and that 0 becomes the padding, so unverified names
        // get no gap.
        int padding = verifiedDrawableResId != 0 ? DimensionUtils.convertToPixels(getResources().getDimension(R.dimen.verified_padding), getContext()) : verifiedDrawableResId;
        setCompoundDrawablePadding(padding);
    }
}
